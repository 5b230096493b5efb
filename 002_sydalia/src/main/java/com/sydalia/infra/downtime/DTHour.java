/*
 * Parses a time of day from "HH:MM" or "HH:MM:SS" text into hour and minute fields, ignoring any
 * seconds, and does clock arithmetic on it. Milliseconds since midnight link it to DTTime:
 * subtracting one hour from another gives a DTTime duration wrapped into a single day, and
 * appending a DTTime duration moves this clock forward, wrapping past midnight.
 */
package com.sydalia.infra.downtime;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class DTHour
{
  private int m_hour;
  private int m_minutes;

  // format : 00:00[:00]
  public DTHour(String hourStr) throws PssInternalException
  {
    if (hourStr == null)
      throw new InfraException(null, "hour received is null");

    if (hourStr.length() < 5)
      throw new InfraException(null, "invalid hour string length (" + hourStr.length() + ") string was(" + hourStr + ")");

    // Fixed positions assume two-digit fields with the separator at index 2, and a seconds part is
    // never read.
    String hr = hourStr.substring(0, 2);
    String min = hourStr.substring(3, 5);

    // only HH:MM or HH:MM:SS are accepted
    if ((hourStr.length() != 5) && (hourStr.length() != 8))
    {
      throw new InfraException(null, "invalid hour string length (" + hourStr.length() + ") string was(" + hourStr + ")");
    }

    // Non-digit text makes the Integer constructor throw NumberFormatException, and no range check
    // is done on either field.
    m_hour = new Integer(hr).intValue();
    m_minutes = new Integer(min).intValue();
  }
  
  public long getTimeMilliseconds()
  {
    int seconds = (m_hour * 60 + m_minutes) * 60;

    // The long multiplier keeps the result in long; for example, 10:30 gives (600 + 30) * 60 =
    // 37800 s, which is 37,800,000 ms.
    return seconds * 1000l;
  }
  
  public String toString()
  {
    return toString(false);
  }
  
  public String toString(boolean withSeconds)
  {
    String time = makeLen(m_hour, 2) + ":" + makeLen(m_minutes, 2);
    if (withSeconds)
      time += ":00";

    return time;
  }

  private String makeLen(int num, int len)
  {
    String tmp = "00" + num;

    // Keeps the last len characters, so 7 becomes "007" and then "07".
    tmp = tmp.substring(tmp.length() - len);

    return tmp;
  }

  public DTTime substract(DTHour time)
  {
    long msTime = getTimeMilliseconds() - time.getTimeMilliseconds();

    // A negative difference wraps to the next day, so 01:00 minus 23:00 is -22 h, and adding 24 h
    // gives 2 h.
    if (msTime < 0)
    {
      msTime += (1000l * 60l * 60l * 24l);
    }

    DTTime res = new DTTime(msTime);

    return res;
  }

  public void append(DTTime time)
  {
    // split the offset into hours and remaining minutes
    int sec = (int)(time.getTime() / 1000l);
    int minutes = sec / 60;
    int hours = minutes / 60;

    // For example, 5400 s is 90 minutes, which splits into 1 hour with 30 minutes left over.
    minutes = minutes - (hours * 60);

    m_minutes += minutes;
    m_hour += hours;

    fixTime();
  }

  /**
   * Carries at most one hour between the fields and wraps the hour once toward 0..23.
   */
  private void fixTime()
  {
    if (m_minutes < 0)
    {
      m_hour--;
      m_minutes += 60;
    }
    else if (m_minutes >= 60)
    {
      m_hour++;
      m_minutes -= 60;
    }

    if (m_hour < 0)
    {
      m_hour += 24;
    }
    else if (m_hour >= 24)
    {
      m_hour -= 24;
    }
  }

}
