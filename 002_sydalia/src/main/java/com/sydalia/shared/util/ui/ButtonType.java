/*
 * Defines a fixed set of button values, each built once as a static constant and registered with
 * I3Enum under the ButtonType class. It resolves them from a string, or from the "button" child of
 * an XML element.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.shared.util.enums.base.I3Enum;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class ButtonType extends I3Enum
{
	private static final String ELEMENT_NAME = "button";	

	private ButtonType(String value)
	{
		super(getEnumClass(), value);
	}
	
	/**
	 * Set lazily from the constructor while the constants below are built during static
	 * initialization. It has no initializer, so that value is not reset afterwards.
	 */
	private static Class enumClass;
	
	private static Class getEnumClass()
	{
		if (enumClass == null)
		{
			enumClass = new ButtonType[0].getClass().getComponentType();
		}
		return enumClass;
	}
	
	public static ButtonType getEnumByName(String value) throws PssInternalException {
		if (enumClass == null)
		{
			enumClass = new ButtonType[0].getClass().getComponentType();
		}
		return (ButtonType)I3Enum.getEnumByValue(enumClass, value);
	}
	
	/**
	 * Returns null when the element has no "button" child. Otherwise the child's text, such as
	 * "Retry", is resolved to the matching constant through getEnumByName.
	 */
	public static ButtonType getFromXml(Element xml) throws PssInternalException
	{
		String button = xml.getChildText(ELEMENT_NAME);
		if (button == null)
		{
			// null value is OK
			return null;
		}
		return getEnumByName(button);		
	}
	
	public static final ButtonType SKIP		= new ButtonType("Skip");
	public static final ButtonType IGNORE	= new ButtonType("Ignore");
	public static final ButtonType ABORT	= new ButtonType("Abort");
	public static final ButtonType RETRY	= new ButtonType("Retry");
	public static final ButtonType CANCEL	= new ButtonType("Cancel");
	public static final ButtonType OK		= new ButtonType("Ok");
	public static final ButtonType YES		= new ButtonType("Yes");
	public static final ButtonType NO		= new ButtonType("No");
	public static final ButtonType X		= new ButtonType("x");

}
