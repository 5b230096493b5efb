package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceManager;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Basic implementation of a <code>TraceManager</code> object.
 */
public abstract class AbstractTraceManager
extends TraceManager
implements ConfigurationListener
{

  /**
   * Constructs an instance of AbstractTraceManager.
   */
  public AbstractTraceManager()
  {
    super();
  }

  protected TraceConfiguration traceConfiguration;

  /**
   * Invoked by Configuration objects when their configuration data changes.
   *
   * @param configuration A Configuration object.
   */
  public void configurationChanged(Configuration configuration)
  {
    // Detach from the previous configuration first, so it no longer calls back into this manager.
    if (traceConfiguration != null)
    {
      traceConfiguration.removeConfigurationListener(this);
    }
    // Anything other than a TraceConfiguration is stored and passed on as null.
    configurationChanged(

      traceConfiguration =
      (configuration instanceof TraceConfiguration
        ? (TraceConfiguration)configuration
        : null
      )

    );
    if (traceConfiguration != null)
    {
      // Register on the new configuration so its later changes reach this manager.
      traceConfiguration.addConfigurationListener(this);
    }
  }

  //Handle configuration changes.
  //
  public abstract void configurationChanged(
    TraceConfiguration traceConfiguration
  );

  protected final Map traces = new HashMap();

  /**
   * Return the trace node for a given Java type.
   *
   * @param type
   *          A java class whose name is used as the unique subsystem for the
   *          requested trace node.
   *
   * @return The trace node tied to the given type's subsystem.
   */
  public Trace getTrace(Class type)
  {
    // A null type maps to the empty subsystem key.
    return getTrace(type != null ? type.getName() : "");
  }

  /**
   * Return the trace node for a given subsystem string, creating it on first
   * use.
   *
   * @param subsystem
   *          The unique subsystem for the requested trace node.
   *
   * @return The trace node tied to the given subsystem.
   */
  public Trace getTrace(String subsystem)
  {
    // The lookup and the creation share one lock, so createTrace runs at most once per subsystem.
    synchronized (traces)
    {
      Trace trace = (Trace)traces.get(subsystem);
      if (trace == null)
      {
        trace = createTrace(subsystem);
        traces.put(subsystem, trace);
      }
      return trace;
    }
  }

  protected abstract Trace createTrace(String subsystem);
}
