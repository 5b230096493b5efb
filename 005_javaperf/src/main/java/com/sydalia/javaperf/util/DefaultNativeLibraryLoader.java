/*
 * Tries System.loadLibrary and hands any UnsatisfiedLinkError to processUnsatisfiedLinkError,
 * which only prints the stack trace.
 */
package com.sydalia.javaperf.util;

/**
 * Loads native libraries through System.loadLibrary.
 */
public class DefaultNativeLibraryLoader extends NativeLibraryLoader
{

  public DefaultNativeLibraryLoader()
  {
    super();
  }

  public void loadLibrary(String libname) throws UnsatisfiedLinkError
  {
    try
    {
      System.loadLibrary(libname);
    }
    catch (UnsatisfiedLinkError exception)
    {
      // The error is not rethrown, so loadLibrary returns normally even when loading fails, unless
      // a subclass overrides this handler to throw.
      processUnsatisfiedLinkError(libname, exception);
    }
  }

  public void processUnsatisfiedLinkError(String libname, UnsatisfiedLinkError exception)
  {
    exception.printStackTrace();
  }

}
