package com.sydalia.autodiscovery.detectors;

import org.jdom.Element;

/**
 * Extends AbstractDetectorElement, supports the local detector, which is an
 * external command to be run on the target.
 */
public class LocalDetectorEntry extends AbstractDetectorEntry
{
    static final String ADT_PARSER_CLASS = "ADTParserClass";
    static final String I3_PARSER_CLASS = "i3ParserClass";
    static final String LEGACY_MESSAGE_CODE = "legacyMessageCode";
    
    private String m_legacyMessageCode;
    
    /**
     * Create an LocalDetectorEntry object according to the given xml element
     * @param xmlElement XML data can describe a detector entry in the configuration file
     */
    public LocalDetectorEntry(Element xmlElement)
    {
        super(xmlElement);  
        // legacyMessageCode is required; if the attribute is missing this throws
        // NullPointerException.
        m_legacyMessageCode = xmlElement.getAttribute(LEGACY_MESSAGE_CODE).getValue();
    }

    /**
     * Get the class attribute
     * @see AbstractDetectorEntry#getClassAttributeName()
     */
    public String getClassAttributeName()
    {
        return I3_PARSER_CLASS;
    }
    
    /**
     * Get the legacy message code
     * @return the legacy message code
     */
    public String getLegacyMessageCode()
    {
        return m_legacyMessageCode;
    }
}
