/*
 * Holds a week day as a number, built either from a one-character digit string or from a name in
 * DTProperties.DAY_NAME, whose index becomes the number. toString maps the number back to the
 * name, and toDBString maps it back to the digit.
 */
package com.sydalia.infra.downtime;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class DTWeekDay
{
  private int dayNumber;

  public DTWeekDay(String dbString) throws PssInternalException
  {
    // A single character is parsed directly as the day number.
    if (dbString.length() == 1)
    {
      dayNumber = new Integer(dbString).intValue();
      return;
    }

    for (int i = 0; i < DTProperties.DAY_NAME.length; i++)
    {
      if (dbString.equals(DTProperties.DAY_NAME[i]))
      {
        dayNumber = i;
        return;
      }
    }

    throw new InfraException(null, "unknown day string (" + dbString + ")");
  }

  public String toString()
  {
    return DTProperties.DAY_NAME[dayNumber];
  }

  public String toDBString()
  {
    return new Integer(dayNumber).toString();
  }

  public int getDay()
  {
    return dayNumber;
  }

}
