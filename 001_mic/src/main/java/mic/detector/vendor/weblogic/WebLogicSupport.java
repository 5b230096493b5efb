/*
 * Base for the version-specific classes, supplying getJNDINames. It reads
 * META-INF/weblogic-ejb-jar.xml from an exploded jar directory or from a zip and passes it to
 * WebLogicXML.parseWeblogicEJBDescriptor.
 */
package mic.detector.vendor.weblogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import mic.detector.utils.ArchiveUtils;
import mic.detector.vendor.VendorSupport;

public abstract  class WebLogicSupport extends VendorSupport {

	/**
	 * Constructor for WebLogicSupport.
	 */
	public WebLogicSupport() 
	{
		super();
	}

	public Properties getJNDINames(String jarLocation)
	{
		InputStream in = null;
		
		try
		{	
			// Ears are not handled and give null; any path that is not a directory goes to the
			// archive branch.
			if (jarLocation.endsWith(".ear"))
				return null;

			File f  = new File(jarLocation);
			if (f.isDirectory())
			{ 
				String fileName = jarLocation + File.separator + "META-INF" + File.separator + "weblogic-ejb-jar.xml";
				File xml = new File(fileName);
				if (!xml.exists())
				{
					System.out.println("WebLogicSupport: Can't get JNDI names. " + fileName + " doesn't exist.");
					return null;
				}
				in =new FileInputStream(xml);
			}
			else 
			{
				String descriptor = "META-INF/weblogic-ejb-jar.xml";
				in = ArchiveUtils.getInputStream(jarLocation, descriptor);
				if (in == null)
				{
					System.out.println("WebLogicSupport: Can't get JNDI names. " + descriptor + " doesn't exist.");
					return null;
				}				
			}			
			return WebLogicXML.parseWeblogicEJBDescriptor(in);
		}
		catch (Exception e){	System.out.println(e.getMessage()); }

		// An exception prints only its message and gives null, the same result as a missing
		// descriptor.
		return null;
	}
	
	
	
}
