package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceListener;
import com.sydalia.javaperf.trace.TraceManager;
import com.sydalia.javaperf.trace.TraceStream;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.trace.TraceWriter;
import com.sydalia.javaperf.trace.plugin.xml.SubsystemConfig;
import com.sydalia.javaperf.util.Configuration;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base implementation of a trace node.
 */
public abstract class AbstractTrace
extends Trace
{

  /**
   * Constructs an instance of this class with a specified parent trace, parent
   * manager, and subsystem name.
   *
   * @param traceManager
   *          The trace manager that owns this trace node.
   * @param parent
   *          The immediate ancestor in the trace node hierarchy.
   * @param subsystem
   *          The dot-delimited subsystem name (e.g., 'samples').
   */
  public AbstractTrace(
    TraceManager traceManager,
    AbstractTrace parent,
    String subsystem
  )
  {
    super();
    this.traceManager = traceManager;
    this.parent = parent;
    this.subsystem = subsystem;
  }

  /**
   * Return the immediate ancestor in the trace node hierarchy.
   *
   * @return The immediate ancestor in the trace node hierarchy.
   */
  public AbstractTrace getParent()
  {
    return parent;
  }

  /*****************************************************************************
   * START trace-node configuration properties.                               *
   *****************************************************************************/

  /**
   * Property accessor.
   *
   * @return trace level.
   */
  public TraceLevel getTraceLevel()
  {
    return level;
  }

  /**
   * Property accessor.
   *
   * @return subsystem name.
   */
  public String getSubsystem()
  {
    return subsystem;
  }

  /**
   * Sets this trace node's <code>Configuration</code> object.
   *
   * @param configuration The new configuration object.
   */
  public void setConfiguration(Configuration configuration)
  {
    configurationChanged(configuration);
  }

  /**
   * Invoked when configuration changes.
   *
   * @param configuration The new configuration object's conmmon interface.
   */
  public void configurationChanged(Configuration configuration)
  {
    TraceConfiguration traceConfiguration = null;

    if (configuration instanceof TraceConfiguration)
    {
      traceConfiguration = (TraceConfiguration)configuration;
    }
    configurationChanged(traceConfiguration);
  }

  /**
   * Invoked when configuration changes.
   *
   * @param configuration The new trace configuration object.
   */
  protected void configurationChanged(TraceConfiguration configuration)
  {
    SubsystemConfig subsystemConfig = null;

    if (configuration != null)
    {
      subsystemConfig = configuration.getSubsystemConfig(subsystem);
    }
    configurationChanged(configuration, subsystemConfig);
  }

  /**
   * Invoked when configuration changes.
   *
   * @param traceConfiguration
   *          The new trace configuration object.
   *
   * @param subsystemConfig
   *          The new subsystem configuration object.
   */
  protected abstract void configurationChanged(
    TraceConfiguration traceConfiguration,
    SubsystemConfig subsystemConfig
  );

  /**
   * Test whether the given trace level will generate output for this subsystem.
   */
  public boolean isTraceLevelEnabled(TraceLevel traceLevel)
  {
    // A null level is checked as SYSTEM. A node whose own level is null enables nothing.
    if (traceLevel == null) traceLevel = TraceLevel.SYSTEM;

    // Lower severity values pass. A node at severity 3 enables events of severity 1 to 3.
    if (level != null && traceLevel.severity <= level.severity)
    {
      return true;
    }
    return false;
  }

  /**
   * Test whether the given trace level will generate output for this subsystem.
   */
  public boolean isTraceLevelEnabled(TraceLevel traceLevel, Object requestor)
  {
    // The requestor is not consulted here, so the rule is the same as the one-argument form.
    if (traceLevel == null) traceLevel = TraceLevel.SYSTEM;

    if (level != null && traceLevel.severity <= level.severity)
    {
      return true;
    }
    return false;
  }

  /*****************************************************************************
   * END trace-node configuration properties.                                 *
   *****************************************************************************/

  /*****************************************************************************
   * START Trace.log(...) methods.                                              *
   *****************************************************************************/

  /**
   * Logs an event message for this trace node if its trace level is enabled.
   *
   * @param traceLevel
   *          The trace level (checked as TraceLevel.SYSTEM if null) of
   *          the associated log() message.
   * @param message
   *          The primary text or message id of this event.
   */
  public void log(TraceLevel traceLevel, String message)
  {
    // The SYSTEM default is used only for this check. The original, possibly null, traceLevel is
    // passed on, so the five-argument log must cope with null itself.
    TraceLevel traceLevel0 = traceLevel == null ? TraceLevel.SYSTEM : traceLevel;

    // Returning here, before delegating, means disabled levels never allocate the parameter array.
    if (level == null || traceLevel0.severity > level.severity)
    {
      return;
    }
    log(traceLevel, null, message, null, null);
  }

  /**
   * Logs an event message for this trace node if its trace level is enabled.
   *
   * @param traceLevel
   *          The trace level (checked as TraceLevel.SYSTEM if null) of
   *          the associated log() message.
   * @param requestor
   *          The context object of the originating requester.
   * @param message
   *          The primary text or message id of this event.
   */
  public void log(TraceLevel traceLevel, Object requestor, String message)
  {
    TraceLevel traceLevel0 = traceLevel == null ? TraceLevel.SYSTEM : traceLevel;

    if (level == null || traceLevel0.severity > level.severity)
    {
      return;
    }
    log(traceLevel, requestor, message, null, null);
  }

  /**
   * Logs an event message with a single parameter for this trace node.
   *
   * @param traceLevel
   *          The trace level (checked as TraceLevel.SYSTEM if null) of
   *          the associated log() message.
   * @param message
   *          The primary text event message.
   * @param parameter
   *          The message parameter argument, possibly <code>null</code>.
   */
  public void log(TraceLevel traceLevel, String message, Object parameter)
  {
    TraceLevel traceLevel0 = traceLevel == null ? TraceLevel.SYSTEM : traceLevel;

    if (level == null || traceLevel0.severity > level.severity)
    {
      return;
    }
    // The parameter is always wrapped in a one-element array, even when null, so a null parameter
    // still reaches the formatter as one entry.
    log(traceLevel, null, message, null, new Object[] {parameter});
  }

  /**
   * Logs an event message with a single parameter for this trace node.
   *
   * @param traceLevel
   *          The trace level (checked as TraceLevel.SYSTEM if null) of
   *          the associated log() message.
   * @param requestor
   *          The context object of the originating requester.
   * @param message
   *          The primary text event message.
   * @param parameter
   *          The message parameter argument, possibly <code>null</code>.
   */
  public void log(
    TraceLevel traceLevel,
    Object requestor,
    String message,
    Object parameter
  )
  {
    TraceLevel traceLevel0 = traceLevel == null ? TraceLevel.SYSTEM : traceLevel;

    if (level == null || traceLevel0.severity > level.severity)
    {
      return;
    }
    log(traceLevel, requestor, message, null, new Object[] {parameter});
  }

  /**
   * Logs an event message for this trace node.
   *
   * @param traceLevel
   *          The trace level (checked as TraceLevel.SYSTEM if null) of
   *          the associated log() message.
   * @param message
   *          The primary text or message id of this event.
   * @param parameters
   *          An array of event parameter data.
   */
  public void log(TraceLevel traceLevel, String message, Object[] parameters)
  {
    TraceLevel traceLevel0 = traceLevel == null ? TraceLevel.SYSTEM : traceLevel;

    if (level == null || traceLevel0.severity > level.severity)
    {
      return;
    }
    log(traceLevel, null, message, null, parameters);
  }

  /**
   * Logs an event message for this trace node.
   *
   * @param traceLevel
   *          The trace level (checked as TraceLevel.SYSTEM if null) of
   *          the associated log() message.
   * @param requestor
   *          The context object of the originating requester.
   * @param message
   *          The primary text or message id of this event.
   * @param parameters
   *          An array of event parameter data.
   */
  public void log(
    TraceLevel traceLevel,
    Object requestor,
    String message,
    Object[] parameters
  )
  {
    TraceLevel traceLevel0 = traceLevel == null ? TraceLevel.SYSTEM : traceLevel;

    if (level == null || traceLevel0.severity > level.severity)
    {
      return;
    }
    log(traceLevel, requestor, message, null, parameters);
  }

  /**
   * Logs an event message and its cause for this trace node.
   *
   * @param traceLevel
   *          The trace level (checked as TraceLevel.SYSTEM if null) of
   *          the associated log() message.
   * @param message
   *          The primary text or message id of this event.
   * @param cause
   *          The tracked cause associated with this log message.
   */
  public void log(TraceLevel traceLevel, String message, Throwable cause)
  {
    TraceLevel traceLevel0 = traceLevel == null ? TraceLevel.SYSTEM : traceLevel;

    if (level == null || traceLevel0.severity > level.severity)
    {
      return;
    }
    log(traceLevel, null, message, cause, null);
  }

  /**
   * Logs an event message and its cause for this trace node.
   *
   * @param traceLevel
   *          The trace level (checked as TraceLevel.SYSTEM if null) of
   *          the associated log() message.
   * @param requestor
   *          The context object of the originating requester.
   * @param message
   *          The primary text or message id of this event.
   * @param cause
   *          The tracked cause associated with this log message.
   */
  public void log(
    TraceLevel traceLevel,
    Object requestor,
    String message,
    Throwable cause
  )
  {
    TraceLevel traceLevel0 = traceLevel == null ? TraceLevel.SYSTEM : traceLevel;

    if (level == null || traceLevel0.severity > level.severity)
    {
      return;
    }
    log(traceLevel, requestor, message, cause, null);
  }

  /**
   * Logs an event message, its cause and a single parameter for this trace
   * node.
   *
   * @param traceLevel
   *          The trace level (checked as TraceLevel.SYSTEM if null) of
   *          the associated log() message.
   * @param message
   *          The primary text event message.
   * @param cause
   *          The tracked cause associated with this log message.
   * @param parameter
   *          The message parameter argument, possibly <code>null</code>.
   */
  public void log(
    TraceLevel traceLevel,
    String message,
    Throwable cause,
    Object parameter
  )
  {
    TraceLevel traceLevel0 = traceLevel == null ? TraceLevel.SYSTEM : traceLevel;

    if (level == null || traceLevel0.severity > level.severity)
    {
      return;
    }
    log(traceLevel, null, message, cause, new Object[] {parameter});
  }

  /**
   * Logs an event message, its cause and a single parameter for this trace
   * node.
   *
   * @param traceLevel
   *          The trace level (checked as TraceLevel.SYSTEM if null) of
   *          the associated log() message.
   * @param requestor
   *          The context object of the originating requester.
   * @param message
   *          The primary text event message.
   * @param cause
   *          The tracked cause associated with this log message.
   * @param parameter
   *          The message parameter argument, possibly <code>null</code>.
   */
  public void log(
    TraceLevel traceLevel,
    Object requestor,
    String message,
    Throwable cause,
    Object parameter
  )
  {
    TraceLevel traceLevel0 = traceLevel == null ? TraceLevel.SYSTEM : traceLevel;

    if (level == null || traceLevel0.severity > level.severity)
    {
      return;
    }
    log(traceLevel, requestor, message, cause, new Object[] {parameter});
  }

  /**
   * Logs an event message, its cause and parameter data for this trace node.
   *
   * @param traceLevel
   *          The trace level (checked as TraceLevel.SYSTEM if null) of
   *          the associated log() message.
   * @param message
   *          The primary text event message.
   * @param cause
   *          The tracked cause associated with this log message.
   * @param parameters
   *          An array of event parameter data.
   */
  public void log(
    TraceLevel traceLevel,
    String message,
    Throwable cause,
    Object[] parameters
  )
  {
    TraceLevel traceLevel0 = traceLevel == null ? TraceLevel.SYSTEM : traceLevel;

    if (level == null || traceLevel0.severity > level.severity)
    {
      return;
    }
    log(traceLevel, null, message, cause, parameters);
  }

  /**
   * Logs an event message and parameter data for this trace node.
   *
   * All other log(...) methods of this class delegate to this one.
   *
   * @param traceLevel
   *          The trace level of the associated log() message.
   * @param requestor
   *          The context object of the originating requester.
   * @param message
   *          The primary text event message.
   * @param cause
   *          The tracked cause associated with this log message.
   * @param parameters
   *          An array of event parameter data.
   */
  public abstract void log(
    TraceLevel traceLevel,
    Object requestor,
    String message,
    Throwable cause,
    Object[] parameters
  );

  /*****************************************************************************
   * END Trace.log(...) methods.                                                *
   *****************************************************************************/

  /*****************************************************************************
   * START trace-node PrintStream and Writer methods.                           *
   *****************************************************************************/

  private final Map streams = new HashMap();
  private final Map writers = new HashMap();

  /**
   * Used to provide a PrintStream to the calling-application in a consistent
   * manner.
   *
   * @param traceLevel
   *          The trace level of the output destination.
   * @param nullable
   *          When enabled, <code>null</code> will be returned if the given
   *          <code>traceLevel</code> is not supported for this <code>Trace</code>
   *          instance.
   *
   * @return A print stream to direct plain-text output to; will always return
   *         a non-<code>null</code> instance when <code>nullable</code> is
   *         disabled.
   */
  public PrintStream getPrintStream(TraceLevel traceLevel, boolean nullable)
  {
    // With nullable false, a stream is returned even for a disabled level; its output is filtered
    // later by level.
    if (isTraceLevelEnabled(traceLevel) || !nullable)
    {
      PrintStream printStream = null;
      // The lock makes sure only one stream is created per level, so repeated calls return the
      // same cached instance.
      synchronized (streams)
      {
        printStream = (PrintStream)streams.get(traceLevel);

        if (printStream == null)
        {
          // The map key is the traceLevel as given, so null is its own entry and is not merged
          // with SYSTEM.
          streams.put(traceLevel, printStream = new TraceStream(this, traceLevel));
        }
      }
      return printStream;
    }
    return null;
  }

  /**
   * Used to provide a PrintWriter to the calling-application in a consistent
   * manner.
   *
   * @param traceLevel
   *          The trace level of the output destination.
   * @param nullable
   *          When enabled, <code>null</code> will be returned if the given
   *          <code>traceLevel</code> is not supported for this <code>Trace</code>
   *          instance.
   *
   * @return A print writer to direct plain-text output to; will always return
   *         a non-<code>null</code> instance when <code>nullable</code> is
   *         disabled.
   */
  public PrintWriter getPrintWriter(TraceLevel traceLevel, boolean nullable)
  {
    if (isTraceLevelEnabled(traceLevel) || !nullable)
    {
      PrintWriter printWriter = null;
      // Same per-level caching rule as getPrintStream, on a separate map.
      synchronized (writers)
      {
        printWriter = (PrintWriter)writers.get(traceLevel);

        if (printWriter == null)
        {
          writers.put(traceLevel, printWriter = new TraceWriter(this, traceLevel));
        }
      }
      return printWriter;
    }
    return null;
  }

  /*****************************************************************************
   * END trace-node PrintStream and Writer methods.                             *
   *****************************************************************************/

  /*****************************************************************************
   * START trace-node event API for TraceListener objects.                      *
   *****************************************************************************/

  private List traceListeners = new ArrayList();

  private TraceListener[] traceListenersCache = null;

  /**
   * Add a trace listener to this trace node.
   *
   * @param traceListener
   *          A trace listener to be added to this trace node.
   */
  public void addTraceListener(TraceListener traceListener)
  {
    // The check outside the lock is only a fast path; the lock below repeats it so concurrent adds
    // cannot create duplicates.
    if (traceListener == null
    ||  traceListeners.contains(traceListener))
    {
      return;
    }
    synchronized (traceListeners)
    {
      if (!traceListeners.contains(traceListener))
      {
        traceListeners.add(traceListener);
      }
      // Dropping the snapshot makes the next getTraceListeners rebuild it from the list.
      traceListenersCache = null;
    }
  }

  /**
   * Remove a trace listener from this trace node.
   *
   * @param traceListener
   *          A trace listener to be removed from this trace node.
   */
  public void removeTraceListener(TraceListener traceListener)
  {
    if (traceListener == null)
    {
      return;
    }
    // This unlocked lookup only skips the lock for absent listeners; the index is recomputed under
    // the lock before removal.
    int index = traceListeners.indexOf(traceListener);
    if (index < 0)
    {
      return;
    }
    synchronized (traceListeners)
    {
      index = traceListeners.indexOf(traceListener);
      if (index < 0)
      {
        return;
      }
      traceListeners.remove(index);
      // The cached array must be invalidated whenever the list changes, or readers keep seeing the
      // old listeners.
      traceListenersCache = null;
    }
  }

  /**
   * Return a list of all current <code>TraceListener</code> implementation objects.
   *
   * @return A list of all current <code>TraceListener</code> implementation
   *         objects.
   */
  public TraceListener[] getTraceListeners()
  {
    // The cache is read without locking. Callers get a shared snapshot array that later add or
    // remove calls never change.
    return
    traceListenersCache != null
    ? traceListenersCache
    : getTraceListenersCache();
  }

  /**
   * Rebuild and return the cached array of current <code>TraceListener</code>
   * objects.
   *
   * @return A list of all current <code>TraceListener</code> implementation
   *         objects.
   */
  private TraceListener[] getTraceListenersCache()
  {
    synchronized (traceListeners)
    {
      traceListenersCache =
      (TraceListener[])traceListeners.toArray(traceListeners0);
    }
    return traceListenersCache;
  }

  /*****************************************************************************
   * END trace-node event API for TraceListener objects.                        *
   *****************************************************************************/

  protected TraceManager traceManager = null;
  protected AbstractTrace parent = null;
  protected final String subsystem;
  protected SubsystemConfig subsystemConfig;
  protected TraceLevel level;

  /**
   * Return the string representation of this trace node.
   *
   * @return The string representation of this trace node.
   */
  public String toString()
  {
    // Renders as "subsystem@level", with "null" for an unset level.
    return
    new StringBuffer()
    .append(subsystem)
    .append("@").append(level)
    .toString();
  }

  /**
   * Calls all TraceListener.traceChanged(Trace) callback methods.
   */
  protected void fireTraceChanged()
  {
    // Iterating a snapshot lets listeners add or remove listeners during notification without
    // disturbing this loop.
    TraceListener[] traceListeners = getTraceListeners();
    int length = 0;
    if (traceListeners == null
    ||              (length = traceListeners.length) == 0)
    {
      return;
    }
    for(int i = 0; i < length; i++)
    {
      try
      {
        // Each listener is isolated, so one that throws does not stop the rest from being
        // notified.
        traceListeners[i].traceChanged(this);
      }
      catch (Throwable ignored)
      {
        TraceTrace.ignored(this, ignored);
      }
    }
  }
}
