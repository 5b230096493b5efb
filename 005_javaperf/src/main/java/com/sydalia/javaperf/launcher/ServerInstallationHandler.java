package com.sydalia.javaperf.launcher;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.launcher.trace.BootstrapTrace;
import com.sydalia.javaperf.launcher.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.lib.config.ConfigPlugIn;
import com.sydalia.javaperf.lib.config.JVMConfiguration;
import com.sydalia.javaperf.log.CommandServerLoader;
import com.sydalia.javaperf.log.JVMNamingService;
import com.sydalia.javaperf.log.LogPlugIn;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Manages installation of the inDepth platform instance. Subclasses perform the installation
 * steps specific to a platform installation mode; this class provides the code shared across
 * the different installer instances.
 * 
 * @see Launcher
 */
public abstract class ServerInstallationHandler {
  /**
   * Set once by the static initializer below and never reassigned, so every caller of
   * getInstance() shares one handler chosen by the configuration mode at class load.
   */
  private static ServerInstallationHandler instance;
  private boolean installed = false;
  /**
   * The class literal is resolved through the cached static field and classForName, so the trace
   * is keyed to BootstrapLauncher; a failed lookup surfaces as NoClassDefFoundError while this
   * handler is being constructed.
   */
  private final BootstrapTrace trace = BootstrapTrace.getBootstrapTrace(
      (bootstrapLauncherClass == null) ? (bootstrapLauncherClass = 
          classForName("com.sydalia.javaperf.launcher.BootstrapLauncher")) : bootstrapLauncherClass);
  private List listeners = new LinkedList();
  private static final String[] OSGI_PROPERTY_EXCLUDE = { "WEBSPHERE" };
  private static final String OVERRIDE_OSGI_PROP = "indepth.j2ee.setOSGIProperty";
  
  static {
    // JR mode takes precedence over SSL mode; only when neither holds is the full installer used.
    if (ConfigManager.isJRMode()) {
      instance = new JRInstallationHandler();
    } else {
      if (ConfigManager.isSslMode()) {
        instance = new SSLInstallationHandler();
      } else {
        instance = new FullInstallationHandler();
      }
    }
  }

  /**
   * @return installer instance that is suitable for the current platform installation mode
   */
  public static ServerInstallationHandler getInstance() {
    return instance;
  }

  /**
   * Adds an installation listener for callbacks for installation events.
   * 
   * @param listener
   *          installation listener instance
   */
  public void addInstallationListener(InstallationListener listener) {
    // The check of installed and the add happen under the same lock that installInstance uses to
    // set installed, so a listener is either queued or notified immediately, never lost.
    synchronized (this) {
      if (!installed) {
        listeners.add(listener);
        return;
      }
    }
    // installation already completed, notify immediately
    listener.onInstallationComplete();
  }

  /**
   * Updates JVM ID cache
   * 
   * @param serverid
   *          JVM or server instance name
   * @return JVM id
   */
  protected String updateJVMIDCache(String serverid) {
    // Returned unchanged when the naming service throws, so callers get "0" rather than an
    // exception.
    String vmid = "0"; // default vmid
    try {
      JVMNamingService ns = LogPlugIn.getInstance().getJVMNamingService();
      vmid = ns.createEntry(serverid);
    } catch (Exception ex) {
      trace.log(
          BootstrapTraceLevel.ERROR, 
          "com.sydalia.javaperf.launcher.ServerNamingHandler.updateJVMIDCache(String) exception" + ex.getMessage());
    } catch (Error err) {
      trace.log(
          BootstrapTraceLevel.ERROR, 
          "com.sydalia.javaperf.launcher.ServerNamingHandler.updateJVMIDCache(String) error" + err.getMessage());
    }
    return vmid;
  }

