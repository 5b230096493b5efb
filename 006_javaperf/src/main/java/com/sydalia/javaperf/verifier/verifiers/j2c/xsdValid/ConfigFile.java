package com.sydalia.javaperf.verifier.verifiers.j2c.xsdValid;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

/**
 * A configuration file of the agent and the XSD that it must match; validating it records whether
 * it is valid and why not.
 */
public class ConfigFile
{
    protected String key;
    protected boolean valid;
    protected String comment;
    protected String XSDPath;

    public ConfigFile(String key_p, boolean valid_p, String comment_p, String XSDPath_p)
    {
        this.key = key_p;
        this.valid = valid_p;
        this.comment = comment_p;
        this.XSDPath = XSDPath_p;
    }

    public ConfigFile(String key_p, String XSDPath_p)
    {
        this(key_p, false, null, XSDPath_p);
    }

    public String getKey()
    {
        return key;
    }

    /**
     * Validates the file against its XSD.
     *
     * @return whether the file is valid; the reason it is not is kept as the comment
     */
    public boolean validateXML()
    {
        try
        {
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // key is the path of the file being checked. A new SchemaFactory and schema are built
            // on every call.
            factory.newSchema(new File(XSDPath)).newValidator().validate(new StreamSource(new File(key)));
            valid = true;
            comment = "valid";
        } catch (Exception ex)
        {
            valid = false;
            comment = "not valid. Reason - " + ex.getMessage();
        }
        return valid;
    }
}
