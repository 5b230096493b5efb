/*
 * Shared WebSphere base that maps EJB names to JNDI names for a deployed EJB module, given as an
 * unpacked directory or an archive file. It reads ejb-jar.xml and ibm-ejb-jar-bnd.xmi from
 * META-INF and passes both to WebSphereXML.parseWebSphereEJBDescriptor.
 */
package mic.detector.vendor.websphere;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import mic.detector.utils.ArchiveUtils;
import mic.detector.vendor.VendorSupport;

public abstract class WebSphereSupport extends VendorSupport
{
  
  public Properties getJNDINames(String filename)
  {
    try
    {
      // .ear files are not handled and return null before any file is opened.
      if (filename.endsWith(".ear"))
      {
	return null;
      }
      
      InputStream in_bnd, in_ejb;
      String ejb_path;
      String bnd_path;
      File f = new File(filename);      
      // A directory is read from disk under META-INF; anything else is opened as an archive whose
      // entry paths use '/'.
      if (f.isDirectory())
      {
	bnd_path = filename+File.separator+"META-INF"+File.separator+"ibm-ejb-jar-bnd.xmi";
	ejb_path = filename+File.separator+"META-INF"+File.separator+"ejb-jar.xml";
	
	f = new File(bnd_path);
	File ejb_file = new File(ejb_path);
	if (!f.exists() || !ejb_file.exists())
	{
	  System.out.println("WebSphereSupport: Can't get JNDI names. " + bnd_path + " or " +
	                      ejb_path + " doesn't exist.");
	  return null;
	}
	in_bnd = new FileInputStream(f);
	in_ejb = new FileInputStream(ejb_file);
      }
      else
      {
	bnd_path = "META-INF/ibm-ejb-jar-bnd.xmi";
	ejb_path = "META-INF/ejb-jar.xml";
	
	in_bnd = ArchiveUtils.getInputStream(filename, bnd_path);
	in_ejb = ArchiveUtils.getInputStream(filename, ejb_path);
	if (in_bnd == null || in_ejb == null)
	{
	  System.out.println("WebSphereSupport: Can't get JNDI names. " + ejb_path + " or " +
	                      bnd_path + " doesn't exist.");
	  return null;
	}
      }
      
      return WebSphereXML.parseWebSphereEJBDescriptor(in_ejb, in_bnd);
    }
    catch ( Exception e)
    {
        System.out.println(e.getMessage());
	e.printStackTrace();
	// Any exception, including a parse failure, is printed and reported as null, the same result
	// as a missing descriptor.
	return null;
    }
  }
}
