/*
 * Builds the metrics engine that the plug-in installs and sends its lifecycle and collection calls
 * to one worker thread. Construction starts that worker, configured from a file-based engine
 * configuration built on the plug-in context, and collect hands each request to it. Start, collect
 * and stop run their work inside AccessController.doPrivileged unless a system configuration flag
 * turns this off; the flag lives in static state and is re-read on every configuration change. The
 * engine also tracks class loader extensions and a registry of startup classes by name, and shares
 * one static session across all instances.
 */
package com.sydalia.javaperf.metrics.plugin;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;
import com.sydalia.javaperf.metrics.MetricsListener;
import com.sydalia.javaperf.metrics.plugin.management.EngineConfiguration;
import com.sydalia.javaperf.metrics.plugin.management.ServerID;
import com.sydalia.javaperf.metrics.plugin.management.file.FileBasedEngineConfiguration;
import com.sydalia.javaperf.mxp.MetricsExplorer;
import com.sydalia.javaperf.plugin.PlugInContext;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.SystemConfiguration;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EngineImpl extends Engine {
  /**
   * Trace channel keyed by this class; the Class object is resolved once by name and cached in
   * engineImplClass.
   */
  private static final Trace trace = Trace.getInstance(EngineImpl.engineImplClass == null ? (EngineImpl.engineImplClass = loadClass("com.sydalia.javaperf.metrics.plugin.EngineImpl")) : EngineImpl.engineImplClass);
  private final PlugInContext plugInContext;
  /**
   * Worker that does the collecting; it is null before start0 runs and after stop0, and collect0
   * then returns without producing output.
   */
  private MetricsWorkerThread task;
  /**
   * Guarded by synchronizing on the list itself in add and remove; add skips an extension already
   * present by equals.
   */
  private final List engineClassLoaderExtensions = new LinkedList();
  /**
   * Names passed to registerStartupClass, looked up by requiredStartupClassesLoaded; keys are
   * stored exactly as given, without trimming.
   */
  private HashMap startupClassMap = new HashMap();
  /**
   * One session shared by every EngineImpl through the static getter; being a Hashtable, its
   * single calls are synchronized.
   */
  private static MetricsSession metricsSession = new MetricsSession();
  /**
   * Chooses whether start, collect and stop wrap their work in AccessController.doPrivileged;
   * configurationChanged refreshes it.
   */
  private static boolean useAccessController = true;
  
  static {
    SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();
    systemConfiguration.addConfigurationListener(new ConfigurationListener() {
      public void configurationChanged(Configuration configuration) {
        EngineImpl.configurationChanged();
      }
    });

    // Called once here so the flag matches the configuration as soon as the class loads, not only
    // after the first change event.
    EngineImpl.configurationChanged();
  }

  public EngineImpl(PlugInContext plugInContext) {
    this.plugInContext = plugInContext;
    // Construction starts the worker right away, through the same privileged path as start.
    start();
  }

  public void addEngineClassLoaderExtension(EngineClassLoaderExtension engineClassLoaderExtension) {
    synchronized (engineClassLoaderExtensions) {
      if (!engineClassLoaderExtensions.contains(engineClassLoaderExtension))
        engineClassLoaderExtensions.add(engineClassLoaderExtension);
    }
  }

  public void removeEngineClassLoaderExtension(EngineClassLoaderExtension engineClassLoaderExtension) {
    synchronized (engineClassLoaderExtensions) {
      engineClassLoaderExtensions.remove(engineClassLoaderExtension);
    }
  }

  public List getEngineClassLoaderExtensions() {
    // Returns the live list, not a copy, so later adds and removes show through; iterate it while
    // holding its lock as add and remove do.
    return engineClassLoaderExtensions;
  }

  public PlugInContext getPlugInContext() {
    return plugInContext;
  }

  public void start() {
    if(!useAccessController)
      start0();
    else {
      AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          EngineImpl.this.start0();
          return null;
        }
      });
    }
  }

  private void start0() {
    trace.log(TraceLevel.VERBOSE, this, "enter", new Object[]{"start()"});
    
    // Makes start idempotent: a second call while a worker exists does nothing.
    if(task != null)
      return;
    
    task = new MetricsWorkerThread(this, new ServerID(ConfigManager.getServerId()));
    
    // A configuration failure is only traced at INFO, and the worker is still started below
    // without that configuration.
    try {
      EngineConfiguration engineConfiguration = new FileBasedEngineConfiguration(plugInContext);
      task.initialize(engineConfiguration);
    } catch(Throwable cause) {
      trace.log(TraceLevel.INFO, this, "unexpected", cause);
    }
    
    task.start();
  }

  /**
   * 
   * @param time long
   * @param timeout int
   * @param out MetricsListener
   */
  public void collect(final long time, final int timeout, final MetricsListener out) throws CollectorException {
    if(!useAccessController)
      collect0(time, timeout, out);
    else {
      try {
        AccessController.doPrivileged(new PrivilegedExceptionAction() {
          public Object run() throws Exception {
            EngineImpl.this.collect0(time, timeout, out);
            return null;
          }
        });
      } catch(PrivilegedActionException cause) {
        // Unwraps the checked exception: a CollectorException from collect0 reaches the caller
        // unchanged, and any other is wrapped with the PrivilegedActionException as its cause.
        Throwable cause0 = cause.getException();
        if(cause0 instanceof CollectorException)
          throw (CollectorException)cause0;
        else
          throw new CollectorException("collect", cause);
      }
    }
  }

  /**
   * 
   * @param time long
   * @param timeout int
   * @param out MetricsListener
   */
  private void collect0(long time, int timeout, MetricsListener out) throws CollectorException {
    trace.log(TraceLevel.DEBUG, this, "enter", new Object[]{"collect(time,timeout,out)", new Long(time), new Integer(timeout), out});
    
    if(task == null)
      return;
    
    // Errors from the worker are traced at ERROR and swallowed, so a failed collection returns
    // normally to the caller.
    try {
      task.collect(time, timeout, out);
    } catch(Throwable cause) {
      trace.log(TraceLevel.ERROR, this, "unexpected", cause);
    }
  }

  public void stop() {
    if(!useAccessController)
      stop0();
    else {
      AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          EngineImpl.this.stop0();
          return null;
        }
      });
    }
  }

  private void stop0() {
    // Only drops the reference to the worker; a later start then creates and starts a fresh one.
    task = null;
  }

  /**
   * 
   * @param name String
   * @param startupClass Object
   */
  public void registerStartupClass(String name, Object startupClass) {
    
    trace.log(TraceLevel.INFO, this, "enter", new Object[]{"registerStartupClass(name, startupClass)", name, startupClass});
    
    startupClassMap.put(name, startupClass);
  }

  /**
   * 
   * @param requiredClasses List
   * @return boolean
   */
  public boolean requiredStartupClassesLoaded(List requiredClasses) {
    
    // Every listed name must be registered for a true result; an empty list yields true.
    Iterator listIter = requiredClasses.iterator();
    
    while(listIter != null && listIter.hasNext()) {
      String name = (String)listIter.next();
      // Names are trimmed before lookup, so a required " Pool " matches a class registered as
      // "Pool", but not one registered with the spaces kept.
      name = name.trim();
      
      trace.log(TraceLevel.DIAGNOSTIC, this, "required.startup.class.name", new Object[]{name});
      
      if(!startupClassMap.containsKey(name))
        return false;
    }
    
    return true;
  }

  /**
   * 
   * @param evalString String
   * @param listener QueryMBeanServerListener
   */
  public void evaluate(String evalString, MetricsExplorer.QueryMBeanServerListener listener){
    // Requires start to have created a worker, which handles the query and reports to the
    // listener.
    task.evaluate(evalString, listener);
  }

  /**
   * 
   * @return MetricsSession
   */
  public static MetricsSession getMetricsSession() {
    return EngineImpl.metricsSession;
  }

  private static void configurationChanged() {
    try {
      SystemConfiguration systemConfiguration = SystemConfiguration.getInstance();

      // Defaults to true when the key is absent; if reading fails, the previous value is kept
      // (true at first) and the error is traced.
      useAccessController = systemConfiguration.getBoolean("indepth.j2ee.metrics.security.useAccessController", true);
    } catch(Throwable unexpected) {
      Trace.getInstance(engineImplClass == null ? (engineImplClass = loadClass("com.sydalia.javaperf.metrics.plugin.EngineImpl")) : engineImplClass).log(TraceLevel.ERROR, "unexpected", unexpected);
    }
  }

  // Resolves a class by name, failing with NoClassDefFoundError when it is missing.
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cause) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cause);
    }
  }

  static Class engineImplClass;
}
