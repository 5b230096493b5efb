/*
 * Reads the beans of an enterprise application, given as an unpacked directory or an archive path,
 * by opening META-INF/application.xml and passing its stream to XMLDD.parseEAR. JNDI names for the
 * same path come from a service provider.
 */
package mic.detector.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import mic.detector.ejb.IEJBServiceProvider;
import mic.detector.ejb.XMLDD;

public class EARReader {
  private String mFullName;
  
  public EARReader(String EARName) {
    mFullName = EARName;
  }
  
  /**
   * Returns null when the descriptor is missing or any exception is thrown; a path that is not a
   * directory is read as a zip archive through ArchiveUtils.
   */
  public Vector getBeans() {    
    File EARFile = new File(mFullName);
    InputStream is = null;
    try {
      if (EARFile.isDirectory()) {
        String fileName = mFullName + File.separator +
                     "META-INF" + File.separator +
                     "application.xml";
        File deskDescFile = new File(fileName);
        if (!deskDescFile.exists()) {
          System.out.println("EARReader.getBeans: Didn't find application.xml file in " + mFullName);
          return null;
        }
        is = new FileInputStream(deskDescFile);
      } else {
        is = ArchiveUtils.getInputStream(mFullName, "META-INF/application.xml");
        if (is == null) {
          System.out.println("EARReader: Couldn't get META-INF/application.xml file from EAR file.");
          return null;
        }
      }
      
      return XMLDD.parseEAR(is);
    } catch(Exception ex) {
      System.out.println("EARReader. exception while getting META-INF/application.xml file from EAR file.");
      ex.printStackTrace();
    } 
    
    return null;
  }
  
  public Properties getJndiNames(IEJBServiceProvider provider) {
    return provider.getJNDINames(mFullName);
  }
}
