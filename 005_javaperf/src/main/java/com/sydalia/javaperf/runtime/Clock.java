/*
 * Keeps a shared millisecond counter, Clock.time, which a daemon thread refreshes about once per
 * tick; the thread starts when the singleton is built during class initialization. On each pass
 * the thread stores the time elapsed since it started and passes the old and new values to the
 * current Monitor, if one is set. A configuration property names the Monitor class, and a listener
 * added in the static block reloads it whenever the configuration changes, with monitorLock
 * serializing those swaps.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.SystemConfiguration;

public class Clock extends Thread
{
  /**
   * Milliseconds since the clock thread took its basis; the int cast keeps only the low 32 bits,
   * so past 2^31 ms (about 24.8 days) the value wraps negative.
   */
  public static int time;

  /**
   * Hooks with empty defaults: start runs when the monitor is installed, timeChanged runs on the
   * clock thread after every update, and stop runs when it is replaced.
   */
  public abstract static class Monitor
  {
    protected Monitor()
    {
    }

    public void start()
    {
    }

    public void timeChanged(int oldTime, int newTime)
    {
    }

    public void stop()
    {
    }
  }

  static Monitor getMonitor()
  {
    return monitor;
  }

  /**
   * The old monitor is stopped before the new one starts. If stop or start throws, the exception
   * propagates and the finally blocks leave no monitor installed; only after a clean start does
   * the last assignment install the new one.
   */
  static void setMonitor(Monitor monitor)
  {
    synchronized (monitorLock)
    {
      try
      {
        if (Clock.monitor != null)
          Clock.monitor.stop();
      }
      finally
      {
        Clock.monitor = null;
      }
      try
      {
        Clock.monitor = monitor;
        if (Clock.monitor != null)
          Clock.monitor.start();
      }
      finally
      {
        Clock.monitor = null;
      }
      Clock.monitor = monitor;
    }
  }

  public static Clock getInstance()
  {
    return instance;
  }

  private final ClockThread thread = new ClockThread();

  private Clock()
  {
    thread.start();
  }

  ClockThread getClockThread()
  {
    return thread;
  }

  public static long getMillisecondsPerTick()
  {
    return 1;
  }

  /**
   * The int is widened to long before multiplying, so the product cannot overflow int.
   */
  public static long getMilliseconds(int ticks)
  {
    return (ticks * getMillisecondsPerTick());
  }

  /**
   * An absent property removes the monitor. The same class as the current monitor is kept as is,
   * so its state survives; otherwise a new instance is made through the no-arg constructor. Load
   * or instantiation errors are logged and leave the current monitor in place.
   */
  private static void configurationChanged(SystemConfiguration systemConfiguration)
  {
    try
    {
      synchronized (monitorLock)
      {
        String monitorClassName = systemConfiguration.getProperty("indepth.j2ee.runtime.clock.monitor.class");
        if (monitorClassName != null)
        {
          try
          {
            Class monitorClass = Class.forName(monitorClassName.trim());
            Monitor current = getMonitor();
            if (current != null && monitorClass.equals(current.getClass()))
              return;
            setMonitor((Monitor)monitorClass.newInstance());
          }
          catch (Throwable unexpected)
          {
            trace.log(TraceLevel.ERROR, "unexpected", unexpected, monitorClassName);
          }
        }
        else
          setMonitor(null);
      }
    }
    catch (Throwable unexpected)
    {
      trace.log(TraceLevel.ERROR, "unexpected", unexpected);
    }
  }

  private static long currentTimeMillis()
  {
    return System.currentTimeMillis();
  }

  /**
   * Reads the field once into a local so that a concurrent swap cannot null it between the check
   * and the call.
   */
  private static void timeChanged(int old, int time)
  {
    Monitor monitor = getMonitor();
    if (monitor != null)
      monitor.timeChanged(old, time);
  }

  private static void ignored(ClockThread thread, Throwable throwable)
  {
  }

  /**
   * Fills clockClass on first use through loadClass.
   */
  private final static Trace trace = Trace.getInstance(Clock.clockClass != null ? Clock.clockClass : (Clock.clockClass = loadClass("com.sydalia.javaperf.runtime.Clock")));

  private static Monitor monitor;
  private final static Object monitorLock = new Object(){};
  /**
   * Built after monitor and monitorLock are initialized, and its constructor starts the clock
   * thread straight away.
   */
  private static Clock instance = new Clock();

  static
  {
    SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();
    systemConfiguration.addConfigurationListener(new ConfigurationListener()
    {
      public void configurationChanged(Configuration configuration)
      {
        Clock.configurationChanged(SystemConfiguration.getInstance());
      }
    });
    // Applies the current configuration once at load, because the listener only fires on later
    // changes.
    configurationChanged(systemConfiguration);
  }

  class ClockThread extends Thread
  {
    private ClockThread()
    {
      setName("Precise-Survey-Clock");
      setDaemon(true);
      setPriority(Thread.MAX_PRIORITY);
    }

    private long basisTimeMillis;

    /**
     * Every Throwable, including an interrupted sleep, is swallowed, so the loop never exits.
     */
    public void run()
    {
      try
      {
        basisTimeMillis = currentTimeMillis();
      }
      catch (Throwable throwable)
      {
        ignored(this, throwable);
      }
      while (true)
      {
        try
        {
          // Elapsed time since the basis, not wall-clock time; the basis is taken once, before the
          // loop.
          int ntime = (int)(currentTimeMillis() - basisTimeMillis);
          int otime = time;
          time = ntime;
          timeChanged(otime, ntime);
          sleep(getMillisecondsPerTick());
        }
        catch (Throwable throwable)
        {
          ignored(this, throwable);
        }
      }
    }
  }

  static Class clockClass;

  /**
   * Turns a ClassNotFoundException into a NoClassDefFoundError that keeps the original as its
   * cause.
   */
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
