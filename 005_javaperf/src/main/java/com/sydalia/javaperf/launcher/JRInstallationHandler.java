/*
 * Sets up an instance for a JR installation, where names come from properties and the local host,
 * not from files. The cluster name is the JVM name and the server name is the host name.
 * isClustered always answers true, and setHostnameInColectorxml does nothing. setJVMName works out
 * these names once and points indepth.j2ee.server at precise.home plus the J2EE config path and
 * the full instance name. installInstance0 then copies the default JVM's config folder to a folder
 * named after the full instance.
 */
package com.sydalia.javaperf.launcher;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** Handle installation of new instance for JR installation */
public class JRInstallationHandler extends ServerInstallationHandler
{

  private String inputName = null;
  private boolean setJVMName = false;
  private String hostName = null;
  private String mServerName;
  private String mFullinstanceName;

  public boolean setJVMName()
  {
    log("starting setJVMName");
    // The flag is set before any work, so only the first call computes the names and returns true,
    // even if it throws part-way. Later calls return false.
    if (!setJVMName)
    {
      setJVMName = true;
      log("setJVMName is true");

      String preciseHomePath =
          BootstrapProperties.getInstance().getProperty("precise.home");

      //set server name
      mServerName = getMachineName();
      log(new StringBuffer().append("mServerName:").append(mServerName).toString());

      //[1] get jvm name
      inputName = BootstrapProperties.getInstance().getProperty("jvm.name");
      String weblogicName =
          BootstrapProperties.getInstance().getProperty("weblogic.Name");
      boolean isWeblogic = (weblogicName != null) && (!"".equals(weblogicName));
      String websphereName =
          BootstrapProperties.getInstance().getProperty("websphere.Name");
      boolean isWebsphere = (websphereName != null) && (!"".equals(websphereName));

      //note that here we assume that is we were able to retrieve JVM name from configuration then its ok
      if (inputName == null)
      {
        if (isWeblogic)
        {
          inputName = weblogicName;
        }
        else if (isWebsphere)
        {
          inputName = websphereName;
        }
        else
        {
          inputName = mServerName;
        }
        BootstrapProperties.getInstance()
            .setProperty("jvm.name", inputName);
      }
      // getClusterName returns inputName, so the full name repeats the JVM name. For example,
      // weblogic.Name ms1 with no jvm.name gives ms1_ms1, and no names at all on host hostA gives
      // hostA_hostA.
      mFullinstanceName = new StringBuffer().append(getClusterName()).append("_").append(inputName).toString();

      log(new StringBuffer().append("inputName:").append(inputName).toString());
      log(new StringBuffer().append("mFullinstanceName:").append(mFullinstanceName).toString());

      String JVMConfigurationDirectory =
          new StringBuffer()
              .append(preciseHomePath)
              .append(File.separator)
              .append(ConfigManager.J2EE_CONFIG_PATH)
              .append(mFullinstanceName)
              .toString();

      log(new StringBuffer().append("JVMConfigurationDirectory:").append(JVMConfigurationDirectory).toString());

      BootstrapProperties.getInstance()
          .setProperty("indepth.j2ee.server", JVMConfigurationDirectory);

      log(new StringBuffer().append("indepth.j2ee.server reset to:").append(JVMConfigurationDirectory).toString());

      return true;
    }
    return false;
  }

  public String setHostnameInColectorxml(String homeDirectory) throws Exception
  {
    return null;
  }

  /**
   * Cluster and JVM name are the same value here. The result is null until setJVMName has run.
   */
  public String getClusterName()
  {
    return getInputName();
  }

  public String getFullInstanceName()
  {
    return mFullinstanceName;
  }

  public String getInputName()
  {
    return inputName;
  }

  public String getMachineName()
  {
    try
    {
      // The host name is looked up once and cached. If the lookup fails, "localhost" is returned
      // but not cached, so the next call tries again.
      if (hostName == null)
      {
        InetAddress localMachine = InetAddress.getLocalHost();
        hostName = localMachine.getHostName();
      }
      return hostName;
    }
    catch (UnknownHostException e)
    {
      return "localhost";
    }
  }

  public String getServerName()
  {
    return mServerName;
  }

  public boolean isClustered()
  {
    return true;
  }

  public static void log(Object o)
  {
    // Prints only when indepth.j2ee.verbose is "true" in any letter case. A Throwable is printed
    // with its toString and then its stack trace.
    if ("true".equalsIgnoreCase(BootstrapProperties.getInstance().getProperty("indepth.j2ee.verbose")))
    {
      String prefix = "JRInstallationHandler==>";
      if (o instanceof Throwable)
      {
        System.out.println(new StringBuffer().append(prefix).append("\t").append(((Throwable) o).toString()).toString());
        ((Throwable) o).printStackTrace();
      }
      else
      {
        System.out.println(new StringBuffer().append(prefix).append("\t").append(o).toString());
      }
    }

  }

  /** install server */
  @Override
  protected void installInstance0()
  {
    ServerInstallationHandler.getInstance().setJVMName();
    File copyFrom = new File(ConfigManager.getConfigDirectoryName(), ConfigManager.getDefaultJVMID());
    File copyTo = new File(ConfigManager.getConfigDirectoryName(), ServerInstallationHandler.getInstance().getFullInstanceName());
    try
    {
      // The copy runs only after setJVMName has fixed the full instance name that names the target
      // folder. An IOException is printed and not passed on, so a partial copy goes unreported to
      // the caller.
      FileUtil.copyDir(copyFrom, copyTo);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}
