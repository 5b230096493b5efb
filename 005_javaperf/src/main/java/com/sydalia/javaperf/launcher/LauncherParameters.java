/*
 * Holds what is needed to start an application: the main class, its arguments, system properties,
 * a server ID and a JAR file. The properties and the argument array are returned as clones, so
 * callers cannot change the stored values through what they get back. The constructor takes only
 * the server ID from the bootstrap parameters; every other value starts empty or null until its
 * setter is called.
 */
package com.sydalia.javaperf.launcher;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

/**
 * Defines the set of parameters required to launch an application.
 */

public class LauncherParameters
{

  private Properties systemProperties = new Properties();
  private String mainClassName;
  /**
   * Starts as the shared empty array, and setArguments falls back to it for null. Sharing it works
   * because an empty array has nothing to change.
   */
  private String[] arguments = LauncherParameters.defaultArguments;
  private String serverID;
  private File jarFile;
  private static final String[] defaultArguments = (new String[] {});

  public Properties getSystemProperties()
  {
    // Properties.clone gives a new table with the same entries, so adding to or removing from the
    // result leaves these properties unchanged.
    return (Properties) systemProperties.clone();
  }

  public void setSystemProperty(String name, String value)
  {
    systemProperties.setProperty(name, value);
  }

  public String getMainClassName()
  {
    return mainClassName;
  }

  public void setMainClassName(String mainClassName)
  {
    this.mainClassName = mainClassName;
  }

  public File getJARFile()
  {
    return jarFile;
  }

  public void setJARFile(File jarFile)
  {
    this.jarFile = jarFile;
  }

  public String[] getArguments()
  {
    try
    {
      return arguments.clone();
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  public void setArguments(String[] arguments)
  {
    // A null argument array becomes the empty array, so getArguments and toString never see null.
    // A non-null array is kept as it is, not copied.
    if (arguments == null)
    {
      arguments = defaultArguments;
    }
    this.arguments = arguments;
  }

  public String getServerID()
  {
    return serverID;
  }

  public void setServerID(String serverID)
  {
    this.serverID = serverID;
  }

  LauncherParameters(BootstrapLauncherParameters boostrapLauncherParameters)
  {
    serverID = boostrapLauncherParameters.getServerID();
  }

  public String toString()
  {
    return String.valueOf(
        Arrays.asList(
            new Object[]
            {
              "mainClassName",
              mainClassName,
              "arguments",
              Arrays.asList(arguments),
              "systemProperties",
              systemProperties,
              "serverID",
              serverID
            }));
  }

  /* hack to rethrow as a runtime exception without wrapping and without catching */
  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
  {
    throw (T) e;
  }
}
