/*
 * Handles a domain directory whose registry.xml names a 7.x installation, storing the domain in
 * the static domainDir and, on success, the installation root in the inherited static home_dir. It
 * mirrors WebLogic6Support with these differences: the no-argument getAllEJBComponents always
 * returns null, so callers pass the domain to the other overload, and a mismatched registry entry
 * is skipped instead of ending the JVM. A config.xml parse failure also keeps what was already
 * found. The transforms used are still the weblogic6-config ones.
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

public class WebLogic7Support extends WebLogicSupport implements IEJBServiceProvider , IServletServiceProvider {

	/**
	 * Overwritten by isMyHomeDir and by getAllEJBComponents(String), and read by every later
	 * getAllServlets call.
	 */
	private static String domainDir = null;

	/**
	 * Constructor for WebLogic7Support.
	 */
	public WebLogic7Support() 
	{
		super();
	}

	public static boolean isMyHomeDir(String domDir)
	{
		/* returns true if the given directory is an installation directory of Weblogic 7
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
				// Any key containing "version" is a version entry whose value v selects the key v
				// + "directory".
				if (key.lastIndexOf("version") != -1)
				{
					String ver = p.getProperty(key);
					home_dir = p.getProperty(ver + "directory");
										
					// Both the 7. prefix and the directory check must hold; otherwise home_dir is
					// cleared and the next key is tried, so the result is true for the first entry
					// that passes both.
					if (isMyVersion(ver) && isMyDirectory(home_dir))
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
	 * Not supported without a domain directory; always returns null.
	 */
	public Vector getAllEJBComponents()
	{
		return null;
	}

	
	/**
	 * Also overwrites the static domainDir, which changes the domain that later getAllServlets
	 * calls read.
	 */
	public Vector getAllEJBComponents(String domDir)
	{
		domainDir = domDir;
		return getCompoonentsByXSL("weblogic6-config.xsl");
	}

	
	/**
	 * Prefix test only: "7.0" passes, while "17.0" and "6.1" fail.
	 */
	public static boolean isMyVersion(String version)
	{
		if (version == null)
			return false;
		// Only WL 7.x
		return (version.indexOf("7.") == 0);
	}
	
	/**
	 * True when domainDir starts with homeDir, ignoring case; for example home /bea/wl7 matches
	 * domain /bea/wl7/mydomain. Paths are made absolute without resolving '..' or links.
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
					// Accepts .jar and .ear names and any subdirectory not starting with a dot;
					// .war files are not listed here.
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
					// "./lib/x.jar" with home /bea becomes "/bea/lib/x.jar"; without a home_dir
					// the value is left unchanged.
					if (component.startsWith(".") && (home_dir != null))
						component = home_dir + component.substring(1);
					jarFiles.add(component);
				}
				return jarFiles;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A parse failure keeps the entries already gathered from the applications folder.
			return jarFiles;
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
				// filename "web.war"; a string with no '/' gives an empty path.
				String path = str.substring(0,Math.max(str.lastIndexOf("/"),0));
				String filename = str.substring(str.lastIndexOf("/") + 1);

				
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
			for (int w = 0; w<allWarFiles.size();w++)
			{
				// One failing war ends the loop, but servlets already collected are still
				// returned.
				allServlets.addAll(WarFileReader.GetServletFromWar((String)allWarFiles.get(w)));
			}
		}
		catch(Exception e){System.out.println(e);}
		return allServlets;
	}
		
	
	
	
}
