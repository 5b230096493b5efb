package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;

/**
 * The runtime plug-in: it connects to the runtime agent of this or another JVM and serves the
 * requests of remote ones.
 */
public abstract class RuntimePlugIn extends AbstractPlugIn
{
  /**
   * Looks up the plug-in registered under the runtime package id.
   */
  public static RuntimePlugIn getInstance()
  {
    // The cast throws ClassCastException if a different kind of plug-in is registered under this
    // id.
    return (RuntimePlugIn)PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.runtime");
  }

  public abstract RuntimeAgent connect(InetAddress host, int port, ClientType clientType);

  /**
   * The location is parsed as a URL; a malformed one throws MalformedURLException.
   */
  public abstract RuntimeAgent connect(String location, ClientType clientType) throws MalformedURLException;

  public abstract RuntimeAgent connect(ClientType clientType);

  /**
   * Serves the requests read from in, writing the answers to out.
   */
  public abstract void process(InputStream in, OutputStream out) throws IOException, ClassNotFoundException;
}
