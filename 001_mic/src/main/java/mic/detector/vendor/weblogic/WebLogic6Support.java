/*
 * Handles a domain directory whose registry.xml, found by DetectUtils.findFileInPath, names a 6.x
 * installation. isMyHomeDir stores the domain in the static domainDir and, on success, the
 * installation root in the inherited static home_dir; getCompoonentsByXSL reads both later. That
 * helper gathers jars, ears and folders from the domain's applications folder, then adds the
 * components config.xml lists through a chosen transform. The EJB and servlet lookups differ only
 * in the transform, and getAllServlets then turns war paths into servlets through WarFileReader.
 */
package mic.detector.vendor.weblogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import mic.detector.ejb.IEJBServiceProvider;
import mic.detector.servlet.IServletServiceProvider;
import mic.detector.servlet.WarFileReader;
import mic.detector.utils.DetectUtils;

public class WebLogic6Support extends WebLogicSupport implements IEJBServiceProvider , IServletServiceProvider {

	/**
	 * Overwritten by isMyHomeDir and by getAllEJBComponents(String), even when isMyHomeDir ends up
	 * returning false.
	 */
	private static String domainDir = null;
	
	/**
	 * Constructor for WebLogic6Support.
	 */
	public WebLogic6Support() 
	{
		super();
	}

	public static boolean isMyHomeDir(String domDir)
	{
		/* returns true if the given directory is an installation directory of Weblogic 6.x
		 */
		domainDir = domDir;
		
		try
		{			
			File f = new File(domDir);
			if (!f.isDirectory())
				return false;
			
			File reg = DetectUtils.findFileInPath(f, "registry.xml");
			if (reg == null) 
				return false;
			
			Properties p = WebLogicXML.parseWeblogicRegistry(new FileInputStream(reg));
			Enumeration keys = p.keys();
			String key = null;
			while (keys.hasMoreElements())
			{
				key = (String)keys.nextElement();
				// Any registry key containing "version" counts as a version entry, and its value v
				// selects the key v + "directory"; for example "6.1" leads to "6.1directory".
				if (key.lastIndexOf("version") != -1)
				{
					String ver = p.getProperty(key);
					home_dir = p.getProperty(ver + "directory");
					
					// check consistency
					boolean isMyDir = isMyDirectory(home_dir);
					if (!isMyDir)
					{
						System.err.println(home_dir+" seems to be a WebLogic 6.x home directory. However, configuration files\n" +
						"indicate that the original installation directory was " + domainDir +".\n" + 
						"Please run the detector again and specify " + domainDir + " as the Application Server Home directory.");
						// A registry entry whose directory does not enclose the given domain ends
						// the whole JVM with status 1 instead of trying the next key.
						System.exit(1);
					}
					
					// A version without the 6. prefix clears home_dir, and the loop continues with
					// the next key.
					if (isMyVersion(ver) && isMyDir)
						return true;
					else
						home_dir = null;
				}
			}
		}
		catch(Exception e) { e.printStackTrace(); }
		return false;
	}
	
	/**
	 * Returns the components found in the domain's applications directory and config.xml
	 */
	public Vector getAllEJBComponents()
	{
		return getCompoonentsByXSL("weblogic6-config.xsl");
	}

	
	public Vector getAllEJBComponents(String domDir)
	{
		domainDir = domDir;
		return getCompoonentsByXSL("weblogic6-config.xsl");
	}

	
	/**
	 * Prefix test only: "6.1" passes, while "16.0" and "7.0" fail.
	 */
	public static boolean isMyVersion(String version)
	{
		if (version == null)
			return false;
		// Only WL 6.x
		return (version.indexOf("6.") == 0);
	}
	