  /**
   * Installs the platform. The method does some common installation tasks while it delegates
   * the tasks specific to the platform installation mode to the subclasses.
   */
  public void installInstance() {
    // Subclass-specific work runs first; configuration and the command server are initialized only
    // after it returns.
    installInstance0();
    try {
      ConfigManager.initializeConfiguration();
      CommandServerLoader.initializeCommandServer();
    } catch (Throwable ignored) {
      ignored.printStackTrace();
    }
    addPreciseToOSGISystemPackages();
    // Once installed is true, addInstallationListener stops queueing, so after this point the list
    // gets no new entries.
    synchronized (this) {
      installed = true;
    }
    // call installation listeners
    for (Iterator listenersItr = listeners.iterator(); listenersItr.hasNext();) {
      final InstallationListener listener = (InstallationListener) listenersItr.next();
      // Each listener is isolated; one throwing does not prevent the remaining listeners from
      // being notified.
      try {
        listener.onInstallationComplete();
      } catch (Throwable t) {
        trace.log(BootstrapTraceLevel.ERROR, "Error while executing installation listener", t);
      }
    }
  }

  /**
   * Makes com.sydalia packages visible through boot delegation in JBoss Modules and OSGi
   * containers by extending their system properties.
   */
  private void addPreciseToOSGISystemPackages() {
    // Classloader delegation settings for OSGi.
    String osgiProp = BootstrapProperties.getInstance().getProperty(OVERRIDE_OSGI_PROP);
    // An explicit indepth.j2ee.setOSGIProperty value wins; only when it is absent is the vendor
    // exclusion list consulted.
    if (osgiProp == null) {
      // no explicit setting, skip excluded vendors
      ConfigPlugIn configPlugIn = ConfigPlugIn.getInstance();
      JVMConfiguration jvmConfig = configPlugIn.createJVMConfiguration(new File(ConfigManager.getConfigDirectoryName(),
          "collector.xml"), ConfigManager.getFullyQualifiedServerId());
      String vendor = jvmConfig.getVendor();
      if (vendor != null) {
        for (int v = 0; v < OSGI_PROPERTY_EXCLUDE.length; v++) {
          // Prefix match and case-sensitive: a vendor of "WEBSPHERE_8" skips the change,
          // "WebSphere" does not.
          if (vendor.startsWith(OSGI_PROPERTY_EXCLUDE[v])) {
            return;
          }
        }
      }
    } else {
      // Any value other than "false" (case-insensitive), including empty, enables the change.
      if ("false".equalsIgnoreCase(osgiProp)) {
        return;
      }
    }
    
    if (System.getProperty("jboss.modules.system.pkgs") == null){
        System.setProperty("jboss.modules.system.pkgs", "com.sydalia");
    } else {
        // Appends to an existing list rather than replacing it, so container-supplied packages are
        // kept; calling twice would add the entry twice.
        System.setProperty("jboss.modules.system.pkgs", 
                System.getProperty("jboss.modules.system.pkgs") + ",com.sydalia");
    }

    if (System.getProperty("org.osgi.framework.bootdelegation") == null) {
      System.setProperty("org.osgi.framework.bootdelegation", "com.sydalia.*");
    } else {
      System.setProperty("org.osgi.framework.bootdelegation", System.getProperty("org.osgi.framework.bootdelegation")
          + ",com.sydalia.*");
    }
  }

  /**
   * Installation code specific to the installer instance
   */
  protected abstract void installInstance0();

  /**
   * @return name of server instance or JVM being installed.
   */
  public abstract String getFullInstanceName();

  /**
   * @return Cluster or node or host name
   */
  public abstract String getClusterName();

  /**
   * @return Server or instance name within node or host
   */
  public abstract String getServerName();

  /**
   * @return true if instance is running under a server managed by Cluster or Grid
   */
  public abstract boolean isClustered();

  /**
   * @return host name
   */
  public abstract String getMachineName();

  /**
   * @return instance name
   */
  public abstract String getInputName();

  public abstract boolean setJVMName();

  public abstract String setHostnameInColectorxml(String machineName) throws Exception;

  static Class bootstrapLauncherClass;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Converts the checked exception into an Error with the original as cause, so it can be
      // thrown from field initializers.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
