package com.sydalia.javaperf.apl;

import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.trace.LatentBootstrapTraceHandler;

/**
 * This plug-in provides access to the application launcher.
 * Internal use only.
 */
public abstract class APLPlugIn extends AbstractPlugIn
{
  static {
    // Set the latent trace handler, so that traces can be output
    // before the trace system is initialized.
    BootstrapTrace.setBootstrapTraceHandler(
          LatentBootstrapTraceHandler.getInstance());
  }

  /**
   * Looks the plug-in up by the package name under which it must be registered; the cast throws
   * ClassCastException if another type is registered there.
   */
  public static APLPlugIn getInstance()
  {
    // Returns null when no plug-in is registered under this name, so callers must check before
    // calling launch.
    return (APLPlugIn) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.apl");
  }

  /** Package-private constructor. */
  /*package*/ APLPlugIn()
  { }

  /**
   * Launch the application with the specified argument lists.
   *
   * @exception Exception The exception thrown by the launcher.
   */
  public abstract void launch(String[] applicationName,
                              String[] classpath,
                              String[] mainClass) throws Exception;
}
