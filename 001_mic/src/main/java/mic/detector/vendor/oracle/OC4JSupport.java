/*
 * Finds and reads an application server installation marked by an orion.jar file. isMyHomeDir must
 * run first: it records the inherited static home_dir and fills the static props and
 * applicationsDir from config/server.xml. getAllEJBComponents and getDomainNames then read
 * server.xml again under home_dir through the oc4j-server-domains.xsl transform, and they resolve
 * entries starting with ".." against the config folder. getJNDINames works on one archive at a
 * time, reading META-INF/orion-ejb-jar.xml from an exploded directory or a zip and turning it into
 * properties.
 */
package mic.detector.vendor.oracle;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import mic.detector.ejb.IEJBServiceProvider;
import mic.detector.utils.ArchiveUtils;
import mic.detector.utils.DetectorProperties;
import mic.detector.utils.XMLParser;
import mic.detector.vendor.VendorSupport;

public class OC4JSupport extends VendorSupport implements IEJBServiceProvider {
	
	/**
	 * Deployed-applications folder, taken from the "applications" property of server.xml by
	 * isMyHomeDir; getAllEJBComponents uses it only as the fallback search entry when server.xml
	 * cannot be parsed.
	 */
	private static String applicationsDir = null;
	
	/**
	 * Result of parsing server.xml with oracle-oc4j-server.xsl, kept statically by isMyHomeDir.
	 */
	private static Properties props = null;
	
	

	public OC4JSupport() {
		super();
	}	
	
	/* (non-Javadoc)
	 * @see mic.detector.ejb.IEJBServiceProvider#getJNDINames(java.lang.String)
	 */
	public Properties getJNDINames(String jarLocation) {
		
		InputStream inDescriptor;
		Properties jndiNames = null;
		
		// Every failure, including a null jarLocation or a parse error, ends in the catch below
		// and gives null, so callers get null both for a missing descriptor and for a broken one.
		try{
			if (jarLocation.endsWith(".ear")){
				return null; // ear files are not handled here
			}
						
			File jarFile = new File (jarLocation);
			// A path that does not exist gives null without printing anything.
			if (!jarFile.exists())
				return null;
			
				if (jarFile.isDirectory()){ // exploded jar: descriptor lies under its "META-INF" folder
					String fileName = jarFile.getAbsolutePath() + File.separator + "META-INF"
					+ File.separator + "orion-ejb-jar.xml";

					File f = new File(fileName);
					if (!f.exists()){
						if (DetectorProperties.DEBUG_DETECTOR)
							System.out.println("OC4JSupport: Can't get JNDI names. " + fileName + " doesn't exist in directory " + jarLocation);
						return null;
					}
					inDescriptor = new FileInputStream(f);

				} else {
					String orionDescriptorPath = "META-INF/orion-ejb-jar.xml";
					// Zip entry names always use '/' whatever the platform; a null stream is
					// treated as a missing descriptor.
					inDescriptor = ArchiveUtils.getInputStream(jarLocation, orionDescriptorPath);
					if (inDescriptor ==null){
						System.out.println("OC4JSupport: Can't get JNDI names. " + orionDescriptorPath + " doesn't exist in zip " + jarLocation);
						return null;
					}
				}
			
			jndiNames = XMLParser.parse(inDescriptor,"oracle-orion-ejb-jar.xsl");

			
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
				
		
		
		return jndiNames;
	}
	
	
	public static boolean isMyHomeDir(String installationDir){
		/* returns true if the given directory is an installation directory of Oracle Containers
		 * for Java
		 */
	
		try{
			// orion.jar directly inside the directory is the only marker; without it the method
			// returns false and leaves home_dir, props and applicationsDir unchanged.
			File check = new File (installationDir + File.separator + "orion.jar");
			if (!check.exists())
				return false;
			
 
			// home_dir is set before server.xml is read, so it stays set even if the parsing below
			// fails.
			home_dir = installationDir;
			String configDir = installationDir + File.separator + "config";
			InputStream input = new FileInputStream(new File(configDir + File.separator 
																		+ "server.xml"));
			props = XMLParser.parse(input, "oracle-oc4j-server.xsl")	;
			/* the applications folder is defined in the server.xml file.
			 */
			applicationsDir = props.getProperty("applications");
			// Only values starting with ".." count as relative; for example "../applications"
			// under /opt/x becomes /opt/x/config/../applications, left unnormalized. A missing
			// property leaves applicationsDir null, and this call then throws into the catch.
			if (applicationsDir.startsWith("..")){
				// need to translate, since path is relative
				applicationsDir = configDir + File.separator + applicationsDir;
			}
			
			
		} catch (Exception e){
			e.printStackTrace();
			// Once orion.jar has been found the result is true even when server.xml could not be
			// read, so props and applicationsDir may still be null afterwards.
			return true;
		}

		
		return true;
	}

	
	/**
	 * Goes over server.xml, and returns a vector that contains all its domain entries
	 */
	public Vector getAllEJBComponents(){
		Vector jarFiles = new Vector();
		
		try{
			String configDir = home_dir + File.separator + "config";
			String serverXMLName = configDir + File.separator + "server.xml";
			File serverXML = new File(serverXMLName);
			
			InputStream in = new FileInputStream(serverXML);
			// Only the keys of the parsed table, the domain paths, are used here. Hashtable
			// enumeration has no fixed order, so the order of the returned vector is unspecified.
			Hashtable domains = XMLParser.parse(in, "oc4j-server-domains.xsl");

			
			// getting all domains
			Enumeration keys = domains.keys();
			String key;
			while (keys.hasMoreElements()){
				key = (String) keys.nextElement();
				if (key.startsWith("..")){
					// need to translate, since path is relative
					jarFiles.add(configDir + File.separator + key);
					
				} else { // absolute path
					jarFiles.add(key);
				}
			}
			
			
		} catch (Exception e){
			// Entries added before the exception stay in the vector, and applicationsDir is
			// appended after them; it is null if isMyHomeDir never filled it.
			jarFiles.add(applicationsDir);
			System.out.println("OC4JSupport.getAllEJBComponents: cannot parse server.xml. adding " + 
					applicationsDir + " to search dir.");
			e.printStackTrace();
		}
		return jarFiles;
	}
	
	
	/**
	 * Walks server.xml the same way as getAllEJBComponents but also keeps each key's parsed value,
	 * mapping each resolved domain path to that value; any failure gives null rather than a
	 * partial map.
	 */
	public Properties getDomainNames(){
		Properties domains = null;
		try{
			String configDir = home_dir + File.separator + "config";
			String serverXMLName = configDir + File.separator + "server.xml";
			File serverXML = new File(serverXMLName);
			
			InputStream in = new FileInputStream(serverXML);
			domains = new Properties();
			
			Hashtable parsedDomains = XMLParser.parse(in, "oc4j-server-domains.xsl");
						
			// getting all domains
			Enumeration keys = parsedDomains.keys();
			String key;
			while (keys.hasMoreElements()){
				key = (String) keys.nextElement();
				if (key.startsWith("..")){
					// need to translate, since path is relative
					String realDomainName = configDir + File.separator + key;
					domains.put(realDomainName, (String)parsedDomains.get(key));
				} else {
					domains.put(key,(String)parsedDomains.get(key));
				}
			}
			
			
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
		return domains;
	}
	
	
	
}
