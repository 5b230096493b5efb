/*
 * A clock monitor that counts the gaps between successive clock readings in a histogram and logs
 * it periodically. It runs when Clock's configured monitor class names it: start registers it as a
 * configuration listener and reads the report interval at once, and stop unregisters it.
 * timeChanged runs on the clock thread, and the counts build up for the monitor's whole life.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.SystemConfiguration;

public class HistogramClockMonitor extends Clock.Monitor implements ConfigurationListener
{
  public void start()
  {
    SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();
    systemConfiguration.addConfigurationListener(this);
    configurationChanged(systemConfiguration);
  }
  
  /**
   * A missing setting gives 0, which turns reporting off.
   */
  public void configurationChanged(Configuration configuration)
  {
    SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();
    reportInterval = systemConfiguration.getInteger("indepth.j2ee.runtime.clock.monitor.reportInterval", 0);
  }
  
  public void timeChanged(int old, int time)
  {
    // Gaps of 0 to 19 ms get a bucket each, gaps from 20 ms share 5 ms buckets, and the top bucket
    // is capped at 30; a gap of 37 goes to 20 + 17/5 = 23, a gap of 80 would go to 32 and is
    // capped at 30, and a negative gap, as when the counter wraps, goes to bucket 0.
    int difference = time - old;
    int bucket = difference;
    if (difference < 0)
      bucket = 0;
    else if (difference >= 20) 
    {
      bucket = 20 + (difference - 20) / 5;
      if (bucket > 30)
        bucket = 30;
    }
    buckets[bucket]++;
    // Reports once at least reportInterval ms have passed since the last report (last starts at
    // 0); the counts are not reset, so each report is cumulative.
    if (reportInterval > 0 && time - last >= reportInterval)
    {
      for (int i = 0; i < buckets.length; i++)
      {
        // The lower gap bound of each bucket, the inverse of the mapping above; bucket 23 maps to
        // 35 ms.
        int threshold = (i < 20 ? i : 20 + (i - 20) * 5);
        trace.log(TraceLevel.INFO, "clock_diagnostics", new Object[] { "bucket", new Integer(i), "threshold", new Integer(threshold), "bucket_count", new Integer(buckets[i])});
      }
      last = time;
    }    
  }
  
  public void stop()
  {
    SystemConfiguration.getInstance().removeConfigurationListener(this);
  }
  
  /**
   * 31 slots, matching the cap of 30 on the bucket index.
   */
  private int[] buckets = new int[31];
  private int last;
  
  private int reportInterval = 0;
  
  private final static Trace trace = Trace.getInstance(HistogramClockMonitor.histogramClockMonitorClass != null ? HistogramClockMonitor.histogramClockMonitorClass : (HistogramClockMonitor.histogramClockMonitorClass = loadClass("com.sydalia.javaperf.runtime.HistogramClockMonitor")));
  
  static Class histogramClockMonitorClass;
  
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe)
    {
      NoClassDefFoundError ncdfe = new NoClassDefFoundError();
      ncdfe.initCause(cnfe);
      throw ncdfe;
    }
  }
}
