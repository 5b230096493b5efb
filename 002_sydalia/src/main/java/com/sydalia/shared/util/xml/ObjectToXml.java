package com.sydalia.shared.util.xml;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import org.jdom.Element;

/**
 * An object that writes itself as an xml element in the given syntax.
 */
public interface ObjectToXml {

	/**
	 * The syntax decides whether name/value pairs become attributes or child elements.
	 */
	public Element toXml(XmlSyntax xmlSyntax) throws PssInternalException;
}
