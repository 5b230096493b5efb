package com.sydalia.shared.util.ui;

import java.util.LinkedHashSet;

import org.jdom.Element;

/**
 * The buttons that the GUI offers the user with a message, in the order they were added.
 */
public class UiButtons extends LinkedHashSet<ButtonType>
{
	public static final String ELEMENT_NAME = "buttons";
	public static final String BUTTON = "button";

	/**
	 * @return a buttons element with a button child for each button
	 */
	public Element toXml()
	{
		Element result = new Element(ELEMENT_NAME);
		// The LinkedHashSet drops duplicate buttons and keeps insertion order in the xml.
		for (ButtonType button : this)
		{
			result.addContent(new Element(BUTTON).setText(button.toString()));
		}
		return result;
	}
}
