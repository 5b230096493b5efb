/*
 * Shifts and truncates java.sql.Timestamp values: adds or removes months, years, weeks, days,
 * hours, minutes or seconds, and snaps to the start or end of a day, week or month. Most helpers
 * cut fields from fixed positions of Timestamp.toString's yyyy-mm-dd hh:mm:ss.f text. They either
 * rebuild a string for Timestamp.valueOf or feed the fields to a default-zone Calendar. The rest
 * use raw millisecond arithmetic. Each helper returns null for a null timestamp, and several also
 * turn any exception into null. Multi-step helpers such as addDays, addWeeks, addMonths and
 * minusMonthsTimeStamp loop over a one-step helper. The local-day bounds combine an offset and
 * zone from HourOfOffSet with DecreaseOneDay, addOneDay, DecreaseMinutes and addSecs, and main
 * prints sample results.
 */
package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.pw.HourOfOffSet;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Holds only static methods and no fields, so callers share no state between calls.
 */
public class DateUtil
{

    /**
     * Private so the class is never instantiated; every member is used through the class name.
     */
    private DateUtil()
    {
    }

    /**
     * addOneMonth
     *
     * @param addDate
     * @return String
     */
    public static String addOneMonth(String addDate)
    {
        if (addDate == null)
        {
            return null;
        }
        // Timestamp.valueOf throws IllegalArgumentException for text not in yyyy-[m]m-[d]d
        // hh:mm:ss[.f] form, and nothing here catches it. The returned text ends in .0 because
        // addOneMonthTimeStamp zeroes the nanos.
        return addOneMonthTimeStamp(Timestamp.valueOf(addDate)).toString();
    }

    /**
     * addOneMonthTimeStamp
     *
     * @param addDateTimeStamp
     * @return Timestamp
     */
    public static Timestamp addOneMonthTimeStamp(Timestamp addDateTimeStamp)
    {
        if (addDateTimeStamp == null)
        {
            return null;
        }

        // toString renders the instant in the default time zone, the same zone
        // Calendar.getInstance uses, so the wall-clock fields round-trip unchanged.
        String addDate = addDateTimeStamp.toString();


        int mon = Integer.parseInt(addDate.substring(5, 7));
        int year = Integer.parseInt(addDate.substring(0, 4));
        int day = Integer.parseInt(addDate.substring(8, 10));
        int hour = Integer.parseInt(addDate.substring(11, 13));
        int minutes = Integer.parseInt(addDate.substring(14, 16));
        int seconds = Integer.parseInt(addDate.substring(17, 19));
        boolean maxDay = false;
        // Calendar.getInstance starts at the current instant, and set() leaves MILLISECOND
        // untouched, so the current milliseconds ride along until setNanos(0) clears them.
        Calendar c1 = Calendar.getInstance();
        c1.set(year, mon - 1, day, hour, minutes, seconds);
        // Last-day rule: 2002-02-28 is February's last day, so maxDay is set and the result
        // becomes 2002-03-31 rather than 2002-03-28.
        if (c1.getActualMaximum(Calendar.DAY_OF_MONTH) == day)
        {
            maxDay = true;
        }
        // Calendar.add clamps an overflowing day to the new month's end. 2003-01-30 becomes
        // 2003-02-28 and stays there, because 30 was not January's last day.
        c1.add(Calendar.MONTH, 1);
        if (maxDay)
        {
            c1.set(Calendar.DAY_OF_MONTH, c1.getActualMaximum(Calendar.DAY_OF_MONTH));
        }

        Timestamp t = new Timestamp(c1.getTime().getTime());

        // Drops the whole fraction: the carried-over milliseconds and any nanos of the input.
        t.setNanos(0);
        return t;
    }

    /**
     * addYearsTimeStamp
     *
     * @param addDateTimeStamp
     * @param numYear
     * @return Timestamp
     */
    public static Timestamp addYearsTimeStamp(Timestamp addDateTimeStamp, int numYear)
    {
        if (addDateTimeStamp == null)
        {
            return null;
        }
        try
        {
            String maxYearDate = "";
            String maxMonDate = "";
            int maxIntMon = 0;
            int maxIntYear = 0;
            String addDate = "";
            addDate = addDateTimeStamp.toString();
            // Only the year and month survive, and the day and time become the 1st at midnight.
            // Example: 2002-02-28 05:00:00.0 with numYear 2 gives 2004-02-01 00:00:00.0. A
            // negative numYear goes back.
            maxYearDate = addDate.substring(0, 4);
            maxMonDate = addDate.substring(5, 7);
            maxIntMon = Integer.parseInt(maxMonDate);
            maxIntYear = Integer.parseInt(maxYearDate);
            maxIntYear = maxIntYear + numYear;
            // Two-digit month padding: month 3 writes -03-, and month 11 writes -11-.
            if (maxIntMon < 10)
            {
                addDate = new StringBuffer().append(maxIntYear).append("-0").append(maxIntMon).append("-01").toString();
            }
            else
            {
                addDate = new StringBuffer().append(maxIntYear).append("-").append(maxIntMon).append("-01").toString();
            }
            addDate = new StringBuffer().append(addDate).append(" 00:00:00.0").toString();
            Timestamp addDateTS = Timestamp.valueOf(addDate);
            return addDateTS;
        }
        catch (Exception e)
        {
            // Any parse or format failure, including one thrown by Timestamp.valueOf, yields null
            // instead of an exception.
            return null;
        }
    }

