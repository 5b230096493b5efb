package com.sydalia.javaperf.util;

/**
 * Loads the agent's native libraries; the launcher may set its own loader in place of the
 * default one.
 */
public abstract class NativeLibraryLoader
{
  public static synchronized NativeLibraryLoader getInstance()
  {
    // Created lazily, so a loader that the launcher sets before first use replaces the default.
    if (instance == null)
      instance = new DefaultNativeLibraryLoader();
    return instance;
  }

  public static synchronized void setInstance(NativeLibraryLoader nativeLibraryLoader)
  {
    // Setting null makes the next getInstance create the default loader again.
    instance = nativeLibraryLoader;
  }

  protected NativeLibraryLoader()
  {
  }

  public abstract void loadLibrary(String libname) throws UnsatisfiedLinkError;

  public abstract void processUnsatisfiedLinkError(String libname, UnsatisfiedLinkError exception);

  private static NativeLibraryLoader instance;
}
