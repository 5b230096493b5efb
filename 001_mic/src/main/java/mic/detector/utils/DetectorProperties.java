/*
 * Constants read once from the INI settings when the interface is initialized: four debug switches
 * from the Debug section, each defaulting to false, and the key names of the ServiceProviders
 * section.
 */
package mic.detector.utils;

import talvinex.INIProperties;

public interface DetectorProperties {
  
  public static final boolean DEBUG_DETECTOR = INIProperties.getBoolean("Debug", "DetectorMessages", false);
  public static final boolean DEBUG_XML = INIProperties.getBoolean("Debug", "XMLMessages", false);
  public static final boolean DEBUG_SER = INIProperties.getBoolean("Debug", "SERMessages", false);
  public static final boolean DEBUG_CL = INIProperties.getBoolean("Debug", "ClassLoaderMessages", false);

  // EJB container providers listed in the ServiceProviders section
  public static final String SERVICE_PROVIDERS[] = INIProperties.getSectionKeys("ServiceProviders");

}
