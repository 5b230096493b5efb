package com.sydalia.javaperf.util.date;

import java.util.Date;

public class DateUtils {
  public static final long SECONDS_PER_MINUTE = 60;
  public static final long SECONDS_PER_HOUR = 60 * 60;
  public static final long SECONDS_PER_DAY = 60 * 60 * 24;
  public static final long SECONDS_PER_WEEK = 60 * 60 * 24 * 7;

  /**
   * Convert the duration between start and end time to human-readable format in weeks, days, hours, minutes, and seconds.
   * For example, "1 second", "5 seconds", "5 weeks 6 hours 15 minutes 27 seconds", etc.
   *
   * @param startTime start of the interval
   * @param endTime end of the interval
   * @return the readable duration
   */
  public static String getDuration(Date startTime, Date endTime) {
    long start = startTime.getTime();
    long end = endTime.getTime();
    // A negative delta, with end before start, gives a negative duration.
    long delta = end - start;

    // Integer division drops milliseconds toward zero; for example 1999 ms gives "1 second".
    return getDuration(delta / 1000);
  }

  /**
   * Convert a duration in seconds to human-readable format in weeks, days, hours, minutes, and seconds.
   * For example, "1 second", "5 seconds", "5 weeks 6 hours 15 minutes 27 seconds", etc.
   *
   * @param seconds the duration in seconds
   * @return the readable duration
   */
  public static String getDuration(long seconds) {
    String result = "";
    // Zero is the only value with text for an empty result; a negative input matches no unit and
    // returns "".
    if (seconds == 0) {
      return "0 seconds";
    }

    // Units are peeled off largest first. For example 3,000,000 s gives 4 weeks, 6 days, 17 hours
    // and 20 minutes, with 0 seconds, which is left out.
    long weeks = seconds / SECONDS_PER_WEEK;
    seconds -= weeks * SECONDS_PER_WEEK;
    long days = seconds / SECONDS_PER_DAY;
    seconds -= days * SECONDS_PER_DAY;
    long hours = seconds / SECONDS_PER_HOUR;
    seconds -= hours * SECONDS_PER_HOUR;
    long minutes = seconds / SECONDS_PER_MINUTE;
    seconds -= minutes * SECONDS_PER_MINUTE;

    if (weeks > 0) {
      result += "" + weeks + " week";
      result += (weeks == 1) ? " " : "s ";
    }

    if (days > 0) {
      result += "" + days + " day";
      result += (days == 1) ? " " : "s ";
    }

    if (hours > 0) {
      result += "" + hours + " hour";
      result += (hours == 1) ? " " : "s ";
    }

    if (minutes > 0) {
      result += "" + minutes + " minute";
      result += (minutes == 1) ? " " : "s ";
    }

    if (seconds > 0) {
      result += "" + seconds + " second";
      // Each unit leaves a trailing space for the next one, and the trim below removes the last.
      result += (seconds == 1) ? "" : "s ";
    }

    return result.trim();
  }
}