	/**
	 * True when domainDir starts with homeDir, ignoring case; for example home /bea/wl6 matches
	 * domain /bea/wl6/config/mydomain. Paths are made absolute but '..' and links are not
	 * resolved, and a null homeDir throws, which the catch in isMyHomeDir absorbs.
	 */
	private static boolean isMyDirectory(String homeDir)
	{
		String domainDirCanonical = new File(domainDir).getAbsolutePath();
		String homeDirCanonical = new File(homeDir).getAbsolutePath();
		return domainDirCanonical.regionMatches(true,0,homeDirCanonical,0,homeDirCanonical.length());
	}
	
	
	private Vector getCompoonentsByXSL(String xslName)
	{
		Vector jarFiles = new Vector();
		
		// Get every jar, ear and directory in the applications directory, if it exists.

		File f = new File(domainDir + File.separator + "applications");
		if (f.exists())
		{
			FilenameFilter filter = new FilenameFilter()
			{
				public boolean accept(File d, String f) 
				{
					boolean isDir = (new File(d, f)).isDirectory();
					// Accepts names ending in .jar or .ear and any subdirectory whose name does
					// not start with a dot; .war files are not listed here.
					return (f.endsWith(".jar") || f.endsWith(".ear") || (isDir && !f.startsWith(".")));
				}
			};
 
			File[] files = f.listFiles(filter);
			for (int i = 0; i < files.length; i++)
				jarFiles.add(files[i].getAbsolutePath());
		}

		// Add all components listed in the domain's config.xml. 
		try 
		{
			File conf = new File(domainDir + File.separator + "config.xml");
			if (conf.exists())
			{
				Properties compProps = WebLogicXML.parseWeblogicConfig(new FileInputStream(conf), xslName);
				Enumeration names = compProps.propertyNames();
				while (names.hasMoreElements())
				{
					String component = compProps.getProperty((String)names.nextElement());
					// A value starting with "." is resolved by dropping the dot and prefixing
					// home_dir, so "./config/app.jar" with home /bea becomes
					// "/bea/config/app.jar"; with no home_dir the value is kept as it is.
					if (component.startsWith(".") && (home_dir != null))
						component = home_dir + component.substring(1);
					jarFiles.add(component);
				}
				return jarFiles;
			}
		}
		catch(Exception e)
		{
			System.out.println("WebLogic6Support.getAllEJBComponents: cannot parse config.xml. adding " + 
					domainDir + "/applications" + " to search dir.");
			e.printStackTrace();
			// A config.xml that exists but cannot be parsed discards the applications-folder
			// entries already found and gives null; a missing config.xml keeps them.
			return null;
		}
		
		return jarFiles;
	}

	
	public Vector getAllServlets(){
		Vector all = getCompoonentsByXSL("weblogic6-config_Servlet.xsl");
		Vector allWarFiles = new Vector();
		Vector allServlets = new Vector();
		String  str;
		for (int i=0;i<all.size();i++)
		{
			str = (String)all.get(i);			
			try 
			{
				// Splits at the last '/', so "/d/app.ear/web.war" gives path "/d/app.ear" and
				// filename "web.war". A string with no '/' gives an empty path and the whole
				// string as filename.
				String path = str.substring(0,Math.max(str.lastIndexOf("/"),0));
				String filename = str.substring(str.lastIndexOf("/") + 1);

				
				// A war named inside an ear is extracted by WarFileReader; an empty result string
				// means nothing was extracted, and it is skipped.
				if (path.endsWith("ear") && filename.endsWith("war"))	// war file inside an ear
				{	
					String s = WarFileReader.extractWarsFromEAR(path,filename);	
					if (s.length()>0)
						allWarFiles.add(s);	
				}	
				else
				{
				    path = str;
					if (path.endsWith(".war"))	//war file
							allWarFiles.add(path);
				}
				
			}
			catch (Exception e)
			{	
				System.out.println("Exception in WebLogic6Support. Path is : "+ str 
								+ " Can't get war file from this path ");
				System.out.println("Continue to nex application entry ...");
			}
						
		}
		
		
	
		try
		{
			// One failing war ends this loop, so later wars add nothing, but servlets already
			// collected are still returned.
			for (int w = 0; w<allWarFiles.size();w++)
			{
				allServlets.addAll(WarFileReader.GetServletFromWar((String)allWarFiles.get(w)));
			}
		}
		catch(Exception e){System.out.println(e);}
		return allServlets;
	}
}
