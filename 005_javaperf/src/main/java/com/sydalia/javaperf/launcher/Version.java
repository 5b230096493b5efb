package com.sydalia.javaperf.launcher;

/**
 * Helps retrieve Version of Precise for J2EE launcher parameter format during bootstrapping.
 * 
 * 
 */
public class Version {

  /**
   * default launcher version
   */
  private static final int DEFAULT_VERSION = 7;

  /**
   * Return launcher parameter format version to be used during boot strapping.
   * 
   * 
   * @return launcher parameter format version
   */
  public static int getVersion() {
    try {
      // Falls back to 7 when the property is unset or not a parseable integer.
      return Integer.getInteger("indepth.j2ee.launcher.version", DEFAULT_VERSION).intValue();
    } catch (Throwable unexpected) {
      // Catches anything, including a SecurityException from reading system properties, and still
      // returns the default.
      unexpected.printStackTrace();
      return DEFAULT_VERSION;
    }
  }
  
}
