/*
 * Turns a configuration or JNDI file into a Properties object, choosing the parser by the file's
 * suffix: ".properties" files go through Properties.load, ".xml" files go to XMLParser with a
 * stylesheet named in the given INI section, and ".ini" files always throw. Any other suffix
 * yields null, so callers must handle both a null result and exceptions.
 */
package mic.detector.vendor.ext;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import talvinex.INIProperties;

import mic.detector.utils.XMLParser;

/**
 * This class handles all configuration/jndi file parsing
 */
public class ExtParser 
{
    
    /**
     * parse the CONFIG file
     */
    public static Properties parseCONFIG(String configFile, String section) throws Exception 
    {
        // The suffix test is case-sensitive, so a name such as "app.XML" matches no branch and
        // gets null.
        if (configFile.endsWith(".properties")) 
        {
            return parseProperties(configFile);
        }
        else if (configFile.endsWith(".xml"))
        {
            // The stylesheet name comes from the ConfigXSL key of the caller's section, or is an
            // empty string if that key is absent.
            return parseXML(configFile, INIProperties.getString(section,"ConfigXSL",""));
        }
        else if (configFile.endsWith(".ini"))
        {
            return parseINI(configFile);
        }

        // Unsupported config format.
        return null;
    }
    
    /**
     * parse jndi file
     */
    public static Properties parseJNDI(String jndiFile, String section) throws Exception 
    {
        if (jndiFile.endsWith(".properties")) 
        {
            return parseProperties(jndiFile);
        }
        else if (jndiFile.endsWith(".xml"))
        {
            // Unlike parseCONFIG, this reads the stylesheet from the JndiXSL key.
            return parseXML(jndiFile, INIProperties.getString(section,"JndiXSL",""));
        }
        else if (jndiFile.endsWith(".ini"))
        {
            return parseINI(jndiFile);
        }

        // Unsupported jndi format.
        return null;
    }
    
    /**
     * Parse properties file
     */
    protected static Properties parseProperties(String f) throws Exception 
    {
        File file = new File(f);
        if (!file.exists()) {
            // A missing file throws here, while an unknown suffix only returns null.
            throw new Exception("file " + f + "does not exist.");
        }
        FileInputStream is = new FileInputStream(file);
                
        Properties props = new Properties();
        props.load(is);

        return props;
    }
    
    /**
     * Parse XML file
     */
    protected static Properties parseXML(String f, String xsl) throws Exception 
    {
        File file = new File(f);
        if (!file.exists()) {
            throw new Exception("file " + f + "does not exist.");
        }
        FileInputStream is = new FileInputStream(file);
        Properties props = XMLParser.parse(is, xsl);

        return props;
    }
    
    /**
     * Parse INI file; not supported.
     */
    protected static Properties parseINI(String f) throws Exception 
    {
        // An ".ini" path is recognised but always fails with an exception.
        throw new Exception("ini file not supported");
    }
	   
}
