/*
 * Static wrappers over XMLParser.parse, each tied to a transform. The registry and EJB descriptor
 * parsers use fixed stylesheets, while parseWeblogicConfig takes the stylesheet from the caller,
 * so the same config.xml can give EJB or servlet entries. Exceptions pass through to the caller.
 */
package mic.detector.vendor.weblogic;

import java.io.InputStream;
import java.util.Properties;

import mic.detector.utils.XMLParser;

public class WebLogicXML extends XMLParser {

	/**
	 * Constructor for WebLogicXML.
	 */
	public WebLogicXML() 
	{
		super();
	}

	public static Properties parseWeblogicRegistry(InputStream in) throws Exception
	{
		Properties properties ;
		properties = XMLParser.parse(in, "weblogic6-registry.xsl");
		return properties;
	}

	public static Properties parseWeblogicConfig(InputStream in, String xslName) throws Exception
	{
		Properties properties = null;
		properties = XMLParser.parse(in, xslName);
		return properties;
	}
	
	public static Properties parseWeblogicEJBDescriptor(InputStream in) throws Exception
	{
		Properties properties = null;
		properties = XMLParser.parse(in, "weblogic-ejb-jar.xsl");
		return properties;
	}
}
