package mic.detector.ejb;

import java.util.Properties;
import java.util.Vector;

/**
 * This interface defines methods required by EJB detector
 */
public interface IEJBServiceProvider {

  /**
   * Returns all components beans inside jar
   *
   * @param jarPath the path to jar with ejb components
   * @return Vector
   */
  public Vector getAllEJBComponents(String jarPath);

  /**
   * Returns all components beans
   *
   * @return Vector
   */
  public Vector getAllEJBComponents();

  /**
   * Returns home directory of executable module
   *
   * @return String which contains path to home directory
   */
  public String getHomeDir();

  /**
   * Returns description of the implementation
   *
   * @return String
   */
  public String getDescription();

  /**
   * Returns deployed JNDI names of home interface for the jar file
   */
  public Properties getJNDINames(String fullJar);

  /**
   * Returns domains used by each bean component
   */
  public Properties getDomainNames();

}
