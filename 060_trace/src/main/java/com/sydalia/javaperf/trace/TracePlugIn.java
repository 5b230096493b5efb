/*
 * Abstract trace plug-in, looked up by id through the plug-in manager, that hands callers its
 * trace manager.
 */
package com.sydalia.javaperf.trace;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

public abstract class TracePlugIn extends AbstractPlugIn
{
  public static TracePlugIn getInstance()
  {
    return (TracePlugIn)PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.trace");
  }

  /**
   * Package-private, so only classes in this package can subclass it.
   */
  TracePlugIn()
  {
    super();
  }

  public abstract TraceManager getTraceManager();
}
