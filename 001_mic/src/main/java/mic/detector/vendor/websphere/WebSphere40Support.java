/*
 * Detects a WebSphere 4.0 install from the version in product.xml and, through the static
 * VendorSupport.home_dir that isMyHomeDir sets on a match, lists EJB and servlet locations. EJB
 * paths are the values parsed out of config/server-cfg.xml, with the installedApps directory as
 * the fallback when that file is absent or cannot be parsed. Servlets are gathered from the .war
 * entries inside each .ear directory under installedApps.
 */
package mic.detector.vendor.websphere;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

import mic.detector.ejb.IEJBServiceProvider;
import mic.detector.servlet.IServletServiceProvider;
import mic.detector.servlet.WarFileReader;
import mic.detector.utils.FileFilterByName;
import mic.detector.vendor.VendorSupport;

public class WebSphere40Support extends WebSphereSupport implements  IEJBServiceProvider, IServletServiceProvider
{
  public static boolean isMyHomeDir(String home_dir)
  {
	try
	{
	  File prod = new File(  home_dir +File.separator+"properties"+File.separator+
			  "com"+File.separator+"ibm"+File.separator+"websphere"+File.separator+
			  "product.xml");
	  if( ! prod.exists())
		  return false;
	  FileInputStream fis = new FileInputStream(prod);
	  Properties p = WebSphereXML.parseWebsphereProduct(fis);
	  String version = p.getProperty("version");
	  // Only versions starting with 4.0 match, so a product.xml that WebSphere35Support accepts as
	  // 3.5 is rejected here.
	  if( version.startsWith("4.0"))
	  {
		 VendorSupport.home_dir = home_dir;
		 return true;
	  }
	} catch( Exception e)
	{
		e.printStackTrace();
	}
	return false;
  }

  public Vector getAllEJBComponents()
  {
        Vector ejbs_paths = new Vector();
	    try
	    {
			File server_cfg = new File(VendorSupport.home_dir+File.separator+"config"+File.separator+"server-cfg.xml");
			if( server_cfg.exists())
			{
				FileInputStream fis = new FileInputStream(server_cfg);
				Properties ejb_jars = WebSphereXML.parseWebsphere40Config(fis);
				// Only the values of the parsed mapping are kept, and Properties returns them in
				// no defined order.
				ejbs_paths.addAll(ejb_jars.values());
			}
			else
				ejbs_paths.add(VendorSupport.home_dir+File.separator+"installedApps");
		}
		catch( Exception e)
		{
			// A failure while reading or parsing the config still yields installedApps as the
			// single search path.
			String defaultPath = VendorSupport.home_dir+File.separator+"installedApps";
			ejbs_paths.add(defaultPath);
			System.out.println("Cannot parse file server-cfg.xml. adding "+defaultPath+" diectory to search dir.");
			e.printStackTrace();
		}
		return ejbs_paths;
  }
  
  public Vector getAllServlets()
  {
	// Without a home directory null is returned, while a missing installedApps directory gives an
	// empty vector.
	if( VendorSupport.home_dir == null || VendorSupport.home_dir.length() == 0 )
		return null;
	Vector vServlets = new Vector();
	String installed_apps = VendorSupport.home_dir+File.separator+"installedApps";
	File installed_apps_dir = new File(installed_apps);
	if( installed_apps_dir.exists() && installed_apps_dir.isDirectory())
	{
		  String ear_files[] = installed_apps_dir.list(new FileFilterByName(".ear"));
		  for( int i = 0; i < ear_files.length; i++)
		  {
			  File curr_ear = new File(installed_apps_dir.getAbsolutePath()+File.separatorChar+ear_files[i]);
			  // list() returns null if an entry is a plain file; such entries are skipped
			  // below.
			  String war_files[] = curr_ear.list(new FileFilterByName(".war"));
			  if( war_files == null )
				  continue;
			  for( int j = 0; j < war_files.length; j++)
				  vServlets.addAll(WarFileReader.GetServletFromWar(curr_ear.getAbsolutePath()+File.separatorChar+war_files[j]));
		  }
		  return vServlets;
	 }

	 return vServlets;
  }

}
