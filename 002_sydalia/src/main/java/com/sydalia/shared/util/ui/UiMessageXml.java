package com.sydalia.shared.util.ui;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Writes a UiMessage as xml and reads it back: its resource code, default text and parameters,
 * as child elements, or, in the compact form, as attributes of one element.
 */
public class UiMessageXml
{
	public static final String CODE = "code";
	public static final String DEFAULT_TEXT = "default-text";

	public static Element toXml(UiMessage message) throws PssInternalException
	{
		return toXml(message, UiMessage.ELEMENT_NAME);
	}

	public static Element toXml(UiMessage message, String elementName) throws PssInternalException
	{
		return toXml(message, elementName, false);
	}

	/**
	 * @param elementName the name of the element, "resource" when null
	 */
	public static Element toXml(UiMessage message, String elementName, boolean compact) throws PssInternalException
	{
		Element result = new Element(elementName == null ? UiMessage.ELEMENT_NAME : elementName);
		// Compact form: the code, the default text and each parameter become attributes of one
		// element, parameters in their stored order.
		if (compact)
		{
			result.setAttribute(CODE, Integer.toString(message.getCode()));
			if (message.getDefaultText() != null)
			{
				result.setAttribute(DEFAULT_TEXT, message.getDefaultText());
			}
			for (String name : message.getParameters().getOrdered())
			{
				// A parameter named code or default-text would share its attribute with the
				// message's own values, since attribute names are unique.
				result.setAttribute(name, message.getParameters().getParameterValue(name, true));
			}
			return result;
		}
		// Expanded form: the code and default text as child elements, then one parameters element,
		// written even when it is empty.
		result.addContent(new Element(CODE).setText(Integer.toString(message.getCode())));
		if (message.getDefaultText() != null)
		{
			// Omitted when null, so reading it back gets null from the missing child.
			result.addContent(new Element(DEFAULT_TEXT).setText(message.getDefaultText()));
		}
		result.addContent(ParametersXml.toXml(message.getParameters()));
		return result;
	}

	public static UiMessage getUiMessage(Element xml, boolean mandatory, String elementName) throws PssInternalException
	{
		return getUiMessage(xml, mandatory, elementName, false);
	}

	/**
	 * @param elementName the name of the message element: xml itself when so named, else its child
	 * of that name; xml itself when null
	 * @return the message, or null when it is missing and not mandatory
	 * @throws InfraException when the message is missing and mandatory
	 */
	public static UiMessage getUiMessage(Element xml, boolean mandatory, String elementName, boolean compact) throws PssInternalException
	{
		Element messageXml = xml;
		if (elementName != null && !xml.getName().equals(elementName))
		{
			messageXml = xml.getChild(elementName);
		}
		if (messageXml == null)
		{
			if (mandatory)
			{
				throw new InfraException(null, "missing " + elementName + " element in " + xml.getName());
			}
			return null;
		}
		if (compact)
		{
			Parameters parameters = new Parameters();
			for (Object attribute : messageXml.getAttributes())
			{
				Attribute xmlAttribute = (Attribute) attribute;
				// The two message attributes are skipped; every other attribute is read back as a
				// parameter.
				if (!xmlAttribute.getName().equals(CODE) && !xmlAttribute.getName().equals(DEFAULT_TEXT))
				{
					parameters.setParameter(new Parameter(xmlAttribute.getName(), xmlAttribute.getValue()));
				}
			}
			return create(messageXml.getAttributeValue(CODE), messageXml.getAttributeValue(DEFAULT_TEXT), parameters);
		}
		Element parametersXml = messageXml.getChild(ParametersXml.PARAMETERS);
		// A missing parameters element gives an empty Parameters, never null.
		Parameters parameters = parametersXml == null ? new Parameters() : ParametersXml.produce(parametersXml);
		return create(messageXml.getChildText(CODE), messageXml.getChildText(DEFAULT_TEXT), parameters);
	}

	private static UiMessage create(String code, String defaultText, Parameters parameters) throws PssInternalException
	{
		UiMessage message = new UiMessage();
		// A missing code gives CODE_GENERAL_ERROR. The code is trimmed first, so " 42 " reads as
		// 42, and text that is not a number throws NumberFormatException.
		message.init(code == null ? UiMessage.CODE_GENERAL_ERROR : Integer.parseInt(code.trim()), defaultText, parameters);
		return message;
	}
}
