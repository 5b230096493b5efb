package com.sydalia.javaperf.launcher;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

/**
 * Base of the launcher plug-in, looked up through the <CODE>PlugInManager</CODE>.
 */
public abstract class LauncherPlugIn extends AbstractPlugIn
{

  /**
   * Returns the plug-in registered under the launcher package name; the cast fails if a different
   * type is registered there.
   */
  public static LauncherPlugIn getInstance()
  {
    return (LauncherPlugIn) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.launcher");
  }

  /**
   * Package-private, so only classes in this package can extend it.
   */
  LauncherPlugIn() {}
}
