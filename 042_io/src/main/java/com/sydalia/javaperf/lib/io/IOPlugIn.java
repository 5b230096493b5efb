package com.sydalia.javaperf.lib.io;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

/**
 * The I/O plug-in: file operations that need native code go through its IOJNI0, which a plug-in
 * with its own native library may replace.
 */
public class IOPlugIn extends AbstractPlugIn
{
  /**
   * PlugInIOJNI0 serves until setIOJNI0 replaces it.
   */
  private IOJNI0 ioJNI0 = PlugInIOJNI0.getInstance();

  /**
   * Returns null when the plug-in is not registered.
   */
  public static IOPlugIn getInstance()
  {
    return (IOPlugIn) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.lib.io");
  }

  public synchronized void setIOJNI0(IOJNI0 ioJNI0)
  {
    this.ioJNI0 = ioJNI0;
  }

  public void setFilePermissions(String filePath, int permissions)
  {
    IOJNI0 ioJNI0;

    // The reference is read under the lock, but the native call runs outside it, so a slow call
    // does not hold up setIOJNI0.
    synchronized (this) {
      ioJNI0 = this.ioJNI0;
    }
    ioJNI0.setFilePermissions(filePath, permissions);
  }
}
