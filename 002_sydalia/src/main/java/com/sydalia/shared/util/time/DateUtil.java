/*
 * Static helpers that shift and truncate java.sql.Timestamp values by seconds, minutes, hours,
 * days, weeks, months and years, and find week, month and local-day boundaries. Many methods read
 * fields out of Timestamp.toString() by fixed character positions and rebuild a string for
 * Timestamp.valueOf. Others add or subtract raw milliseconds, or use a Calendar in the JVM default
 * zone. The local-day methods combine a float hour offset and a time zone from HourOfOffSet with
 * addOneDay, DecreaseOneDay, DecreaseMinutes and addSecs. Multi-step methods loop over single-step
 * ones, so a null from one step carries through to the end. main prints sample results, using
 * getDSTDates and the test helpers.
 */
package com.sydalia.shared.util.time;

import com.sydalia.shared.pw.HourOfOffSet;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This class will provide you the basic needs a Timestamp date operation from
 * extracting the time type info from a date,manipulate them, and output a
 * changed date/time to a string format for comparison.
 */
public class DateUtil {

  /**
   * Blocks instantiation; every member of the class is static.
   */
  private DateUtil() {
  }

  /**
   * Takes a string that Timestamp.valueOf accepts, such as 2003-01-31 10:00:00, and returns the
   * addOneMonthTimeStamp result in toString form, here 2003-02-28 10:00:00.0. A badly formed
   * string throws IllegalArgumentException from valueOf instead of returning null.
   */
  public static String addOneMonth(String addDate) {
    if (addDate == null) return null;
    return addOneMonthTimeStamp(Timestamp.valueOf(addDate)).toString();
  }

  /**
   * Add one month. If the date is the last day of its month, the result is
   * the last day of the following month.
   *
   * @param addDateTimeStamp a timestamp.
   * @return Timestamp
   */
  public static Timestamp addOneMonthTimeStamp(Timestamp addDateTimeStamp) {
    if (addDateTimeStamp == null) return null;
    // Timestamp.toString() gives yyyy-mm-dd hh:mm:ss.f..., so the substrings below pick year,
    // month, day, hour, minute and second by position, and any fractional seconds are dropped.
    String addDate = addDateTimeStamp.toString();
    int mon = Integer.parseInt(addDate.substring(5, 7));
    int year = Integer.parseInt(addDate.substring(0, 4));
    int day = Integer.parseInt(addDate.substring(8, 10));
    int hour = Integer.parseInt(addDate.substring(11, 13));
    int minutes = Integer.parseInt(addDate.substring(14, 16));
    int seconds = Integer.parseInt(addDate.substring(17, 19));

    boolean maxDay = false;
    Calendar c1 = Calendar.getInstance();
    // Calendar months are zero-based, hence mon - 1. This set call does not touch MILLISECOND, so
    // the milliseconds of the clock reading taken by getInstance stay in c1 until setNanos(0)
    // below clears them.
    c1.set(year, mon - 1, day, hour, minutes, seconds);
    // Checked before adding, because the add clamps the day to the new month's length. For
    // 2003-04-30, April's maximum is 30, so maxDay is true and the result is May 31 rather than
    // May 30. For 2003-01-30, maxDay is false and the add alone clamps the day to 2003-02-28.
    if (c1.getActualMaximum(Calendar.DAY_OF_MONTH) == day) maxDay = true;
    c1.add(Calendar.MONTH, 1);
    if (maxDay) c1.set(Calendar.DAY_OF_MONTH, c1.getActualMaximum(Calendar.DAY_OF_MONTH));

    Timestamp t = new Timestamp(c1.getTime().getTime());
    // Removes the leftover clock milliseconds, so the result carries whole seconds only.
    t.setNanos(0);
    return t;
  }


  /**
   * Add number of Years. The result is the first day of the month at midnight.
   *
   * @param addDateTimeStamp a timestamp.
   * @param numYear          num Years to add.
   * @return Timestamp
   */
  public static Timestamp addYearsTimeStamp(Timestamp addDateTimeStamp, int numYear) {
    if (addDateTimeStamp == null) return null;
    try {
      String maxYearDate = "";
      String maxMonDate = "";
      int maxIntMon = 0;
      int maxIntYear = 0;
      String addDate = "";
      addDate = addDateTimeStamp.toString();

      // Only the year and the month survive, and the day and time are replaced below. Example:
      // 2001-10-11 00:00:00.0 with numYear 2 gives 2003-10-01 00:00:00.0. A negative numYear moves
      // back instead.
      maxYearDate = addDate.substring(0, 4);
      maxMonDate = addDate.substring(5, 7);//month is required
      maxIntMon = Integer.parseInt(maxMonDate);
      maxIntYear = Integer.parseInt(maxYearDate);
      maxIntYear = maxIntYear + numYear;

      // Months below 10 get a leading zero, so the rebuilt string keeps the two-digit month of the
      // yyyy-mm-dd form.
      if (maxIntMon < 10)
        addDate = new StringBuffer().append(maxIntYear).append("-0").append(maxIntMon).append("-01").toString();
      else
        addDate = new StringBuffer().append(maxIntYear).append("-").append(maxIntMon).append("-01").toString();
      addDate = new StringBuffer().append(addDate).append(" 00:00:00.0").toString();
      addDateTimeStamp = Timestamp.valueOf(addDate);

      return addDateTimeStamp;
    } catch (Exception e) {
      // Any parse or valueOf failure comes back as null instead of an exception.
      return null;
    }
  }


