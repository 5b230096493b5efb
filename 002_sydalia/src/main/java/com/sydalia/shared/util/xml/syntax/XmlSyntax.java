package com.sydalia.shared.util.xml.syntax;

import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * How a name/value pair is written as an xml element: as name and value attributes of a tag
 * (PARAMETERS) or as an element named after the name holding the value (ROWSET).
 */
public abstract class XmlSyntax
{
	public static final XmlSyntax PARAMETERS = new XmlSyntaxParameters();
	public static final XmlSyntax ROWSET = new XmlSyntaxRowset();

	public abstract Element toXmlInternal(String name, String value, String tagName) throws PssInternalException;

	/**
	 * A null value is written as an empty one.
	 */
	public Element toXml(String name, String value, String tagName) throws PssInternalException
	{
		// Null becomes an empty string here, so subclasses never receive a null value through this
		// method.
		return toXmlInternal(name, value == null ? "" : value, tagName);
	}
}
