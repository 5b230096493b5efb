package mic.detector.ejb;

import java.util.Properties;

import mic.detector.DetectorException;

/**
 * Interface to get information about vendor specific EJB container.
 */
public interface IEJBInformer {

  /**
   * Returns vendor specific information about what EJB container is used
   *
   * @return String EJB Vendor information
   */
  public String getVendorInfo();
  
  /**
   * Returns all bean names which are registered in JNDI.
   *
   * @return String[]
   */
  public String[] getAllBeanNames();

  /**
   * Returns path to bean's class. In most cases it had to be jar file but it could
   * contain path to other archive file (war, zip).
   *
   * @param beanJNDIName String
   * @throws DetectorException
   * @return String
   */
  public String getBeanPath(String beanJNDIName) throws DetectorException;

  /**
   * Returns vendor specific properties
   *
   * @param beanJNDIName String
   * @throws DetectorException
   * @return Properties
   */
  public Properties getBeanProperties(String beanJNDIName) throws DetectorException;
}