  /**
   * Returns the first day of the previous month at midnight.
   *
   * @param minusDate a timestamp string.
   * @return String
   */
  private static String minusOneMonth(String minusDate) {
    // Works on the string form that minusOneMonthTimeStamp passes in, and reads only the year and
    // month characters.
    if (minusDate == null) return null;

    try {
      int minusIntMonDate = Integer.parseInt(minusDate.substring(5, 7));
      int minusIntYearDate = Integer.parseInt(minusDate.substring(0, 4));

      // January wraps to December of the year before. 2004-01-15 gives 2003-12-01 00:00:00.0,
      // while 2004-03-20 gives 2004-02-01 00:00:00.0.
      if (minusIntMonDate == 1) {
        minusIntMonDate = 12;
        minusIntYearDate = minusIntYearDate - 1;
      } else
        minusIntMonDate = minusIntMonDate - 1;


      if (minusIntMonDate < 10)
        minusDate = new StringBuffer().append(minusIntYearDate).append("-0").append(minusIntMonDate).append("-01").toString();
      else
        minusDate = new StringBuffer().append(minusIntYearDate).append("-").append(minusIntMonDate).append("-01").toString();

      minusDate = new StringBuffer().append(minusDate).append(" 00:00:00.0").toString();

      return minusDate;
    } catch (Exception e) {
      // A string that is too short, or that has non-digits in the year or month slots, ends here
      // as null.
      return null;
    }

  }

  /**
   * com.sydalia.shared.util.time.minusOneMonthTimeStamp
   *
   * @param minusDateTimeStamp a timestamp.
   * @return Timestamp
   */
  private static Timestamp minusOneMonthTimeStamp(Timestamp minusDateTimeStamp) {
    if (minusDateTimeStamp == null) return null;
    // The result is always the first of the previous month at midnight, whatever day and time were
    // given.
    String newTime = minusOneMonth(minusDateTimeStamp.toString());
    // A null from a parse failure is passed on as null rather than handed to valueOf.
    if (null == newTime) return null;
    Timestamp b = Timestamp.valueOf(newTime);
    return b;
  }

  /**
   * com.sydalia.shared.util.time.minusMonthsTimeStamp
   *
   * @param minusDateTimeStamp a timestamp.
   * @param numMonths          number of months
   * @return minusDateTimeStamp
   */
  public static Timestamp minusMonthsTimeStamp(Timestamp minusDateTimeStamp, int numMonths) {
    if (minusDateTimeStamp == null) return null;

    // Each step snaps to the first of a month, so for numMonths 2 the input 2004-03-20 10:00 gives
    // 2004-01-01 00:00:00.0. A numMonths of zero or below skips the loop and returns the input
    // instance itself, unchanged and not snapped.
    for (int counter = 0; counter < numMonths; counter++)
      minusDateTimeStamp = minusOneMonthTimeStamp(minusDateTimeStamp);

    return minusDateTimeStamp;
  }

  /**
   * Return a timestamp that represents the first day in the week.
   *
   * @param t anyday of the week
   * @return timestamp of the first day of the week (monday)
   */
  public static Timestamp getFirstDayOfWeekTimestamp(Timestamp t) {
    if (t == null) return null;

    Calendar c = new GregorianCalendar();
    // Weeks run Monday to Sunday, so a Sunday input belongs to the week that began on the Monday
    // six days earlier.
    c.setFirstDayOfWeek(Calendar.MONDAY);
    TimeZone tz = c.getTimeZone();
    c.setTime(t);

    // 2 is the value of Calendar.MONDAY.
    int firstDay = 2;
    // Setting DAY_OF_WEEK moves the date within the week resolved from the calendar's fields and
    // keeps the time fields, which getTimestampFormat then replaces.
    c.set(Calendar.DAY_OF_WEEK, firstDay);
    // Only the calendar date is kept. The result is that Monday at 00:00:00.0 in the default zone.
    t = Timestamp.valueOf(getTimestampFormat(c, "00:00:00.0"));

    return t;
  }

  /**
   * Builds yyyy-mm-dd from the calendar's year, month and day, then a space and the given time
   * text, for Timestamp.valueOf to parse. The time text must therefore carry hours, minutes and
   * seconds.
   */
  private static String getTimestampFormat(Calendar calendar, String time) {

    // MONTH is zero-based, so 1 is added. Prefixing 0 and keeping the last two characters pads to
    // two digits: month 3 gives 03, and month 11 gives 011 and then 11. The day is padded the same
    // way.
    String calendarMonth = new StringBuffer().append("0").append(calendar.get(Calendar.MONTH) + 1).toString();
    calendarMonth = calendarMonth.substring(calendarMonth.length() - 2);
    String calendarDate = new StringBuffer().append("0").append(calendar.get(Calendar.DAY_OF_MONTH)).toString();
    calendarDate = calendarDate.substring(calendarDate.length() - 2);
    String dateFormat = new StringBuffer().append(calendar.get(Calendar.YEAR)).append("-").append(calendarMonth).append("-").append(calendarDate).append(" ").append(time).toString();
    return dateFormat;
  }