    /**
     * minusOneMonth
     *
     * @param minusDate
     * @return String
     */
    private static String minusOneMonth(String minusDate)
    {
        if (minusDate == null)
        {
            return null;
        }
        try
        {

            // Only the month and year are read; the day and time of the input are discarded.
            int minusIntMonDate = Integer.parseInt(minusDate.substring(5, 7));
            int minusIntYearDate = Integer.parseInt(minusDate.substring(0, 4));
            // January wraps to December of the previous year, so 2004-01-15 gives 2003-12-01
            // 00:00:00.0. Otherwise the month just drops by one, so 2004-10-31 gives 2004-09-01.
            if (minusIntMonDate == 1)
            {
                minusIntMonDate = 12;
                minusIntYearDate--;
            }
            else
            {
                minusIntMonDate--;
            }
            String minus;
            if (minusIntMonDate < 10)
            {
                minus = new StringBuffer().append(minusIntYearDate).append("-0").append(minusIntMonDate).append("-01").toString();
            }
            else
            {
                minus = new StringBuffer().append(minusIntYearDate).append("-").append(minusIntMonDate).append("-01").toString();
            }
            // Returns text in Timestamp.valueOf form. Any exception above, such as substring on a
            // string shorter than seven characters, is caught below and yields null.
            return new StringBuffer().append(minus).append(" 00:00:00.0").toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * minusOneMonthTimeStamp
     *
     * @param minusDateTimeStamp
     * @return Timestamp
     */
    private static Timestamp minusOneMonthTimeStamp(Timestamp minusDateTimeStamp)
    {
        if (minusDateTimeStamp == null)
        {
            return null;
        }
        // Round-trips through the string form. A null from minusOneMonth is returned as null
        // rather than passed to Timestamp.valueOf.
        String newTime = minusOneMonth(minusDateTimeStamp.toString());
        if (null == newTime)
        {
            return null;
        }
        Timestamp b = Timestamp.valueOf(newTime);
        return b;
    }

    /**
     * minusMonthsTimeStamp
     *
     * @param minusDateTimeStamp
     * @param numMonths
     * @return Timestamp
     */
    public static Timestamp minusMonthsTimeStamp(Timestamp minusDateTimeStamp, int numMonths)
    {
        if (minusDateTimeStamp == null)
        {
            return null;
        }
        Timestamp minusDate = minusDateTimeStamp;
        // Steps back one month per pass, so after the first pass the value is the 1st at midnight.
        // Example: 2004-03-15 10:00 with 2 gives 2004-02-01, then 2004-01-01 00:00:00.0. A count
        // of zero or less returns the input unchanged.
        for (int counter = 0; counter < numMonths; counter++)
        {
            minusDate = minusOneMonthTimeStamp(minusDate);
        }
        return minusDate;
    }

    /**
     * Returns Monday 00:00:00.0 of the week of the input, weeks starting on Monday.
     *
     * @param t
     * @return Timestamp
     */
    public static Timestamp getFirstDayOfWeekTimestamp(Timestamp t)
    {
        if (t == null)
        {
            return null;
        }
        // GregorianCalendar uses the default zone, which matches the zone of the input's toString
        // fields.
        Calendar c = new GregorianCalendar();
        // The first day of week must be set before DAY_OF_WEEK so that the field resolves within a
        // Monday-based week. A Sunday therefore maps back six days: 2004-10-31 gives 2004-10-25.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.getTimeZone();
        c.setTime(t);
        int firstDay = Calendar.MONDAY;
        c.set(Calendar.DAY_OF_WEEK, firstDay);

        // getTimestampFormat reads the calendar fields, which makes the calendar resolve the
        // DAY_OF_WEEK change. The time part is replaced by midnight.
        t = Timestamp.valueOf(getTimestampFormat(c, "00:00:00.0"));
        return t;
    }

    /**
     * getTimestampFormat
     *
     * @param calendar
     * @param time
     * @return String
     */
    private static String getTimestampFormat(Calendar calendar, String time)
    {
        // Pads by prefixing 0 and keeping the last two characters: month 3 gives 03, and month 11
        // gives 011, which becomes 11. Calendar months are 0-based, hence the +1.
        String calendarMonth = new StringBuffer().append("0").append(calendar.get(Calendar.MONTH) + 1).toString();
        calendarMonth = calendarMonth.substring(calendarMonth.length() - 2);
        String calendarDate = new StringBuffer().append("0").append(calendar.get(Calendar.DAY_OF_MONTH)).toString();
        calendarDate = calendarDate.substring(calendarDate.length() - 2);
        // The year is appended unpadded and time is appended verbatim, so callers must pass a
        // valid hh:mm:ss[.f] string for Timestamp.valueOf.
        String dateFormat = new StringBuffer().append(calendar.get(Calendar.YEAR)).append("-").append(calendarMonth).append("-").append(calendarDate).append(" ").append(time).toString();
        return dateFormat;
    }

    /**
     * Returns the end (23:59:59.0) of the week of the input, weeks starting on Monday.
     *
     * @param t
     * @return Timestamp
     */
    public static Timestamp getEndOfWeekTimestamp(Timestamp t)
    {
        if (t == null)
        {
            return null;
        }
        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(t);
        // lenient day-of-week 8 resolves to the Sunday closing a Monday-based week
        int endDay = 8;
        t = addWeek(t);
        // Example: Wednesday 2004-10-27 10:00 resolves to Sunday 2004-10-31. A Sunday input stays
        // on that same Sunday.
        c.set(Calendar.DAY_OF_WEEK, endDay);
        // The formatted result is 23:59:59.0, so the last 999 ms of that Sunday fall after it.
        t = Timestamp.valueOf(getTimestampFormat(c, "23:59:59.0"));
        return t;
    }

    /**
     * Decreaseing the time with one day.
     *
     * @param minusOneDay
     * @return Timestamp
     */
    public static Timestamp DecreaseOneDay(Timestamp minusOneDay)
    {
        if (minusOneDay == null)
        {
            return null;
        }
        // Subtracts exactly 24 hours of real time, so across a daylight saving change the
        // wall-clock hour moves by one. addOneDay adjusts for that; this method does not.
        Timestamp b = new Timestamp(minusOneDay.getTime() - 86400000L);
        return b;
    }

    /**
     * Decreaseing the time with numOfDays days.
     *
     * @param minusDays
     * @param numOfDays
     * @return Timestamp
     */
    public static Timestamp DecreaseDays(Timestamp minusDays, int numOfDays)
    {
        if (minusDays == null)
        {
            return null;
        }

        Timestamp b = minusDays;
        // Each pass removes 86,400,000 ms, so three days remove 259,200,000 ms. A count of zero or
        // less returns the same object.
        for (int i = 0; i < numOfDays; i++)
        {
            b = new Timestamp(b.getTime() - 86400000L);
        }
        return b;
    }

    /**
     * Decreaseing the time with minutes.
     *
     * @param t
     * @param numOfMinutes
     * @return Timestamp
     */
    public static Timestamp DecreaseMinutes(Timestamp t, int numOfMinutes)
    {
        if (t == null)
        {
            return null;
        }

        Timestamp b = t;
        // 60000 * numMinutes is long arithmetic. A negative count moves the time forward.
        b = new Timestamp(b.getTime() - 60000L * numOfMinutes);
        return b;

    }

    /**
     * Decreaseing the time with numberOfWeeks weeks.
     *
     * @param minusWeeks
     * @param numberOfWeeks
     * @return Timestamp
     */
    public static Timestamp DecreaseWeeks(Timestamp minusWeeks, int numberOfWeeks)
    {
        if (minusWeeks == null)
        {
            return null;
        }
        Calendar c1 = Calendar.getInstance();
        HourOfOffSet.getTimezone();

        String addDate = minusWeeks.toString();

        // Same fixed-position parsing as addOneMonthTimeStamp, relying on the yyyy-mm-dd hh:mm:ss
        // layout of toString.
        int mon = Integer.parseInt(addDate.substring(5, 7));
        int year = Integer.parseInt(addDate.substring(0, 4));
        int day = Integer.parseInt(addDate.substring(8, 10));
        int hour = Integer.parseInt(addDate.substring(11, 13));

        int minutes = Integer.parseInt(addDate.substring(14, 16));
        int seconds = Integer.parseInt(addDate.substring(17, 19));
        c1.set(year, mon - 1, day, hour, minutes, seconds);
        // Calendar.add on WEEK_OF_YEAR moves by whole 7-day spans in wall-clock terms, keeping
        // hour, minute and second across a daylight saving change. 2004-10-31 01:00 minus 1 gives
        // 2004-10-24 01:00:00.0, and a negative count moves forward.
        c1.add(Calendar.WEEK_OF_YEAR, -numberOfWeeks);
        Timestamp t = new Timestamp(c1.getTime().getTime());
        // Clears the current milliseconds carried in by Calendar.getInstance, since set() leaves
        // MILLISECOND alone.
        t.setNanos(0);
        return t;
    }

    /**
     * Add one week
     *
     * @param addWeeks
     * @return Timestamp
     */
    public static Timestamp addWeek(Timestamp addWeeks)
    {
        if (addWeeks == null)
        {
            return null;
        }
        Calendar c1 = Calendar.getInstance();
        HourOfOffSet.getTimezone();

        String addDate = addWeeks.toString();

        int mon = Integer.parseInt(addDate.substring(5, 7));
        int year = Integer.parseInt(addDate.substring(0, 4));
        int day = Integer.parseInt(addDate.substring(8, 10));
        int hour = Integer.parseInt(addDate.substring(11, 13));

        int minutes = Integer.parseInt(addDate.substring(14, 16));
        int seconds = Integer.parseInt(addDate.substring(17, 19));
        c1.set(year, mon - 1, day, hour, minutes, seconds);
        // Same parsing and wall-clock arithmetic as DecreaseWeeks, one week forward. addWeeks and
        // getEndOfWeekTimestamp call this.
        c1.add(Calendar.WEEK_OF_YEAR, 1);
        Timestamp t = new Timestamp(c1.getTime().getTime());
        t.setNanos(0);
        return t;
    }

    /**
     * Add numOfWeeks weeks
     *
     * @param addWeeks
     * @param numOfWeeks
     * @return Timestamp
     */
    public static Timestamp addWeeks(Timestamp addWeeks, int numOfWeeks)
    {
        // No null check of its own. A null input is returned as is for a count of zero or less,
        // and otherwise goes through addWeek, which returns null. Any positive count zeroes the
        // fraction; zero returns the input untouched.
        Timestamp t = addWeeks;
        for (int i = 0; i < numOfWeeks; i++)
        {
            t = addWeek(t);
        }
        return t;
    }

    /**
     * Add months
     *
     * @param addMonths
     * @param numOfMonths
     * @return Timestamp
     */
    public static Timestamp addMonths(Timestamp addMonths, int numOfMonths)
    {
        // Applied one month at a time, so the last-day rule is used at each step. Example: Jan 31
        // + 2 gives Feb 28, then Mar 31. Other days keep their number: Jan 30 + 2 gives Mar 30.
        Timestamp t = addMonths;
        for (int i = 0; i < numOfMonths; i++)
        {
            t = addOneMonthTimeStamp(t);
        }
        // Corrects multi-month adds when the start day was not its month's last. A clamped
        // intermediate month can land on a last day and trigger the last-day rule. Jan 30 + 2 goes
        // to Feb 28, a last day, then Mar 31, and this block sets it back to min(30, 31) = Mar 30.
        // A start on a month's last day keeps the per-step result.
        if (t != null && numOfMonths > 1)
        {
            Calendar c0 = Calendar.getInstance();
            c0.setTime(addMonths);
            int day = c0.get(Calendar.DAY_OF_MONTH);
            if (day != c0.getActualMaximum(Calendar.DAY_OF_MONTH))
            {
                Calendar c1 = Calendar.getInstance();
                c1.setTime(t);
                // Math.min keeps the day legal for the target month. Mar 30 + 11 reaches February,
                // where the day becomes 28 or 29.
                c1.set(Calendar.DAY_OF_MONTH, Math.min(day, c1.getActualMaximum(Calendar.DAY_OF_MONTH)));
                t = new Timestamp(c1.getTime().getTime());
            }
        }
        return t;
    }

    /**
     * Increaseing the time with numberOfDays days.
     *
     * @param t
     * @param numberOfDays
     * @return Timestamp
     */
    public static Timestamp addDays(Timestamp t, int numberOfDays)
    {
        if (t == null)
        {
            return null;
        }
        Timestamp b = t;

        // Each pass is a calendar-day step with daylight saving compensation. A count of zero or
        // less returns the input.
        for (int i = 0; i < numberOfDays; i++)
        {
            b = addOneDay(b);
        }

        return b;
    }

    /**
     * Increaseing the timestamp with one day.
     * Compensates for a daylight saving change so the result keeps the same hour.
     *
     * @param t
     * @return Timestamp
     */
    public static Timestamp addOneDay(Timestamp t)
    {
        if (t == null)
        {
            return null;
        }
        int dst = 0;
        Timestamp b = t;
        // Uses the JVM default zone, the same zone Timestamp.toString uses for the date comparison
        // below.
        TimeZone tz = Calendar.getInstance().getTimeZone();

        // Probes the zone state now and 90,000,000 ms (25 hours) later. Leaving daylight saving
        // within that span adds an hour (25 h of real time), and entering it removes one (23 h),
        // so the wall-clock hour is normally kept.
        if (tz.inDaylightTime(new Date(b.getTime())) && !tz.inDaylightTime(new Date(b.getTime() + 90000000)))
        {
            dst = 3600000;
        }
        else
        {
            if (!tz.inDaylightTime(new Date(b.getTime())) && tz.inDaylightTime(new Date(b.getTime() + 90000000)))
            {
                dst = -3600000;
            }
        }
        // 86,400,000 + dst is at most 90,000,000 and fits in int before it is added to the long
        // time.
        b = new Timestamp(b.getTime() + 86400000 + dst);
        // Forces a date change: while the first ten characters (yyyy-mm-dd) still equal the
        // input's date, another hour is added. Comparing with t rather than b keeps the target
        // date fixed.
        while (b.toString().substring(0, 10).equals(t.toString().substring(0, 10)))
        {
            b = new Timestamp(b.getTime() + 3600000);
        }
        return b;
    }

    /**
     * getFirstDayOfMonthTimestamp
     *
     * @param sysDateTimeStamp
     * @return Timestamp
     */
    public static Timestamp getFirstDayOfMonthTimestamp(Timestamp sysDateTimeStamp)
    {
        if (sysDateTimeStamp == null)
        {
            return null;
        }
        try
        {
            String sysDateStr = "";
            sysDateStr = sysDateTimeStamp.toString();
            // Keeps the yyyy-mm- prefix (8 characters) and appends 01 at midnight, so 2004-10-31
            // 01:00:00.0 gives 2004-10-01 00:00:00.0. Any failure is caught and yields null.
            sysDateStr = sysDateStr.substring(0, 8);
            String firstDay = "01";
            sysDateStr = new StringBuffer().append(sysDateStr).append(firstDay).append(" 00:00:00.0").toString();
            Timestamp sysDate = Timestamp.valueOf(sysDateStr);
            return sysDate;

        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * getLastDayOfMonthTimestamp
     *
     * @param lastDayOfMonth
     * @return Timestamp
     */
    public static Timestamp getLastDayOfMonthTimestamp(Timestamp lastDayOfMonth)
    {
        if (lastDayOfMonth == null)
        {
            return null;
        }
        try
        {

            String monNum = "";
            int monthNum = 0;
            int yearNum = 0;
            int dayOfMonth = 0;
            // The default zone is used, so the month read here matches the input's toString.
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(lastDayOfMonth);

            monthNum = calendar.get(Calendar.MONTH) + 1;
            yearNum = calendar.get(Calendar.YEAR);
            // getActualMaximum follows the real month length, including leap years, so 2004-02-10
            // gives 2004-02-29 00:00:00.0. The time is midnight of that day, not its end;
            // setLastSec gives 23:59:59.0.
            dayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Pads single-digit months, so 2 becomes 02. The day needs no padding because month
            // lengths run from 28 to 31.
            if (monthNum < 10)
            {
                monNum = new StringBuffer().append("0").append(monthNum).toString();
            }
            else
            {
                monNum = new StringBuffer().append("").append(monthNum).toString();

                Integer monthIntNum = new Integer(monNum);
                monNum = monthIntNum.toString();
            }
            Timestamp lastDay = Timestamp.valueOf(new StringBuffer().append(yearNum).append("-").append(monNum).append("-").append(dayOfMonth).append(" 00:00:00.0").toString());
            return lastDay;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Sets the time of the given timestamp to 23:59:59.0
     *
     * @param lastDate
     * @return Timestamp
     */
    public static Timestamp setLastSec(Timestamp lastDate)
    {
        if (lastDate == null)
        {
            return null;
        }
        try
        {
            String lastDateStr = "";
            lastDateStr = lastDate.toString();
            // Keeps the yyyy-mm-dd date and drops the input time. The result is the last whole
            // second, so the final 999 ms of the day fall after it.
            lastDateStr = lastDateStr.substring(0, 10);
            lastDateStr = new StringBuffer().append(lastDateStr).append(" 23:59:59.0").toString();
            Timestamp last = Timestamp.valueOf(lastDateStr);
            return last;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Sets the time of the given timestamp to 00:00:00.000
     *
     * @param firstDate
     * @return Timestamp
     */
    public static Timestamp setFirstSec(Timestamp firstDate)
    {
        if (firstDate == null)
        {
            return null;
        }
        try
        {
            String firstDateStr = "";
            firstDateStr = firstDate.toString();
            firstDateStr = firstDateStr.substring(0, 10);
            // Example: 2004-10-31 13:45:00.0 gives 2004-10-31 00:00:00.0, with zero nanos.
            firstDateStr = new StringBuffer().append(firstDateStr).append(" 00:00:00.000").toString();
            Timestamp first = Timestamp.valueOf(firstDateStr);
            return first;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Keeps the date and hour of the given timestamp and replaces the rest with the minutes parameter
     * (e.g. "30:00.0").
     *
     * @param t
     * @param minutes
     * @return Timestamp
     */
    public static Timestamp setMinutesTo(Timestamp t, String minutes)
    {
        if (t == null)
        {
            return null;
        }
        try
        {
            String firstDateStr = "";
            firstDateStr = t.toString();
            // The first 14 characters are yyyy-mm-dd hh:, so the minutes text supplies mm:ss[.f].
            // Example: 2004-10-30 01:45:12.0 with 30:00.0 gives 2004-10-30 01:30:00.0. A null
            // minutes appends the text null, so Timestamp.valueOf fails and the catch returns
            // null.
            firstDateStr = firstDateStr.substring(0, 14);
            firstDateStr = new StringBuffer().append(firstDateStr).append(minutes).toString();
            Timestamp time = Timestamp.valueOf(firstDateStr);
            return time;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Sets the time of the given timestamp to 00:00:00.0
     *
     * @param t
     * @return Timestamp
     */
    public static Timestamp getStartOfDay(Timestamp t)
    {
        if (t == null)
        {
            return null;
        }
        String firstDateStr = t.toString();
        // Eleven characters keep the space after the date. Unlike its siblings this method has no
        // catch, so a parse failure would surface as an IllegalArgumentException.
        firstDateStr = firstDateStr.substring(0, 11);
        firstDateStr = new StringBuffer().append(firstDateStr).append("00:00:00").toString();
        Timestamp time = Timestamp.valueOf(firstDateStr);
        return time;
    }

    /**
     * Increaseing the timestamp with numHours houres.
     *
     * @param firstDate
     * @param numHours
     * @return Timestamp
     */
    public static Timestamp addHours(Timestamp firstDate, int numHours)
    {
        if (firstDate == null)
        {
            return null;
        }
        // The extra 1 ms is always added to the result. numHours * 3600000 is computed as long.
        Timestamp b = new Timestamp(firstDate.getTime() + 1 + numHours * 1000L * 60 * 60);
        return b;
    }

    /**
     * Increaseing the timestamp with numHours hours.
     * Adds an extra hour when the period leaves daylight saving time.
     *
     * @param firstDate
     * @param numHours
     * @return Timestamp
     */
    public static Timestamp addHoursWithDayLight(Timestamp firstDate, int numHours)
    {
        if (firstDate == null)
        {
            return null;
        }
        int dst = 0;
        Timestamp b = firstDate;
        TimeZone tz = Calendar.getInstance().getTimeZone();

        // Probes the zone at the start and numHours + 1 hours later. Only a move out of daylight
        // saving in that window sets dst, adding 3,600,000 ms. Example: numHours 3 across that
        // change adds 4 hours of real time.
        if (tz.inDaylightTime(new Date(b.getTime())) && !tz.inDaylightTime(new Date(b.getTime() + 3600000L * (numHours + 1))))
        {
            dst = 3600000;
        }
        else
        {
            if (!tz.inDaylightTime(new Date(b.getTime())) && tz.inDaylightTime(new Date(b.getTime() + 3600000L * (numHours + 1))))
            {
            }
        }
        // No extra millisecond is added here, unlike addHours.
        b = new Timestamp(b.getTime() + 3600000L * numHours + dst);

        return b;
    }

    /**
     * Increaseing the timestamp with numMinutes minutes.
     *
     * @param firstDate
     * @param numMinutes
     * @return Timestamp
     */
    public static Timestamp addMinutes(Timestamp firstDate, int numMinutes)
    {
        if (firstDate == null)
        {
            return null;
        }
        // Also adds 1 ms. numMinutes * 60000 is computed as long.
        Timestamp b = new Timestamp(firstDate.getTime() + 1 + numMinutes * 1000L * 60);
        return b;
    }

    /**
     * Increaseing the timestamp with numMinutes minutes.
     * Adds an extra hour when the period leaves daylight saving time.
     *
     * @param firstDate
     * @param numMinutes
     * @return Timestamp
     */
    public static Timestamp addMinutesWithDayLight(Timestamp firstDate, int numMinutes)
    {
        if (firstDate == null)
        {
            return null;
        }
        int dst = 0;
        Timestamp b = firstDate;
        TimeZone tz = Calendar.getInstance().getTimeZone();

        // Same rule as addHoursWithDayLight, measured in minutes. 60000 * (numMinutes + 1) is long
        // arithmetic.
        if (tz.inDaylightTime(new Date(b.getTime())) && !tz.inDaylightTime(new Date(b.getTime() + 60000L * (numMinutes + 1))))
        {
            // The extra amount is a full hour whatever numMinutes is, so 30 minutes across the
            // change becomes 5,400,000 ms.
            dst = 3600000;
        }
        else
        {
            if (!tz.inDaylightTime(new Date(b.getTime())) && tz.inDaylightTime(new Date(b.getTime() + 60000L * (numMinutes + 1))))
            {
            }
        }
        // As in addHoursWithDayLight, no extra millisecond is added.
        b = new Timestamp(b.getTime() + 60000L * numMinutes + dst);

        return b;
    }

    /**
     * Increaseing the timestamp with numSecs seconds.
     *
     * @param firstDate
     * @param numSecs
     * @return Timestamp
     */
    public static Timestamp addSecs(Timestamp firstDate, int numSecs)
    {
        if (firstDate == null)
        {
            return null;
        }
        // Adds 1 ms. numSecs * 1000 is computed as long.
        Timestamp b = new Timestamp(firstDate.getTime() + 1 + numSecs * 1000L);
        return b;
    }

    /**
     * addHour
     * Add one hour
     *
     * @param firstDate
     * @return Timestamp
     */
    public static Timestamp addHour(Timestamp firstDate)
    {
        if (firstDate == null)
        {
            return null;
        }
        // Goes through addHours, so the result is one hour plus 1 ms: 10:00:00.0 gives
        // 11:00:00.001.
        return DateUtil.addHours(firstDate, 1);
    }

    /**
     * Decreaseing the timestamp with numHours hours.
     *
     * @param firstDate
     * @param numHours
     * @return Timestamp
     */
    public static Timestamp minusHours(Timestamp firstDate, int numHours)
    {
        if (firstDate == null)
        {
            return null;
        }
        // Unlike addHours, no extra 1 ms is applied here. The product is computed as long.
        Timestamp b = new Timestamp(firstDate.getTime() - numHours * 1000L * 60 * 60);
        return b;
    }

    /**
     * Sets the time of the given timestamp to 00:00:00.0 in the user's timezone
     *
     * @param day
     * @return Timestamp
     */
    public static Timestamp getStartOfDayInLocalTime(Timestamp day)
    {
        if (day == null)
        {
            return null;
        }
        try
        {
            String firstDateStr = "";
            firstDateStr = day.toString();


            float hourDiff = HourOfOffSet.getOffset(new Date(day.getTime()));
            // hourDiff is split into whole hours and leftover minutes, both truncated toward zero
            // and sharing hourDiff's sign. 5.5 gives 5 and 30, and -3.5 gives -3 and -30.
            int hours = (int) hourDiff;
            int minutes = (int) (60.0 * (hourDiff - (int) hourDiff));
            String startHour = "00";
            int startMinutes = 0;
            // startMinutes is the minute of the day from which the start falls on the input's own
            // date. A positive 2.0 gives startHour 22 and 1320, and 5.5 gives 19 and 1110.
            // Otherwise -5.0 gives 05 and 300, and 0 gives 00 and 0.
            if (hourDiff > 0)
            {
                startHour = String.valueOf(24 - hours);
                startMinutes = 60 * (24 - hours) - minutes;
            }
            else
            {
                startHour = new StringBuffer().append("0").append(String.valueOf(0 - hours)).toString();
                startMinutes = -hours * 60 - minutes;
            }

            // Minutes past midnight of the input, read from the hh and mm fields of toString:
            // 10:30 gives 630.
            int minutesFromStartDay = Integer.valueOf(firstDateStr.substring(11, 13)).intValue() * 60 + Integer.valueOf(firstDateStr.substring(14, 16)).intValue();

            // Before the threshold, the start belongs to the previous date. With 2.0, 2003-10-01
            // 10:30 (630 < 1320) uses 2003-09-30. With -5.0 it stays on 2003-10-01 (630 >= 300).
            if (minutesFromStartDay < startMinutes)
            {
                firstDateStr = DecreaseOneDay(day).toString();
            }
            firstDateStr = firstDateStr.substring(0, 11);
            firstDateStr = new StringBuffer().append(firstDateStr).append(startHour).append(":00:00.000").toString();
            // Subtracting minutes applies the fraction: for 5.5, 19:00 minus 30 gives 18:30, and
            // for -3.5, 03:00 minus -30 gives 03:30. With 2.0 and 2003-10-01 10:30 the result is
            // 2003-09-30 22:00:00.0.
            Timestamp date = DecreaseMinutes(Timestamp.valueOf(firstDateStr), minutes);
            date.setNanos(0);
            return date;
        }
        catch (Exception e)
        {
            // Any failure while parsing or building the string returns null.
            return null;
        }
    }


    /**
     * Sets the time of the given timestamp to 23:59:59 in the user's timezone
     *
     * @param day
     * @return Timestamp
     */
    public static Timestamp getEndOfDayInLocalTime(Timestamp day)
    {
        if (day == null)
        {
            return null;
        }
        String lastDateStr = "";
        lastDateStr = day.toString();
        // Same offset split as getStartOfDayInLocalTime, taken at the input instant. This method
        // has no catch, so parse failures propagate.
        float hourDiff = HourOfOffSet.getOffset(new Date(day.getTime()));


        int hours = (int) hourDiff;


        int minutes = (int) (60.0 * (hourDiff - (int) hourDiff));
        TimeZone tz = HourOfOffSet.getTimezone();
        String endHour = "00";
        // When the next 24 hours enter daylight saving, hours goes up by one; when they leave it,
        // hours goes down by one. The adjusted hours picks the branch and endHour, while
        // endMinutes below still uses (int) hourDiff.
        if (!tz.inDaylightTime(new Date(day.getTime())) && tz.inDaylightTime(new Date(day.getTime() + 86400000L)))
        {
            hours++;
        }
        else if (tz.inDaylightTime(new Date(day.getTime())) && !tz.inDaylightTime(new Date(day.getTime() + 86400000L)))
        {
            hours--;
        }


        int endMinutes = 0;

        // 2.0 without a change gives endHour 22 and endMinutes 1320, and -5.0 gives 05 and 300. An
        // adjusted hours of 0 keeps 00 and endMinutes 0, so every input moves to the next date.
        if (hours > 0)
        {
            endHour = String.valueOf((24 - hours) % 24);
            if (hours == 0)
            {
                endMinutes = -minutes;
            }
            else
            {
                endMinutes = (24 - (int) hourDiff) * 60 - minutes;
            }
        }
        else if (hours < 0)
        {
            endHour = new StringBuffer().append("0").append(String.valueOf(-hours)).toString();
            endMinutes = -(int) hourDiff * 60 - minutes;
        }
        else
        {
            endHour = "00";
        }

        int minutesFromStartDay = Integer.valueOf(lastDateStr.substring(11, 13)).intValue() * 60 + Integer.valueOf(lastDateStr.substring(14, 16)).intValue();

        // At or after the threshold the end lies on the following date, reached with addOneDay so
        // the date still steps across a daylight saving change. With 2.0, 10:30 (630) stays on its
        // date and 23:00 (1380) moves on.
        if (minutesFromStartDay >= endMinutes)
        {
            lastDateStr = addOneDay(day).toString();
        }

        lastDateStr = lastDateStr.substring(0, 11);
        lastDateStr = new StringBuffer().append(lastDateStr).append(endHour).append(":00:00.000").toString();
        // Subtracts the minute fraction, then addSecs(-1) takes away 999 ms because it adds 1 ms
        // back, so 22:00:00.000 becomes 21:59:59.001. setNanos(0) then truncates to 21:59:59.0.
        // For 2003-10-01 10:30 with 2.0, this pairs with the start to span 2003-09-30 22:00:00.0
        // to 2003-10-01 21:59:59.0.
        Timestamp date = addSecs(DecreaseMinutes(Timestamp.valueOf(lastDateStr), minutes), -1);
        date.setNanos(0);
        return date;
    }


    /**
     * Returns 23:59:59.0 on the last day of the month before the input's month. 2004-10-31
     * 01:00:00.0 gives 2004-10-01 00:00, then 2004-09-30 23:59, then 2004-09-30 23:59:59.0. A null
     * input stays null through each step.
     */
    public static Timestamp lastEndTime(Timestamp t)
    {

        Timestamp ceil = DateUtil.getFirstDayOfMonthTimestamp(t);

        // Subtracting one minute from midnight of the 1st lands on the previous date, whatever
        // daylight saving change that date contains. setLastSec then keeps that date.
        ceil = DateUtil.DecreaseMinutes(ceil, 1);
        ceil = DateUtil.setEnd(ceil);
        return ceil;

    }

    /**
     * Alias of setLastSec, used by lastEndTime, with the same null and failure behaviour.
     */
    public static Timestamp setEnd(Timestamp date)
    {
        return DateUtil.setLastSec(date);
    }


    /**
     * Prints each helper's result for a series of fixed timestamps, then a daylight saving run.
     * All output depends on the JVM default zone and on HourOfOffSet.
     */
    public static void main(String args[]) throws Exception
    {

        Timestamp t;
        t = Timestamp.valueOf("2003-10-01 10:30:00.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        // Chains a day step from the local start of day, so the next blocks start from derived
        // values rather than fixed ones.
        t = addDays(DateUtil.getStartOfDayInLocalTime(t), 1);
        System.out.println("t:" + t);
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        t = addDays(DateUtil.getStartOfDayInLocalTime(t), 1);
        System.out.println("t:" + t);
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        t = addDays(DateUtil.getStartOfDayInLocalTime(t), 1);
        System.out.println("t:" + t);
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        t = addDays(t, 1);
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("minus 1 sec: " + DateUtil.addSecs(t, -1));
        System.out.println("minus 15 minutes: " + DateUtil.DecreaseMinutes(t, 15));
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");
        t = Timestamp.valueOf("2001-10-11 00:00:00.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");
        t = Timestamp.valueOf("2004-10-31 01:00:00.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");
        t = Timestamp.valueOf("2004-10-31 00:00:00.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");
        t = Timestamp.valueOf("2004-10-3 00:00:00.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");
        t = Timestamp.valueOf("2004-10-30 01:00:00.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");
        t = Timestamp.valueOf("2004-10-31 00:00:00.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");
        t = Timestamp.valueOf("2001-10-14 13:00:00.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");
        t = Timestamp.valueOf("2001-10-31 04:00:00.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");
        t = Timestamp.valueOf("2001-09-16 23:00:00.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");
        t = Timestamp.valueOf("2001-12-31 05:00:00.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");
        t = Timestamp.valueOf("2002-02-28 05:00:00.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");
        t = Timestamp.valueOf("2002-02-28 23:59:59.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");
        t = Timestamp.valueOf("2003-04-06 23:59:59.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");
        t = Timestamp.valueOf("2003-10-26 23:59:59.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");
        t = Timestamp.valueOf("2003-10-27 00:00:00.0");
        System.out.println("ORIGINAL DATE: " + t.toString());
        System.out.println("first day of the week: " + DateUtil.getFirstDayOfWeekTimestamp(t));
        System.out.println("last day of the week: " + DateUtil.getEndOfWeekTimestamp(t));
        System.out.println("first day of the month: " + DateUtil.getFirstDayOfMonthTimestamp(t));
        System.out.println("end of day local: " + DateUtil.getEndOfDayInLocalTime(t));
        System.out.println("start of day local: " + DateUtil.getStartOfDayInLocalTime(t));
        System.out.println("add one day: " + DateUtil.addDays(t, 1));
        System.out.println("add 3 hours: " + DateUtil.addHours(t, 3));
        System.out.println("add 2 months: " + DateUtil.addMonths(t, 2));
        System.out.println("last day of month: " + DateUtil.getLastDayOfMonthTimestamp(t));
        System.out.println("minus 3 hours: " + DateUtil.minusHours(t, 3));
        System.out.println("add week: " + DateUtil.addWeek(t));
        System.out.println("add 2 weeks: " + DateUtil.addWeeks(t, 2));
        System.out.println("add 11 seconds: " + DateUtil.addSecs(t, 11));
        System.out.println("add 2 years: " + DateUtil.addYearsTimeStamp(t, 2));
        System.out.println("minus one month: " + DateUtil.minusOneMonthTimeStamp(t));
        System.out.println("");


        // Testing daylight saving:
        Timestamp endCheckTime = new Timestamp(0);
        Timestamp startCheckTime = new Timestamp(0);
        // Both timestamps are filled in place through setTime; new Timestamp(0) is only their
        // starting value.
        getDSTDates(startCheckTime, endCheckTime);
        System.out.println(HourOfOffSet.getTimezone().getID() + " DAYLIGHT SAVING TEST");
        // endCheckTime is passed as the move from daylight saving, and startCheckTime as the move
        // into it.
        testStartAndEndOfDay(endCheckTime, startCheckTime);


    }

    /**
     * Writes its results into the two arguments, scanning in 24-hour steps from 2005-01-01
     * midnight in the default zone. startCheckTime ends at the last step outside daylight saving
     * whose next step is inside. endCheckTime ends one hour before the last step still inside.
     */
    private static void getDSTDates(Timestamp startCheckTime, Timestamp endCheckTime)
    {
        // Finds the DST start and end in 2005 for this timezone
        TimeZone tz = HourOfOffSet.getTimezone();
        GregorianCalendar gc = new GregorianCalendar(2005, 0, 1);
        gc.setTimeZone(tz);
        startCheckTime.setTime(gc.getTime().getTime());
        while (!tz.inDaylightTime(new Date(startCheckTime.getTime())))
        {
            // One day ahead is inside daylight saving, so the search switches to finding its end,
            // starting one step later.
            if (tz.inDaylightTime(new Date(startCheckTime.getTime() + 86400000L)))
            {
                gc.add(Calendar.HOUR, 24);
                endCheckTime.setTime(gc.getTime().getTime());
                while (tz.inDaylightTime(new Date(endCheckTime.getTime())))
                {
                    if (!tz.inDaylightTime(new Date(endCheckTime.getTime() + 86400000L)))
                    {
                        // Steps back one hour from the last in-DST probe before recording the end,
                        // then returns.
                        gc.add(Calendar.HOUR, -1);
                        endCheckTime.setTime(gc.getTime().getTime());
                        return;
                    }
                    gc.add(Calendar.HOUR, 24);
                    endCheckTime.setTime(gc.getTime().getTime());
                }
                return;
            }
            // Adding HOUR moves by exact milliseconds, so each step is 24 real hours while the
            // scan stays outside daylight saving.
            gc.add(Calendar.HOUR, 24);
            startCheckTime.setTime(gc.getTime().getTime());
        }
    }

    /**
     * Prints the local start and end of day for t and three following days. Each day is reached by
     * addOneDay from the previous start and re-anchored with getStartOfDayInLocalTime.
     */
    private static void testStartandEndOfDay(Timestamp t)
    {
        Timestamp time = t;
        System.out.println("ORIGINAL DATE: " + time.toString());
        time = getStartOfDayInLocalTime(time);
        System.out.println("start of day local: " + time);
        System.out.println("end of day local: " + getEndOfDayInLocalTime(time));
        time = addOneDay(time);
        System.out.println("adding day " + time.toString());
        time = getStartOfDayInLocalTime(time);
        System.out.println("start of day local: " + time);
        System.out.println("end of day local: " + getEndOfDayInLocalTime(time));
        time = addOneDay(time);
        System.out.println("adding day " + t.toString());
        time = getStartOfDayInLocalTime(time);
        System.out.println("start of day local: " + time);
        System.out.println("end of day local: " + getEndOfDayInLocalTime(time));
        time = addOneDay(time);
        System.out.println("adding day " + time.toString());
        time = getStartOfDayInLocalTime(time);
        System.out.println("start of day local: " + time);
        System.out.println("end of day local: " + getEndOfDayInLocalTime(time));
    }

    /**
     * Runs the day printout once for each supplied instant, labelled as the moves from and to
     * daylight saving.
     */
    private static void testStartAndEndOfDay(Timestamp fromDST, Timestamp toDST)
    {
        System.out.println("Testing move from DST:");
        testStartandEndOfDay(fromDST);
        System.out.println("Testing move to DST:");
        testStartandEndOfDay(toDST);
    }
}
