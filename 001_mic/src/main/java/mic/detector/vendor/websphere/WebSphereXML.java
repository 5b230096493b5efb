/*
 * Turns WebSphere XML files into Properties through the inherited parse with a per-file XSL
 * stylesheet, and joins the two EJB descriptors into one name-to-JNDI mapping.
 */
package mic.detector.vendor.websphere;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import mic.detector.utils.XMLParser;

public class WebSphereXML extends XMLParser
{
    public static Properties parseWebSphereEJBDescriptor(InputStream ejb_jar, InputStream bnd_jar) throws Exception
    {
       Properties mappings = parse(ejb_jar, "ws-ejb-jar.xsl");
       Properties jndi_mapping = parse(bnd_jar, "ws-ibm-ejb-jar-bnd.xsl");
       Properties jndi_names = new Properties();
       
       Enumeration e = mappings.propertyNames();
       while (e.hasMoreElements())
       {
	 String key = (String)e.nextElement();
	 // Each value from the ejb-jar mapping is looked up as a key in the binding mapping, e.g. A→x
	 // and x→ejb/A give A→ejb/A; keys without a binding are dropped, and both key and value are
	 // trimmed.
	 String val = jndi_mapping.getProperty(mappings.getProperty(key));
	 if (key != null && val != null)
	   jndi_names.put(key.trim(), val.trim());
       }
       
       return jndi_names;
    }
    
    public static Properties parseWebsphereProduct(InputStream xml) throws Exception
    {
      return parse(xml,"ws-product.xsl");
    }
    
    public static Properties parseWebsphere40Config(InputStream xml) throws Exception
    {
      return parse(xml,"ws-server-cfg.xsl");
    }
}
