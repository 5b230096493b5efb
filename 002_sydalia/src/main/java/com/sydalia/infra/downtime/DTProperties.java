package com.sydalia.infra.downtime;

/**
 * Downtime constants.
 */
public class DTProperties
{
  /**
   * Week day names, indexed as DTTime.getWeekDay numbers them: Sunday 0 to Saturday 6.
   */
  public static final String[] DAY_NAME = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
}
