/*
 * Recognises a WebSphere 3.0 install by reading the version from
 * properties/com/ibm/websphere/product.properties under a candidate home directory. On a match it
 * records that directory in the shared static VendorSupport.home_dir, and getAllEJBComponents
 * builds its path from that field, so it relies on isMyHomeDir having matched first.
 */
package mic.detector.vendor.websphere;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

import mic.detector.ejb.IEJBServiceProvider;
import mic.detector.vendor.VendorSupport;

public class WebSphere30Support extends WebSphereSupport implements  IEJBServiceProvider
{
  public static boolean isMyHomeDir(String home_dir)
  {
      try
      {
		File prod = new File(  home_dir +File.separator+"properties"+File.separator+
				"com"+File.separator+"ibm"+File.separator+"websphere"+File.separator+
				"product.properties");
		if( ! prod.exists())
			return false;
		FileInputStream fis = new FileInputStream(prod);
        Properties p = new Properties();
        p.load(fis);
		String version = p.getProperty("com.ibm.websphere.appserver.version");
		// A missing version key makes getProperty return null, so startsWith throws and the catch
		// below turns that into false.
		if( version.startsWith("3.0"))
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
	    Vector vPaths = new Vector();
		vPaths.add(VendorSupport.home_dir+File.separator+"deployedEJBs" );
	    return vPaths;
  }
}