  /**
   * Return a timestamp that represents the last day in the week.
   *
   * @param t anyday of the week
   * @return timestamp of the last day of the week
   */
  public static Timestamp getEndOfWeekTimestamp(Timestamp t) {
    if (t == null) return null;

    Calendar c = new GregorianCalendar();
    c.setFirstDayOfWeek(Calendar.MONDAY);
    c.setTime(t);

    // Calendar.SATURDAY + 1 is passed as the day of week to the lenient calendar, which resolves
    // it against the Monday week start set above.
    int endDay = Calendar.SATURDAY + 1;
    t = addWeek(t);

    c.set(Calendar.DAY_OF_WEEK, endDay);
    // Only the date of c is used. The time becomes 23:59:59.0, the last whole second of that day.
    t = Timestamp.valueOf(getTimestampFormat(c, "23:59:59.0"));

    return t;
  }

  /**
   * Decrease one day
   *
   * @param minusOneDay a timestamp.
   * @return Timestamp
   */
  public static Timestamp DecreaseOneDay(Timestamp minusOneDay) {
    if (minusOneDay == null) return null;
    // Subtracts a fixed 86,400,000 ms, which fits in an int, with no daylight-saving correction as
    // addOneDay has. Across a one-hour shift, the local clock time of the result therefore moves
    // by an hour.
    Timestamp b = new Timestamp(minusOneDay.getTime() - (24 * 60 * 60 * 1000));
    return b;
  }

  /**
   * Decrease number of days.
   *
   * @param minusDays the origin time.
   * @return Timestamp
   */
  public static Timestamp DecreaseDays(Timestamp minusDays, int numOfDays) {
    if (minusDays == null) return null;
    // If numOfDays is zero or negative, the loop does not run and the same Timestamp instance
    // comes back. Each pass subtracts the same fixed 24 hours as DecreaseOneDay.
    Timestamp b = minusDays;
    for (int i = 0; i < numOfDays; i++)
      b = new Timestamp(b.getTime() - (24 * 60 * 60 * 1000));
    return b;
  }

  /**
   * Decrease number of minutes
   *
   * @param t the origin time.
   * @return Timestamp
   */
  public static Timestamp DecreaseMinutes(Timestamp t, int numOfMinutes) {
    if (t == null) return null;
    // A negative numOfMinutes moves the time forward. The step is in elapsed milliseconds, not in
    // wall-clock minutes.
    Timestamp b = t;
    // The product is computed in long, so large minute counts do not overflow.
    b = new Timestamp(b.getTime() - (60L * 1000 * numOfMinutes));
    return b;
  }

  /**
   * Decrease number of weeks.
   *
   * @param minusWeeks      the origin time.
   * @param numberOfWeeks
   * @return Timestamp
   */
  public static Timestamp DecreaseWeeks(Timestamp minusWeeks, int numberOfWeeks) {
    if (minusWeeks == null) return null;
    Calendar c1 = Calendar.getInstance();
    TimeZone tz = HourOfOffSet.getTimezone();
    // Fields are read from toString() by position, as in addOneMonthTimeStamp, and set into a
    // default-zone calendar. The week step therefore keeps the local clock time even when it
    // crosses a daylight-saving change.
    String addDate = minusWeeks.toString();
    int mon = Integer.parseInt(addDate.substring(5, 7));
    int year = Integer.parseInt(addDate.substring(0, 4));
    int day = Integer.parseInt(addDate.substring(8, 10));
    int hour = Integer.parseInt(addDate.substring(11, 13));
    int minutes = Integer.parseInt(addDate.substring(14, 16));
    int seconds = Integer.parseInt(addDate.substring(17, 19));
    c1.set(year, mon - 1, day, hour, minutes, seconds);
    // Example: 2003-10-27 00:00:00.0 with numberOfWeeks 1 gives 2003-10-20 00:00:00.0. A negative
    // count moves forward.
    c1.add(Calendar.WEEK_OF_YEAR, -numberOfWeeks);

    Timestamp t = new Timestamp(c1.getTime().getTime());
    // Clears the milliseconds left over from the clock reading in getInstance, as in
    // addOneMonthTimeStamp.
    t.setNanos(0);

    return t;
  }

  /**
   * Add one week of days.
   *
   * @param addWeeks the origin time.
   * @return Timestamp
   */
  public static Timestamp addWeek(Timestamp addWeeks) {
    if (addWeeks == null) return null;
    Calendar c1 = Calendar.getInstance();
    TimeZone tz = HourOfOffSet.getTimezone();

    // Same positional parse and default-zone calendar as DecreaseWeeks, but moving one week
    // forward with the local clock time kept.
    String addDate = addWeeks.toString();
    int mon = Integer.parseInt(addDate.substring(5, 7));
    int year = Integer.parseInt(addDate.substring(0, 4));
    int day = Integer.parseInt(addDate.substring(8, 10));
    int hour = Integer.parseInt(addDate.substring(11, 13));
    int minutes = Integer.parseInt(addDate.substring(14, 16));
    int seconds = Integer.parseInt(addDate.substring(17, 19));
    c1.set(year, mon - 1, day, hour, minutes, seconds);
    // Example: 2004-10-31 01:00:00.0 gives 2004-11-07 01:00:00.0.
    c1.add(Calendar.WEEK_OF_YEAR, 1);

    Timestamp t = new Timestamp(c1.getTime().getTime());
    // Drops the clock milliseconds that the set call left in c1.
    t.setNanos(0);

    return t;
  }

