/*
 * Prints a millisecond epoch time as a GMT timestamp, yyyy-MM-dd HH:mm:ss plus four millisecond
 * digits, by plain arithmetic: the time of day comes from division and modulo, the year from whole
 * four-year cycles, and the month and day from walking the months table.
 */
package com.sydalia.javaperf.trace.plugin;

import java.io.PrintWriter;

/**
 * Fast GMT date formatting using a table of month lengths.
 */
public abstract class DateFormatter
{

  protected DateFormatter()
  {
    super();
  }

  //Month lengths over a four year cycle starting in 1970.
  private static final int[] months =
  {
    31,
    28,
    31,
    30,
    31,
    30,
    31,
    31,
    30,
    31,
    30,
    31,

    31,
    28,
    31,
    30,
    31,
    30,
    31,
    31,
    30,
    31,
    30,
    31,

    31,
    29,
    31,
    30,
    31,
    30,
    31,
    31,
    30,
    31,
    30,
    31,

    31,
    28,
    31,
    30,
    31,
    30,
    31,
    31,
    30,
    31,
    30,
    31,
  };

  public static void format(long time, PrintWriter out)
  {
    int millis,
      seconds,
      minutes,
      hours,
      days,
      years;

    //Format time for log file.
    //
    millis	  = (int)(time  % 1000);
    seconds		= (int)((time / 1000) % 60);
    minutes		= (int)((time / (60 * 1000)) % 60);
    hours		  = (int)((time / (60 * 60 * 1000)) % 24);
    days      = (int)((time / (24 * 60 * 60 * 1000)));
    years     =
    (int)
    (
      ((days * 1000L
      /            1460964L) * 4)
      + 1970
    );
    days      = (int)(days * 1000L % 1460964L);
    // Example: time 0 gives days 0, year 1970 and cycle day 1, printed as 1970-01-01 00:00:00.0000
    // GMT.
    days      = (days / 1000) + 1;

    //Find the month within the four year cycle.
    int period;
    int divisor = 0;

    for(period = 0; period < 4 * 12; period++)
    {
      divisor     +=
      months[period];

      if (days   <= divisor)
      {
        // Cycle day 60 passes the 59-day total of periods 0 and 1, so it becomes day 1 of period
        // 2, printed as month 03.
        days           =
        days - (divisor - months[period]);
        break;
      }
    }
    out.print(justify("0000", years + (period / 12)));
    out.print( "-");
    out.print(justify("00",  (period % 12) + 1));
    out.print( "-");
    out.print(justify("00",  days));
    out.print( " ");

    out.print(justify("00",  hours));
    out.print( ":");
    out.print(justify("00",  minutes));
    out.print( ":");
    out.print(justify("00",  seconds));
    out.print( ".");
    out.print(justify("0000",  millis));
    out.print( " GMT");
  }

  private static String justify(String padding, int v)
  {
    String s;
    // Keeps the last padding-length characters, so justify("00", 7) gives "07" and justify("00",
    // 123) gives "23".
    return
      (s = padding + v).substring(
      s.length() - padding.length()
    );
  }

}
