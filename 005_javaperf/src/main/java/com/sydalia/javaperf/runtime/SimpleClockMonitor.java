package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.SystemConfiguration;

/**
 * A simple Clock.Monitor that logs "max" and "count" information for clock
 * drift that is greater than a configurable threshold.
 * 
 */
public class SimpleClockMonitor extends Clock.Monitor
    implements ConfigurationListener
{

  /**
   * Constructs a new monitor.
   */
  public SimpleClockMonitor()
  {
  }

  // Implementation of interface Clock.Monitor.
  public void start()
  {
    SystemConfiguration configuration = SystemConfiguration.getInstance();
 
    configuration.addConfigurationListener(this);
    // This applies the current settings right away instead of waiting for the first change
    // notification.
    configurationChanged(configuration);
  }

  public void configurationChanged(Configuration configuration)
  {
    // The values come from the system configuration instance, not from the argument passed in.
    SystemConfiguration config = SystemConfiguration.getInstance();
    
    reportInterval = config.getInteger("indepth.j2ee.runtime.clock.monitor.reportInterval", 0);
    threshold = config.getInteger("indepth.j2ee.runtime.clock.monitor.threshold", 0);

    // Each configuration change restarts the over-threshold count. max and last are kept.
    count = 0;
  }

  // Implementation of interface Clock.Monitor.
  public void timeChanged(int old, int time)
  {
    // The diff is an int, so a negative jump never raises max or the count.
    int diff = time - old;

    // max starts at 1, so only jumps of 2 or more are logged here, and they are logged whether or
    // not a threshold is set.
    if (diff > max) {
      max = diff;
      trace.log(TraceLevel.INFO, "clock_diagnostics", new Object[] {"max",
          new Integer(max), "count", new Integer(count), "threshold",
          new Integer(threshold) });
    }

    // A threshold of 0 turns off counting, and a reportInterval of 0 turns off periodic reports.
    if (threshold > 0 && diff > threshold) {
      count++;
      if (reportInterval > 0 && (time - last) >= reportInterval) {
        trace.log(TraceLevel.INFO, "clock_diagnostics", new Object[] {"max",
            new Integer(max), "count", new Integer(count), "threshold",
            new Integer(threshold) });
        last = time;
      }
    }
  }

  // Implementation of interface Clock.Monitor.
  public void stop()
  {
    SystemConfiguration.getInstance().removeConfigurationListener(this);
  }

  /**
   * The maximum time difference seen.
   */
  private int max = 1;

  /**
   * The number of times the time was changed by an amount greater than the
   * configured threshold.
   */
  private int count;

  /**
   * The time at which a time jump was last reported.
   */
  private int last;

  /**
   * The configured interval between trace reports.
   */
  private int reportInterval = 0;

  /**
   * The configured threshold for reporting time jumps.
   */
  private int threshold = 0;

  /**
   * The Trace for this class.
   */
  private static final Trace trace = 
      Trace.getInstance(SimpleClockMonitor.class);
}
