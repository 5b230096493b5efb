/*
 * Makes a JDOM element named by the name, holding the value as text; the tag argument is ignored.
 */
package com.sydalia.shared.util.xml.syntax;

import org.jdom.Element;

public class XmlSyntaxRowset extends XmlSyntax
{
	public Element toXmlInternal(String name, String value, String pui_tagName) 
	{
		Element el = new Element(name).setText(value);
		return el;
	}
}
