/*
 * Turns a serialized EJB deployment descriptor into a Bean. The File overload opens the file and
 * hands the stream to the InputStream overload, which reads one object and maps its descriptor
 * class to a numeric bean type. Both overloads return null rather than throw when the input can't
 * be read or holds no descriptor.
 */
package mic.detector.ejb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import javax.ejb.deployment.DeploymentDescriptor;
import javax.ejb.deployment.EntityDescriptor;
import javax.ejb.deployment.SessionDescriptor;

import mic.detector.utils.DetectorProperties;

/**
 * This class parses ser deployment descriptor and extracts bean information.
 */
public class SerDD implements DetectorProperties {

  /**
   * Returns null when the file is missing or reading fails; the stream is closed once the stream
   * overload returns.
   */
  public static Bean parse(File file) {

    Bean bean = null;
    try {

      FileInputStream is = new FileInputStream(file);
      bean = parse(is);
      is.close();
    }
    catch (FileNotFoundException fnfe) {
      System.out.println("SerDD.parse(File): File not found: " + file);
    }
    catch (IOException ioe) {
      System.out.println("SerDD.parse(File): " + ioe);
    }
    return bean;
  }

  /**
   * Only the first object in the stream is read. A SessionDescriptor with state management type 1
   * gets type 1 and any other value gives 2, while a descriptor that is neither entity nor session
   * keeps -1.
   */
  public static Bean parse(InputStream is) {

    if (is == null)
      return null;
    Bean bean = null;
    try {
      ObjectInputStream ois = new ObjectInputStream(is);

      DeploymentDescriptor dd = (DeploymentDescriptor)ois.readObject();

      if (DEBUG_SER)
        System.out.println("SerDD: BeanClassName: " +
                           dd.getEnterpriseBeanClassName());
      // 3 = entity, 1 = stateful session, 2 = stateless session
      int type = -1;
      if (dd instanceof EntityDescriptor)
        type = 3;
      if (dd instanceof SessionDescriptor) {
        if (((SessionDescriptor)dd).getStateManagementType() == 1)
          type = 1;
        else
          type = 2;
      }
      bean = new Bean(dd.getEnterpriseBeanClassName(),
                      dd.getHomeInterfaceClassName(),
                      dd.getRemoteInterfaceClassName(),
                      dd.getBeanHomeName().toString(), type);
      if (DEBUG_SER)
        System.out.println("SerDD: Bean=" + bean);
    }
    catch (ClassCastException cce) {
      // The stream does not hold a deployment descriptor
    }
    catch (Exception e) {
      // Any other failure, such as a null bean home name, is printed and leaves bean null.
      System.out.println("SerDD.parse: e = " + e);
      e.printStackTrace();
    }
    return bean;
  }
}
