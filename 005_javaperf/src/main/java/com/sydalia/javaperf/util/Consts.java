package com.sydalia.javaperf.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Consts
{
  /**
   * Count unknown constant.
   */
  public static final long NO_COUNT_VALUE_AVAILABLE = -1L;
  /**
   * Value unknown constant.
   */
  protected static final Object NO_VALUE_AVAILABLE = null;

  public static String formatSec(long sec) {
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // The argument is seconds since the epoch, multiplied to milliseconds; e.g. 60 gives one
    // minute past the epoch in local time.
    return fmt.format(new Date(sec * 1000));
  }

  /**
   * Java Version property
   */
  public static final String JAVA_VER_PROPERTY = "java.version";
  /**
   * Java Vendor property
   */
  public static final String JAVA_VENDOR_PROPERTY = "java.vendor";
  /**
   * Java vendor SUN
   */
  public static final String JAVA_VENDOR_SUN = "SUN";
  /**
   * Java vendor ORACLE
   */
  public static final String JAVA_VENDOR_ORACLE = "ORACLE";
  /**
   * Java vendor BEA
   */
  public static final String JAVA_VENDOR_BEA = "BEA";
  /**
   * Java Vendor IBM
   */
  public static final String JAVA_VENDOR_IBM = "IBM";
  /**
   * Java Vendor other
   */
  public static final String JAVA_VENDOR_OTHER = "other";
  /**
   * Java version 1.5
   */
  public static final double JAVA_VER_5 = 1.5;



}
