/*
 * Builds and keeps named formatters and handlers from a trace configuration, and links handlers to
 * other handlers and to formatters through references. On each configuration change, formatters
 * are created first, then handlers, then each handler's references are rebuilt by name, so those
 * name lookups find instances made in the same pass. Handlers then read their own settings, and
 * every known trace is re-notified, parents before children. Instances are cached by name and
 * reused while their configured type string stays the same. Traces form a dot-separated hierarchy
 * in which a trace's parent is found by cutting its name at the last dot.
 */
package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.LatentTraceContext;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.trace.TraceTrace;
import com.sydalia.javaperf.trace.plugin.xml.FormatterConfig;
import com.sydalia.javaperf.trace.plugin.xml.FormatterRef;
import com.sydalia.javaperf.trace.plugin.xml.HandlerConfig;
import com.sydalia.javaperf.trace.plugin.xml.HandlerRef;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FormattedTraceManager extends AbstractTraceManager implements ConfigurationListener
{
  public void configurationChanged(TraceConfiguration newConfiguration)
  {
    // A null configuration drops all handlers and their recorded types, but formatters stay
    // cached, and traces are still notified below with null.
    if (newConfiguration == null)
    {
      // Unload current handlers.
      handlers.clear();
      handlerTypes.clear();
    }
    if (newConfiguration != null)
    {
      // Initialize formatters.
      for (Iterator iter = newConfiguration.getFormatterConfigMap().values().iterator(); iter.hasNext();)
      {
        FormatterConfig formatterConfig = (FormatterConfig)iter.next();
        String name = formatterConfig.getName();
        if (name != null)
        {
          name = name.trim();
        }
        String type = formatterConfig.getType();
        if (type != null)
        {
          type = type.trim();
        }
        // Blank or failing entries yield null and are left out of the cache; the return value is
        // not needed here, only the cached side effect.
        getOrCreateFormatter(name, type);
      }
      // Initialize handlers.
      for (Iterator iter = newConfiguration.getHandlerConfigMap().values().iterator(); iter.hasNext();)
      {
        HandlerConfig handlerConfig = (HandlerConfig)iter.next();
        String name = handlerConfig.getName();
        if (name != null)
        {
          name = name.trim();
        }
        String type = handlerConfig.getType();
        if (type != null)
        {
          type = type.trim();
        }
        getOrCreateHandler(name, type);
      }
      // Initialize handler references.
      for (Iterator handlerIterator = newConfiguration.getHandlerConfigMap().values().iterator(); handlerIterator.hasNext();)
      {
        HandlerConfig handlerConfig = (HandlerConfig)handlerIterator.next();
        String name = handlerConfig.getName();
        if (name != null)
        {
          name = name.trim();
        }
        // Looked up by the trimmed name so it matches the key used by getOrCreateHandler; a
        // handler whose creation failed has no entry, so its references are skipped.
        Handler handler = (Handler)handlers.get(name);
        if (handler != null)
        {
          // Called before the new references are added, so references from an earlier
          // configuration are not simply accumulated.
          handler.removeAllHandlerReferences();
        }
        else
        {
          continue;
        }
        for (Enumeration handlerRefEnumeration = handlerConfig.enumerateHandlerRef(); handlerRefEnumeration.hasMoreElements();)
        {
          HandlerRef handlerRef = (HandlerRef)handlerRefEnumeration.nextElement();
          if (handlerRef == null)
          {
            continue;
          }
          HandlerReference reference = createHandlerReference(handlerRef);
          if (reference != null)
          {
            handler.addHandlerReference(reference);
          }
        }
      }
      // Notify handlers of configuration change.
      for (Iterator handlerIterator = handlers.values().iterator(); handlerIterator.hasNext();)
      {
        // Runs over every cached handler, including ones kept from an earlier configuration; the
        // base Handler leaves itself unchanged when the new configuration has no entry under its
        // name.
        Handler handler = (Handler)handlerIterator.next();
        handler.configurationChanged((Configuration)newConfiguration);
      }
    }
    // Notify traces of configuration change.
    Set tracesUpdated = new HashSet();
    // Iterates over a snapshot copy of the trace values, so changes to the live collection during
    // the updates do not affect this loop.
    for (Iterator traceIterator = new ArrayList(traces.values()).iterator(); traceIterator.hasNext();)
    {
      FormattedTrace trace = (FormattedTrace)traceIterator.next();
      configurationChanged(trace, newConfiguration, tracesUpdated);
    }
  }

  /**
   * Returns the cached handler when its recorded type equals the requested one. Otherwise it
   * discards the cached entry and builds a new instance, either through a factory extension
   * registered for the type string or through the type's public constructor taking the name.
   * Example: if handler "out" was cached with type A and the configuration now says B, the A
   * instance is removed and a B instance is created and cached. A blank name or type, or any
   * Throwable during creation, returns null and leaves no entry.
   */
  private Handler getOrCreateHandler(String name, String type)
  {
    // Validations.
    if (name == null || "".equals(name))
    {
      return null;
    }
    if (type == null || "".equals(type))
    {
      return null;
    }
    Handler handler = (Handler)handlers.get(name);
    if (handler != null)
    {
      // Reuse cached handler.
      String t = (String)handlerTypes.get(name);
      if (t == type || (t != null && t.equals(type)))
      {
        return handler;
      }
    }
    // Recreate handler.
    handler = null;
    // Removing before creating means a failed rebuild leaves no stale instance under the name.
    handlers.remove(name);
    handlerTypes.remove(name);
    try
    {
      HandlerFactoryExtension factoryExtension = HandlerFactoryExtensionManager.findHandlerFactoryExtension(type);
      if (factoryExtension != null)
      {
        handler = factoryExtension.createHandler(type, name);
      }
      else
      {
        handler = (Handler)Class.forName(type).getConstructor(new Class[] {
          stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass
        }).newInstance(new Object[] {
          name
        });
      }
      handlers.put(name, handler);
      handlerTypes.put(name, type);
    }
    catch (Throwable t)
    {
      // Creation errors are reported through TraceTrace and otherwise swallowed, so one bad entry
      // does not stop the rest of the configuration from loading.
      TraceTrace.ignored(this, t, new Object[] {"create_handler", name, type});
    }
    return handler;
  }

  /**
   * Follows the same validation, caching and creation rules as getOrCreateHandler, applied to the
   * formatter maps.
   */
  private Formatter getOrCreateFormatter(String name, String type)
  {
    // Validations.
    if (name == null || "".equals(name))
    {
      return null;
    }
    if (type == null || "".equals(type))
    {
      return null;
    }
    Formatter formatter = (Formatter)formatters.get(name);
    if (formatter != null)
    {
      // Reuse cached formatter.
      String t = (String)formatterTypes.get(name);
      if (t == type || (t != null && t.equals(type)))
      {
        return formatter;
      }
    }
    // Recreate formatter.
    formatter = null;
    formatters.remove(name);
    formatterTypes.remove(name);
    try
    {
      FormatterFactoryExtension factoryExtension = FormatterFactoryExtensionManager.findFormatterFactoryExtension(type);
      if (factoryExtension != null)
      {
        formatter = factoryExtension.createFormatter(type, name);
      }
      else
      {
        formatter = (Formatter)Class.forName(type).getConstructor(new Class[] {
          stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass
        }).newInstance(new Object[] {
          name
        });
      }
      formatters.put(name, formatter);
      formatterTypes.put(name, type);
    }
    catch (Throwable t)
    {
      TraceTrace.ignored(this, t, new Object[] {"create_formatter", name, type});
    }
    return formatter;
  }

  /**
   * Resolves the reference's trimmed name to an already created handler, returning null if the
   * ref, its name or the handler is missing. The level name is trimmed and looked up with
   * TraceLevel.findByName. A missing formatter reference is replaced with the default formatter by
   * the HandlerReference constructor.
   */
  public HandlerReference createHandlerReference(HandlerRef handlerRef)
  {
    if (handlerRef == null)
    {
      return null;
    }
    String name = handlerRef.getName();
    if (name == null)
    {
      return null;
    }
    name = name.trim();
    Handler handler = getHandler(name);
    if (handler == null)
    {
      return null;
    }
    String levelName = handlerRef.getLevel();
    if (levelName != null)
    {
      levelName = levelName.trim();
    }
    return new HandlerReference(this, handler, createFormatterReference(handlerRef.getFormatterRef()), TraceLevel.findByName(levelName));
  }

  /**
   * Returns null for a missing ref, a missing name or an unknown formatter; names must match the
   * trimmed keys used when the formatters were created.
   */
  public FormatterReference createFormatterReference(FormatterRef formatterRef)
  {
    if (formatterRef == null)
    {
      return null;
    }
    String name = formatterRef.getName();
    if (name == null)
    {
      return null;
    }
    name = name.trim();
    Formatter formatter = getFormatter(name);
    if (formatter == null)
    {
      return null;
    }
    return new FormatterReference(this, formatter);
  }

  public Formatter getFormatter(String name)
  {
    Formatter formatter = null;
    synchronized (formatters)
    {
      formatter = (Formatter)formatters.get(name);
    }
    return formatter;
  }

  /**
   * Adds the trace to tracesUpdated, then recursively notifies its ancestors before the trace
   * itself, so a parent is reconfigured before its child. Because every trace in the snapshot goes
   * through this path, a parent is notified once for itself and again through each of its
   * descendants.
   */
  private void configurationChanged(FormattedTrace trace, TraceConfiguration newConfiguration, Set tracesUpdated)
  {
    tracesUpdated.add(trace);
    try
    {
      FormattedTrace parent = (FormattedTrace)trace.getParent();
      if (parent != null)
      {
        configurationChanged(parent, newConfiguration, tracesUpdated);
      }
    }
    catch (ClassCastException ignored_t)
    {
      // A parent that is not a FormattedTrace is logged and skipped; the trace itself is still
      // updated on the next line.
      TraceTrace.ignored(this, ignored_t, new Object[] {"configuration_changed", trace, newConfiguration, tracesUpdated});
    }
    trace.configurationChanged(newConfiguration);
  }

  /**
   * Example: "a.b.c" gets parent "a.b", "a" gets the root "" as parent, and the root itself gets
   * no parent. The new trace starts with the manager's current traceConfiguration.
   */
  protected Trace createTrace(String subsystem)
  {
    FormattedTrace parentTrace = null;
    if (!"".equals(subsystem))
    {
      String parentSubsystem = "";
      int dot = subsystem.lastIndexOf(".");
      if (dot >= 0)
      {
        parentSubsystem = subsystem.substring(0, dot);
      }
      parentTrace = (FormattedTrace)getTrace(parentSubsystem);
    }
    FormattedTrace trace = new FormattedTrace(this, parentTrace, subsystem);
    trace.setConfiguration(traceConfiguration);
    return trace;
  }

  public Handler getHandler(String name)
  {
    return (Handler)handlers.get(name);
  }

  public LatentTraceContext getLatentTraceContext()
  {
    // A new LatentHandler is made on every call, so callers share no state through it.
    return new LatentHandler();
  }

  /**
   * Handlers keyed by trimmed configured name; handlerTypes holds the type string each handler was
   * built from and decides whether the cached handler can be reused.
   */
  private final Map handlers = new HashMap();
  private final Map handlerTypes = new HashMap();
  /**
   * Formatters and their type strings, kept under the same rules as the handler maps.
   */
  private final Map formatters = new HashMap();
  private final Map formatterTypes = new HashMap();

  /**
   * Lazily cached String class, used for the reflective (String) constructor lookup.
   */
  static Class stringClass;

  /**
   * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError, with the
   * original exception as its cause, so it can be used inside expressions without a checked
   * exception.
   */
  static Class classForName(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException x)
    {
      throw (java.lang.NoClassDefFoundError)new java.lang.NoClassDefFoundError().initCause(x);
    }
  }

}
