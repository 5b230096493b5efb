/*
 * Rowset element builder that cuts the name past a fixed prefix before passing name, value and tag
 * on to the parent builder.
 */
package com.sydalia.shared.util.xml.syntax;

import org.jdom.Element;

public class XmlSyntaxRowsetRemovePerfix extends XmlSyntaxRowset
{
    private String m_prefix;
    
    
    public XmlSyntaxRowsetRemovePerfix(String pui_prefix)
    {
        m_prefix = pui_prefix;
    }
    
    public Element toXmlInternal(String pui_name, String pui_value, String pui_tagName) 
    {
        // The prefix is found anywhere, not only at the start: prefix "tbl_" turns "my_tbl_id"
        // into "id", while a name without it passes unchanged.
        int strartPosition = pui_name.indexOf(m_prefix);
        
        if(strartPosition!=-1)
            pui_name = pui_name.substring(strartPosition+m_prefix.length());
        
        return super.toXmlInternal(pui_name, pui_value, pui_tagName);
    }
}