  /**
   * Add number of weeks.
   *
   * @param addWeeks the origin time.
   * @return Timestamp
   */
  public static Timestamp addWeeks(Timestamp addWeeks, int numOfWeeks) {
    // Repeats addWeek numOfWeeks times. Zero or fewer returns the input instance unchanged, and a
    // null input stays null because addWeek returns null for it.
    Timestamp t = addWeeks;
    for (int i = 0; i < numOfWeeks; i++)
      t = addWeek(t);
    return t;
  }

  /**
   * Add number of months.
   *
   * @return Timestamp
   */
  public static Timestamp addMonths(Timestamp addMonths, int numOfMonths) {
    // Steps one month at a time through addOneMonthTimeStamp, so month-end snapping can compound.
    // 2003-01-30 reaches 2003-02-28, which is February's last day, and the next step then jumps to
    // 2003-03-31.
    Timestamp t = addMonths;
    for (int i = 0; i < numOfMonths; i++)
      t = addOneMonthTimeStamp(t);
    // Only two or more steps can compound the snapping, so a single step, a null result or a
    // non-positive count skips this block.
    if (t != null && numOfMonths > 1) {
      // Only a last day of the original month follows month ends; other days keep their number.
      Calendar c0 = Calendar.getInstance();
      c0.setTime(addMonths);
      int day = c0.get(Calendar.DAY_OF_MONTH);
      // For 2003-01-30, day 30 is not January's maximum of 31, so the day is reset. For 2003-01-31
      // this test fails and 2003-03-31 is kept.
      if (day != c0.getActualMaximum(Calendar.DAY_OF_MONTH)) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(t);
        // min clamps the day to the target month's length. 2003-12-30 plus 2 months reaches
        // 2004-02-29, and min(30, 29) keeps it at 29.
        c1.set(Calendar.DAY_OF_MONTH, Math.min(day, c1.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // setTime keeps the time of t and its zero milliseconds, so only the day of month changes.
        t = new Timestamp(c1.getTime().getTime());
      }
    }
    return t;
  }

  /**
   * Add number of days, accounting for DST
   *
   * @param t            the origin time.
   * @param numberOfDays
   * @return Timestamp
   */
  public static Timestamp addDays(Timestamp t, int numberOfDays) {
    if (t == null) return null;
    Timestamp b = t;
    // Repeats addOneDay so that every step gets its daylight-saving correction. Zero or fewer days
    // returns the input instance.
    for (int i = 0; i < numberOfDays; i++) {
      b = addOneDay(b);
    }
    return b;
  }

  /**
   * Add one day, accounting for DST
   *
   * @return Timestamp
   */
  public static Timestamp addOneDay(Timestamp t) {
    if (t == null) return null;
    Timestamp b = t;

    // Uses the JVM default zone, while the local-day methods ask HourOfOffSet for theirs.
    // java.sql.Date is the imported Date here; it is a java.util.Date, which inDaylightTime takes.
    TimeZone tz = Calendar.getInstance().getTimeZone();
    // Compares the daylight flag now and 25 hours later. When daylight time ends inside that
    // window, one hour is added; when it starts, one hour is removed. The 24 hours added
    // afterwards then keep the local clock time, so on a day that falls back one hour, midnight
    // moves 25 elapsed hours to the next midnight. The correction is a fixed 3,600,000 ms.
    if (tz.inDaylightTime(new Date(b.getTime())) && !tz.inDaylightTime(new Date(b.getTime() + (25L * 60 * 60 * 1000)))) {
      b = new Timestamp(b.getTime() + (60 * 60 * 1000));
    } else if (!tz.inDaylightTime(new Date(b.getTime())) && tz.inDaylightTime(new Date(b.getTime() + (25L * 60 * 60 * 1000)))) {
      b = new Timestamp(b.getTime() - (60 * 60 * 1000));
    }
    // 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int.
    b = new Timestamp(b.getTime() + (24 * 60 * 60 * 1000));
    return b;
  }

  /**
   * Return a timestamp that represents the first day in the month.
   *
   * @param sysDateTimeStamp a timestamp.
   * @return Timestamp
   */
  public static Timestamp getFirstDayOfMonthTimestamp(Timestamp sysDateTimeStamp) {
    if (sysDateTimeStamp == null) return null;
    try {
      String sysDateStr = "";
      sysDateStr = sysDateTimeStamp.toString();

      // The first eight characters are yyyy-mm-, so the rebuilt string is the 1st at midnight.
      // 2004-10-31 01:00:00.0 gives 2004-10-01 00:00:00.0.
      sysDateStr = sysDateStr.substring(0, 8);

      String firstDay = "01";
      sysDateStr = new StringBuffer().append(sysDateStr).append(firstDay).append(" 00:00:00.0").toString();
      sysDateTimeStamp = Timestamp.valueOf(sysDateStr);
      return sysDateTimeStamp;
    } catch (Exception e) {
      // Failures become null, as in the other string-rebuilding methods.
      return null;
    }
  }

  /**
   * com.sydalia.shared.util.time.getLastDayOfMonthTimestamp
   *
   * @param lastDayOfMonth a timestamp.
   * @return Timestamp
   */
  public static Timestamp getLastDayOfMonthTimestamp(Timestamp lastDayOfMonth) {
    if (lastDayOfMonth == null) return null;

    try {
      String monNum = "";

      int monthNum = 0;
      int yearNum = 0;
      int dayOfMonth = 0;
      // A default-zone GregorianCalendar reads the year, the zero-based month and the month's
      // actual length, which follows leap years: any date in February 2004 gives day 29.
      Calendar calendar = new GregorianCalendar();
      calendar.setTime(lastDayOfMonth);

      monthNum = calendar.get(Calendar.MONTH) + 1;
      yearNum = calendar.get(Calendar.YEAR);
      dayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

      // Only the month needs padding. The day never does, since a month's last day is at least 28.
      if (monthNum < 10)
        monNum = new StringBuffer().append("0").append(monthNum).toString();
      else {
        monNum = new StringBuffer().append("").append(monthNum).toString();
        Integer monthIntNum = new Integer(monNum);
        monNum = monthIntNum.toString();
      }

      // The time is set to midnight, not to the end of the day: 2002-02-28 05:00:00.0 gives
      // 2002-02-28 00:00:00.0.
      lastDayOfMonth = Timestamp.valueOf(new StringBuffer().append(yearNum).append("-").append(monNum).append("-").append(dayOfMonth).append(" 00:00:00.0").toString());

      return lastDayOfMonth;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Set the last sec of a day.
   *
   * @param lastDate a timestamp.
   * @return Timestamp
   */
  public static Timestamp setLastSec(Timestamp lastDate) {
    if (lastDate == null) return null;
    try {
      String lastDateStr = "";
      lastDateStr = lastDate.toString();
      // The first ten characters are yyyy-mm-dd. Nanos are zero, so the result is the start of the
      // day's last second, not its last instant.
      lastDateStr = lastDateStr.substring(0, 10);
      lastDateStr = new StringBuffer().append(lastDateStr).append(" 23:59:59.0").toString();
      lastDate = Timestamp.valueOf(lastDateStr);
      return lastDate;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Set the first sec of a day.
   *
   * @param firstDate a timestamp.
   * @return Timestamp
   */
  public static Timestamp setFirstSec(Timestamp firstDate) {
    if (firstDate == null) return null;
    try {
      String firstDateStr = "";
      firstDateStr = firstDate.toString();

      // Keeps yyyy-mm-dd and sets midnight, which gives the same result as getStartOfDay.
      firstDateStr = firstDateStr.substring(0, 10);

      firstDateStr = new StringBuffer().append(firstDateStr).append(" 00:00:00.000").toString();
      firstDate = Timestamp.valueOf(firstDateStr);
      return firstDate;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * com.sydalia.shared.util.time.setMinutesTo
   *
   * @param t       a timestamp.
   * @param minutes the string minutes
   * @return Timestamp
   */
  public static Timestamp setMinutesTo(Timestamp t, String minutes) {
    if (t == null) return null;
    try {
      String firstDateStr = "";
      firstDateStr = t.toString();
      // Keeps yyyy-mm-dd hh:, which is 14 characters. minutes must therefore supply at least
      // mm:ss, such as 30:00, because valueOf needs the seconds; 10:15:42 with 30:00 gives
      // 10:30:00.0. Anything valueOf rejects returns null, including a null minutes, which
      // StringBuffer appends as the text null.
      firstDateStr = firstDateStr.substring(0, 14);

      firstDateStr = new StringBuffer().append(firstDateStr).append(minutes).toString();
      t = Timestamp.valueOf(firstDateStr);
      return t;
    } catch (Exception e) {
      return null;
    }
  }


  /**
   * com.sydalia.shared.util.time.getStartOfDay
   *
   * @param t a timestamp.
   * @return Timestamp
   */
  public static Timestamp getStartOfDay(Timestamp t) {
    if (t == null) return null;
    try {
      String firstDateStr = "";
      firstDateStr = t.toString();
      // Eleven characters keep the date and its separating space, so 00:00:00 can follow directly.
      firstDateStr = firstDateStr.substring(0, 11);
      firstDateStr = new StringBuffer().append(firstDateStr).append("00:00:00").toString();
      t = Timestamp.valueOf(firstDateStr);
      return t;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * com.sydalia.shared.util.time.addHours
   *
   * @param firstDate a timestamp.
   * @param numHours  number of hours.
   * @return Timestamp
   */
  public static Timestamp addHours(Timestamp firstDate, int numHours) {
    if (firstDate == null) return null;
    // The extra 1 ms is added deliberately to every result. numHours * 3,600,000 is computed in
    // long.
    Timestamp b = new Timestamp(firstDate.getTime() + 1 + (numHours * 1000L * 60 * 60));
    // Example: 2003-10-01 10:30:00.0 plus 3 prints as 2003-10-01 13:30:00.001. A negative numHours
    // moves back but still gains the millisecond.
    return b;
  }


  /**
   * com.sydalia.shared.util.time.addMinutes
   *
   * @param firstDate a timestamp.
   * @param numMinutes  number of Minutes.
   * @return Timestamp
   */
  public static Timestamp addMinutes(Timestamp firstDate, int numMinutes) {
    if (firstDate == null) return null;
    // The extra 1 ms is added as in addHours. The product is computed in long.
    Timestamp b = new Timestamp(firstDate.getTime() + 1 + (numMinutes * 1000L * 60));
    // Example: 10:30:00.0 plus 15 gives 10:45:00.001.
    return b;
  }

  /**
   * com.sydalia.shared.util.time.addSecs
   *
   * @param firstDate a timestamp.
   * @param numSecs    number of seconds.
   * @return Timestamp
   */
  public static Timestamp addSecs(Timestamp firstDate, int numSecs) {
    if (firstDate == null) return null;
    // Adds the same extra millisecond as addHours: 10:30:00.0 with -1 gives 10:29:59.001. Callers
    // that step back one second, getEndOfDayInLocalTime and lastEndTime, then clear or overwrite
    // that fraction.
    Timestamp b = new Timestamp(firstDate.getTime() + 1 + (numSecs * 1000L));
    return b;
  }

  /**
   * com.sydalia.shared.util.time.addHour
   *
   * @param firstDate a timestamp.
   * @return Timestamp
   */
  public static Timestamp addHour(Timestamp firstDate) {
    if (firstDate == null) return null;
    // Delegates to addHours, so the result also carries the extra millisecond.
    return addHours(firstDate, 1);
  }

  /**
   * com.sydalia.shared.util.time.minusHours
   *
   * @param firstDate a timestamp.
   * @param numHours  number of hours.
   * @return Timestamp
   */
  public static Timestamp minusHours(Timestamp firstDate, int numHours) {
    if (firstDate == null) return null;
    // No extra millisecond is added, unlike addHours. The product is computed in long.
    Timestamp b = new Timestamp(firstDate.getTime() - (numHours * 1000L * 60 * 60));
    // Example: 10:30:00.0 minus 3 gives 07:30:00.0.
    return b;
  }

  /**
   * Get the start of a day in local time. A day can start in the day before
   * and/or the day midnight was passed. Ex:
   * If a day starts at 1AM - 1AM on Jan 15, 2004, the start of the day would be 23:00 Jan 14, 2004
   * If a day starts at -1AM - 1AM on Jan 15, 2004, the start of the day would be 01:00:00 Jan 15, 2004
   *
   * @param day a timestamp in GMT
   * @return the beginning of the day in local time
   */
  public static Timestamp getStartOfDayInLocalTime(Timestamp day) {
    if (day == null) return null;
    try {

      String firstDateStr = "";
      firstDateStr = day.toString();

      // The offset for this instant is a float in hours. It is split into whole hours and leftover
      // minutes, both with the offset's sign because the casts truncate toward zero: 5.5 gives 5
      // and 30, and -5.5 gives -5 and -30.
      float hourDiff = HourOfOffSet.getOffset(new Date(day.getTime()));
      int hours = (int) hourDiff;
      int minutes = (int) ((hourDiff - (int) hourDiff) * 60.0);

      String startHour = "00";
      int startMinutes = 0;
      // For a positive offset, the local day begins on the evening before. With 5.5, startHour is
      // 19 and startMinutes is 1440 - 300 - 30 = 1110, which is 18:30. For zero or a negative
      // offset, the start falls that same morning: -5 gives 05 and 300 minutes.
      if (hourDiff > 0) {
        startHour = String.valueOf(24 - hours);
        startMinutes = 24 * 60 - (hours * 60) - minutes;
      } else {
        startHour = "0" + String.valueOf(0 - hours);
        startMinutes = (0 - hours) * 60 - minutes;
      }

      // Minutes since midnight of the input's clock time, read from toString().
      int minutesFromStartDay = Integer.valueOf(firstDateStr.substring(11, 13)).intValue() * 60 + Integer.valueOf(firstDateStr.substring(14, 16)).intValue();

      // A time before the start boundary belongs to the local day that began the day before, so
      // the date comes from 24 hours earlier. With offset 5.5, 10:30 (630 minutes) is before 1110
      // and takes the previous date, while 20:00 (1200) keeps its own.
      if (minutesFromStartDay < startMinutes) {
        firstDateStr = DecreaseOneDay(day).toString();
      }

      firstDateStr = firstDateStr.substring(0, 11);
      firstDateStr = new StringBuffer().append(firstDateStr).append(startHour).append(":00:00.000").toString();

      // startHour already holds the whole-hour part, and subtracting the leftover minutes
      // completes the boundary. Date plus 19:00 minus 30 minutes gives 18:30; for -5.5, 05:00
      // minus -30 minutes gives 05:30, matching startMinutes 330.
      day = DecreaseMinutes(Timestamp.valueOf(firstDateStr), minutes);
      day.setNanos(0);

      return day;
    } catch (Exception e) {
      // Any parse or valueOf failure returns null.
      return null;
    }
  }

  /**
   * Get the end of a day in local time. A day can end before/after midnight.
   * Ex:
   * If a day ends at -1AM - 1AM on Jan 15, 2004 GMT - the end of the day would be 00:59:59 on Jan 15
   * If a day end at 1AM - 1AM on Jan 15, 2004 GMT - the end of the day would be 23:59:59 on Jan 14
   *
   * @param day - a timestamp in GMT
   * @return the end of the day in local time
   */
  public static Timestamp getEndOfDayInLocalTime(Timestamp day) {
    if (day == null) return null;
    String lastDateStr = "";
    lastDateStr = day.toString();

    // The offset is split into hours and minutes as in getStartOfDayInLocalTime, and the daylight
    // check below uses the zone from HourOfOffSet.
    float hourDiff = HourOfOffSet.getOffset(new Date(day.getTime()));
    int hours = (int) hourDiff;
    int minutes = (int) ((hourDiff - (int) hourDiff) * 60.0);
    TimeZone tz = HourOfOffSet.getTimezone();

    //determine the end hour by the daylight saving time
    String endHour = "00";
    // When daylight time starts within the next 24 hours, hours goes up by one; when it ends,
    // hours goes down by one. Only hours changes; endMinutes below is still computed from the
    // unadjusted hourDiff.
    if (!tz.inDaylightTime(new Date(day.getTime())) && tz.inDaylightTime(new Date(day.getTime() + (24L * 60 * 60 * 1000)))) {
      hours = hours + 1;
    } else
    if (tz.inDaylightTime(new Date(day.getTime())) && !tz.inDaylightTime(new Date(day.getTime() + (24L * 60 * 60 * 1000)))) {
      hours = hours - 1;
    }

    int endMinutes = 0;
    // With hours above zero, endHour is (24 - hours) mod 24 and endMinutes is 1440 - 60 * whole
    // hourDiff - minutes; hourDiff 5 with no change gives 19 and 1140. Below zero, -3 gives 03 and
    // 180. At zero, endHour stays 00 and endMinutes stays 0.
    if (hours > 0) {
      endHour = String.valueOf((24 - hours) % 24);
      endMinutes = hours==0?-minutes:24 * 60 - ((int)hourDiff * 60) - minutes;
    } else
    if (hours < 0) {
      endHour = "0" + String.valueOf(-hours);
      endMinutes = -(int)hourDiff * 60 - minutes;
    } else
     endHour = "00";


    // Minutes since midnight of the input's clock time.
    int minutesFromStartDay = Integer.valueOf(lastDateStr.substring(11, 13)).intValue() * 60 + Integer.valueOf(lastDateStr.substring(14, 16)).intValue();

    // At or past the boundary, the end lies on the next date, taken from addOneDay. With 1140,
    // 20:00 (1200) moves to the next date and 10:30 (630) does not. With endMinutes 0 every time
    // qualifies, so the next date's 00:00 minus one second gives 23:59:59 on the input's date.
    if (minutesFromStartDay >= endMinutes) {
      lastDateStr = DateUtil.addOneDay(day).toString();
    }

    lastDateStr = lastDateStr.substring(0, 11);
    lastDateStr = new StringBuffer().append(lastDateStr).append(endHour).append(":00:00.000").toString();
    // Takes the boundary hour minus the leftover minutes, then one second back. setNanos(0) below
    // removes the extra millisecond that addSecs adds: 19:00:00.000 becomes 18:59:59.001 and then
    // 18:59:59.0.
    day = DateUtil.addSecs(DateUtil.DecreaseMinutes(Timestamp.valueOf(lastDateStr), minutes), -1);
    day.setNanos(0);
    return day;
  }

  /**
   * Returns the last second of the last day of the previous month.
   *
   * @param t - any date in an end of time period
   * @return a date that represents the last sec in a day
   */
  public static Timestamp lastEndTime(Timestamp t) {
    // A null t passes through all three calls as null.
    Timestamp ceil = DateUtil.getFirstDayOfMonthTimestamp(t);
    // Stepping back one second from the 1st at midnight lands on the previous month's last day, and
    // setEnd then moves it to 23:59:59.
    ceil = DateUtil.addSecs(ceil, -1);
    ceil = DateUtil.setEnd(ceil);
    // Example: 2004-10-31 01:00:00.0 gives 2004-10-01 00:00:00.0, then 2004-09-30 23:59:59.001,
    // then 2004-09-30 23:59:59.0.
    return ceil;
  }

  /**
   * Same as setLastSec: it keeps the date, sets 23:59:59.0 and returns null for null.
   */
  public static Timestamp setEnd(Timestamp date) {
    return setLastSec(date);
  }

  /**
   * Prints helper results for a list of fixed dates, then a daylight-saving run and an 800-day
   * run. The printed values depend on the JVM default zone and on HourOfOffSet, so it shows
   * behaviour rather than checking it.
   */
  public static void main(String[] args) throws Exception {
    Timestamp t = Timestamp.valueOf("2003-10-01 10:30:00.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));

    // Each round takes the local start of day and adds one day, so the printed t walks through
    // consecutive local day starts.
    t = addDays(getStartOfDayInLocalTime(t), 1);
    System.out.println("t:" + t);
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));

    t = addDays(getStartOfDayInLocalTime(t), 1);
    System.out.println("t:" + t);
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));

    t = addDays(getStartOfDayInLocalTime(t), 1);
    System.out.println("t:" + t);
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));

    t = addDays(t, 1);
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));

    System.out.println("minus 1 sec: " + addSecs(t, -1));
    System.out.println("minus 15 minutes: " + DecreaseMinutes(t, 15));
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");


    // Each block below repeats the same set of calls on another fixed date and prints it first.
    t = Timestamp.valueOf("2001-10-11 00:00:00.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");

    t = Timestamp.valueOf("2004-10-31 01:00:00.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");

    t = Timestamp.valueOf("2004-10-31 00:00:00.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");

    t = Timestamp.valueOf("2004-10-03 00:00:00.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");

    t = Timestamp.valueOf("2004-10-30 01:00:00.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");

    t = Timestamp.valueOf("2004-10-31 00:00:00.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");

    t = Timestamp.valueOf("2001-10-14 13:00:00.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");

    t = Timestamp.valueOf("2001-10-31 04:00:00.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");

    t = Timestamp.valueOf("2001-09-16 23:00:00.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");

    t = Timestamp.valueOf("2001-12-31 05:00:00.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");

    t = Timestamp.valueOf("2002-02-28 05:00:00.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");

    t = Timestamp.valueOf("2002-02-28 23:59:59.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");

    t = Timestamp.valueOf("2003-04-06 23:59:59.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");

    t = Timestamp.valueOf("2003-10-26 23:59:59.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");

    t = Timestamp.valueOf("2003-10-27 00:00:00.0");

    System.out.println("ORIGINAL DATE: " + t.toString());
    System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
    System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
    System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
    System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
    System.out.println("add one day: " + addDays(t, 1));
    System.out.println("add 3 hours: " + addHours(t, 3));
    System.out.println("add 2 months: " + addMonths(t, 2));
    System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
    System.out.println("minus 3 hours: " + minusHours(t, 3));
    System.out.println("add week: " + addWeek(t));
    System.out.println("add 2 weeks: " + addWeeks(t, 2));
    System.out.println("add 11 seconds: " + addSecs(t, 11));
    System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
    System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
    System.out.println("");


        // Both begin at epoch 0 and are overwritten in place by getDSTDates through setTime.
        Timestamp endCheckTime = new Timestamp(0);
        Timestamp startCheckTime = new Timestamp(0);
        getDSTDates(startCheckTime, endCheckTime);
        System.out.println(HourOfOffSet.getTimezone().getID() + " DAYLIGHT SAVING TEST");
        // endCheckTime, sampled while daylight time is about to end, feeds the move-from-DST run,
        // and startCheckTime feeds the move-to-DST run.
        testStartAndEndOfDay(endCheckTime, startCheckTime);
        Calendar cal = Calendar.getInstance();
    t = Timestamp.valueOf("2010-01-01 00:00:00.0");
    // Steps 800 days through addDays and prints the hour of day after each step. A change in that
    // hour would show a day step that did not keep the local clock time.
    for (int i=0; i<800 ; i++){
      t = addDays(t, 1);
      cal.setTime(t);
      System.out.println(t + " " + cal.get(Calendar.HOUR_OF_DAY));
    }
  }

  /**
   * Finds, starting at Jan 1 2005, the day before DST begins (startCheckTime)
   * and the last hour before DST ends (endCheckTime).
   */
  private static void getDSTDates(Timestamp startCheckTime, Timestamp endCheckTime) {
    TimeZone tz = HourOfOffSet.getTimezone();
    // Months are zero-based, so (2005, 0, 1) is January 1, 2005, at midnight.
    GregorianCalendar gc = new GregorianCalendar(2005, 0, 1);
    gc.setTimeZone(tz);
    // Results are written into the caller's Timestamp objects through setTime, so the caller sees
    // them after the call.
    startCheckTime.setTime(gc.getTime().getTime());
    // Walks forward one day at a time while startCheckTime is outside daylight time. The first
    // time the point 24 hours ahead is inside, startCheckTime holds the last sample before the
    // switch.
    while (!tz.inDaylightTime(new Date(startCheckTime.getTime()))) {
      if (tz.inDaylightTime(new Date(startCheckTime.getTime() + (24L * 60 * 60 * 1000)))) {
        gc.add(Calendar.HOUR, 24);
        endCheckTime.setTime(gc.getTime().getTime());
        // A second walk then advances endCheckTime one day at a time while it is inside daylight
        // time. It stops at the first sample whose next 24 hours leave daylight time, and steps gc
        // back one hour to get the final endCheckTime.
        while (tz.inDaylightTime(new Date(endCheckTime.getTime()))) {
          if (!tz.inDaylightTime(new Date(endCheckTime.getTime() + (24L * 60 * 60 * 1000)))) {
            gc.add(Calendar.HOUR, -1);
            endCheckTime.setTime(gc.getTime().getTime());
            return;
          }
          gc.add(Calendar.HOUR, 24);
          endCheckTime.setTime(gc.getTime().getTime());
        }
        return;
      }
      gc.add(Calendar.HOUR, 24);
      startCheckTime.setTime(gc.getTime().getTime());
    }
  }

  /**
   * Prints the local start and end of day for t and for each of the next three days. The start of
   * day is recomputed after every addOneDay, so each step begins from a local boundary.
   */
  private static void testStartandEndOfDay(Timestamp t) {

    System.out.println("ORIGINAL DATE: " + t.toString());
    t = getStartOfDayInLocalTime(t);
    System.out.println("start of day local: " + t);
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));

    t = addOneDay(t);
    System.out.println("adding day " + t.toString());
    t = getStartOfDayInLocalTime(t);
    System.out.println("start of day local: " + t);
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));

    t = addOneDay(t);
    System.out.println("adding day " + t.toString());

    t = getStartOfDayInLocalTime(t);
    System.out.println("start of day local: " + t);
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));

    t = addOneDay(t);
    System.out.println("adding day " + t.toString());
    t = getStartOfDayInLocalTime(t);
    System.out.println("start of day local: " + t);
    System.out.println("end of day local: " + getEndOfDayInLocalTime(t));

  }


  /**
   * Runs testStartandEndOfDay once for each argument, labelled as the move out of daylight time
   * and the move into it.
   */
  private static void testStartAndEndOfDay(Timestamp fromDST, Timestamp toDST) {
    System.out.println("Testing move from DST:");
    testStartandEndOfDay(fromDST);
    System.out.println("Testing move to DST:");
    testStartandEndOfDay(toDST);
  }

}
