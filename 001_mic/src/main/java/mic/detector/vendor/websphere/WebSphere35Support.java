/*
 * Detects a WebSphere 3.5 install from the version in product.xml and lists its EJB and servlet
 * locations from the static VendorSupport.home_dir, which isMyHomeDir sets on a match. Web
 * applications come from the semicolon-separated webapp_path system property or, when it is unset,
 * from hosts/default_host under the home directory, and each one's servlets folder is examined. A
 * <name>.webapp descriptor there is converted through an XSL transform; without one the folder is
 * scanned recursively for servlet classes and jars, logging and skipping files that fail.
 */
package mic.detector.vendor.websphere;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import mic.detector.Detector;
import mic.detector.ejb.IEJBServiceProvider;
import mic.detector.ejb.XMLDD;
import mic.detector.servlet.IServletServiceProvider;
import mic.detector.servlet.ObjServlet;
import mic.detector.servlet.WarFileReader;
import mic.detector.utils.XMLParser;
import mic.detector.vendor.VendorSupport;

public class WebSphere35Support extends WebSphereSupport implements  IEJBServiceProvider, IServletServiceProvider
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
        // The XML is reduced to Properties by an XSL transform; a missing version entry leads to
        // an exception on startsWith that the catch turns into false.
        Properties p = WebSphereXML.parseWebsphereProduct(fis);
		String version = p.getProperty("version");
		if( version.startsWith("3.5"))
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
	    String dir = VendorSupport.home_dir+File.separator+"deployedEJBs" ;
	    Vector vPaths = new Vector();
	    vPaths.add(dir);
	    return vPaths;
  }

	public Vector getAllServlets()
	{
		// Without a recorded home directory there is nothing to search, and null is returned
		// rather than an empty vector.
		if( home_dir == null || home_dir.length() == 0 )
			return null;
		Vector vServlets = new Vector();
		String webapp_paths = System.getProperty("webapp_path");
		// When webapp_path is set it replaces the hosts lookup entirely, and the method returns
		// after processing it.
		if( webapp_paths != null && webapp_paths.length() != 0 )
		{
			StringTokenizer st = new StringTokenizer(webapp_paths, ";");
			while ( st.hasMoreTokens())
			{
				String path_str = st.nextToken();
				File curr_path = new File(path_str);
				// The last path segment names the application: with '/' as separator,
				// "/opt/ws/apps/shop" gives "shop"; with no separator lastIndexOf is -1, so the
				// whole string is used.
				String directory = path_str.substring(path_str.lastIndexOf(File.separatorChar)+1);
				File servlets_path = new File(curr_path.getAbsolutePath()+File.separatorChar+"servlets");
				if( ! servlets_path.exists() || ! servlets_path.isDirectory())
					continue;
				vServlets.addAll(RetriveServletsFromPath(servlets_path, directory));
			}
			return vServlets;
		}

		File hosts_dir = new File(home_dir+File.separatorChar+"hosts"+File.separatorChar+"default_host" );
		if( ! hosts_dir.exists() || ! hosts_dir.isDirectory())
			return null;
		String[] applictations = hosts_dir.list();
		for(int i = 0 ; i < applictations.length; i++)
		{
			File curr_path = new File(hosts_dir.getAbsolutePath()+File.separatorChar+applictations[i]+File.separatorChar+"servlets" );
			if( ! curr_path.exists() || ! curr_path.isDirectory())
				continue;
			vServlets.addAll(RetriveServletsFromPath(curr_path, applictations[i]));
		}
		return vServlets;
	}

	private Vector RetriveServletsFromPath( File curr_path , String directory)
	{
		// The descriptor sits inside the servlets folder and is named after the application, e.g.
		// shop.webapp for application shop.
		File xmlFile = new File(curr_path, directory.concat(".webapp"));
		if( xmlFile.exists())
		{
			return getComponentsByXSL(xmlFile, "ws35-war-to-wl6-war.xsl", curr_path.getAbsolutePath());
		}
		else {
			// The folder is registered as a source with the detector's class loader before the
			// classes under it are checked.
			Detector.getDetectCL().addSource(curr_path.getAbsolutePath());
			return CheckPathForServlets(curr_path,curr_path.getAbsolutePath());
		}
	}

	private Vector CheckPathForServlets( File curr_path , String path_found)
	{
		Vector all_servlets = new Vector();
		String files[] = curr_path.list();
		for( int i = 0; i < files.length; i++)
		{
			File curr_file = new File(curr_path, files[i]);
			// if file is a directory - check recursivly.
			if( curr_file.isDirectory() )
				all_servlets.addAll(CheckPathForServlets(curr_file, path_found));
			else
			{
				try
				{
					// Check class file for Servlet derived
					if(files[i].endsWith(".class")) {
						// Drops the six-character ".class" suffix, e.g. "Cart.class" becomes
						// "Cart".
						String class_name = files[i].substring(0 , files[i].length()-6);
						String package_name = "";

						// The package comes from the path below the scan root: with root
						// /w/servlets and folder /w/servlets/com/shop the suffix com/shop becomes
						// "com.shop."; classes directly in the root get no package.
						if( curr_path.getAbsolutePath().length() > path_found.length())
						{
							package_name = curr_path.getAbsolutePath().substring(path_found.length()+1);
							if( package_name.length() > 0)
								package_name = package_name.replace(File.separatorChar,'.')+'.';
						}

						if( ObjServlet.IsServletClass(package_name+class_name, path_found))
						{
							all_servlets.add(new ObjServlet(class_name, package_name+class_name , path_found));
							System.out.println("Class "+files[i]+" is a servlet derived class");
						}
					}
						// Check jar file for servlets
					else if(files[i].endsWith(".jar")) {
						String archive = curr_file.getAbsolutePath();
						// Each jar is registered with the detector's class loader too, and each
						// class name it lists is checked against that jar.
						Detector.getDetectCL().addSource(archive);
						Vector classes = WarFileReader.ReadClassesFromJar(archive);
						for( int j = 0; j < classes.size(); j++)
						{
							String clazz = (String)classes.get(j);
							if( ObjServlet.IsServletClass(clazz, archive))
							{
								all_servlets.add(new ObjServlet(clazz, clazz, archive));
								System.out.println("Class "+clazz+" is a servlet derived class");
							}
						}
					}
				}catch (Exception e) {
					System.out.println("Exception in CheckPathForServlets WebSphere35Support in path "+curr_file);
				}
			}
		}
		return all_servlets;
	}


	private Vector getComponentsByXSL( File file , String xsl, String base_dir )
	{
		Vector no_comps = new Vector();
		try
		{
			// A null transform result leaves the empty vector as the answer, as does any
			// exception.
			InputStream temp_output = XMLParser.parseGeneric(new FileInputStream( file), xsl );
			if( temp_output != null )
				return XMLDD.parseWebDescriptor(temp_output, base_dir);
		}
		catch( Exception e)
		{
			System.out.println("WebSphere35Support.getCompoonentsByXSL: cannot parse "+file.getAbsolutePath());
			e.printStackTrace();
		}
		return no_comps;
	}

}
