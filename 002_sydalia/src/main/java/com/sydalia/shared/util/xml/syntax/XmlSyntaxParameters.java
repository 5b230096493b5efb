/*
 * Builds a JDOM element named by the tag argument, carrying the name and value as attributes. For
 * example, name "x", value "1" and tag "param" give <param name="x" value="1"/>. Any failure is
 * rethrown as InfraException naming the parameter.
 */
package com.sydalia.shared.util.xml.syntax;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class XmlSyntaxParameters extends XmlSyntax
{
    public Element toXmlInternal(String name, String value, String pui_tagName) throws PssInternalException
    {
        try
        {
            Element p_el = new Element(pui_tagName);
            
            p_el.setAttribute("name", name);
            p_el.setAttribute("value", value);
            
            return p_el;
        }        
        catch(Exception ex)
        {
            throw new InfraException(ex, "failed setting value for " + name);
        }
    }    
}
