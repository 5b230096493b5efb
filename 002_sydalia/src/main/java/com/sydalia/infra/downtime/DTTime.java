/*
 * Holds a moment as milliseconds since 1970, a value DTHour.substract also uses as a plain
 * duration. It offers in-place arithmetic, comparisons and GMT calendar queries. Values are built
 * from a number or a GMT database string and are written back out as database text. append,
 * appendDays, moveToNextMonthStart and updateByHistoryDays change this object itself, so
 * duplicate() is how a caller keeps the earlier value. The history window read from the registry
 * decides when a past time is pulled forward.
 */
package com.sydalia.infra.downtime;

import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.PsDateFormat;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DTTime
{
  private long m_time;

  public DTTime(long timeInMiliSince1970)
  {
    m_time = timeInMiliSince1970;
  }

  public DTTime(String DBTime) throws PssInternalException
  {
    try
    {
      // The string is parsed as GMT, and a ParseException is rewrapped as an InfraException.
      Timestamp time = PsDateFormat.parseGMT(DBTime);

      m_time = time.getTime();
    }
    catch (ParseException ex)
    {
      throw new InfraException(ex, "failed converting date string");
    }
  }

  public long getTime()
  {
    return m_time;
  }

  public String toDBTime(boolean isNullable)
  {
    if (isNullable)
      return DbField.toTimeNullable(new Long(m_time), true);
    else
      return DbField.toTime(new Long(m_time));
  }

  public void append(DTHour time)
  {
    m_time += time.getTimeMilliseconds();
  }

  public void appendDays(int days)
  {
    // One day is 86,400,000 ms of plain elapsed time, so no time-zone or daylight shift is
    // applied.
    m_time += (24l * 3600l * 1000l) * days;
  }

  public void append(DTTime time)
  {
    m_time += time.getTime();
  }

  public boolean before(DTTime time)
  {
    return (getTime() < time.getTime());
  }

  public boolean after(DTTime time)
  {
    return (getTime() > time.getTime());
  }

  public DTTime duplicate()
  {
    DTTime tmp = new DTTime(getTime());
    
    return tmp;
  }
  
  // return: 0 - 6
  public int getWeekDay()
  {
    // This must be set to GMT, otherwise it will gave wrong values
    Date date = new Date(getTime());
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    cal.setTime(date);
    // Calendar numbers Sunday as 1, so subtracting one gives Sunday 0 through Saturday 6.
    int DoW = cal.get(Calendar.DAY_OF_WEEK) - 1;
    return (DoW);
  }

  // return: 1 - 31
  public int getMonthDay()
  {
    // This must be set to GMT, otherwise it will gave wrong values
    Date date = new Date(getTime());
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    cal.setTime(date);
    int DoM = cal.get(Calendar.DAY_OF_MONTH);
    return (DoM);
  }

  public void moveToNextMonthStart()
  {
    // The do-while always advances at least one day, so a time already on the 1st moves to the
    // next month's 1st, keeping its time of day.
    do
    {
      appendDays(1);
    } while (getMonthDay() != 1);
  }

  public String toString()
  {
    EnhancedTime time = new EnhancedTime(m_time);

    return time.getTimeForTextMessage();
  }

  public void updateByHistoryDays() throws PssInternalException
  {
    long currentTime = System.currentTimeMillis();
    long diff = currentTime - m_time;
    long historyTime = getHistoryTime();
    final long HOB = 1000l * 60l * 60l * 24l; // one day in MS
    // Times still inside the history window are left unchanged.
    if (diff < historyTime)
      return;

    // Rounds down to whole days so the time of day is kept; for example, a 10.5-day gap moves the
    // time forward by 10 days, ending within one day of now.
    diff = (diff / HOB) * HOB;

    m_time += diff;
  }

  public static long getHistoryTime() throws PssInternalException
  {
    long historyTime = QuickRegistry.getValueInt("/registry/products/infrastructure/downtime/settings/history-days");

    // Converts registry days to ms; for example, 30 days gives 2,592,000,000.
    historyTime = historyTime * 24 * 60 * 60 * 1000;

    return historyTime;
  }
}
