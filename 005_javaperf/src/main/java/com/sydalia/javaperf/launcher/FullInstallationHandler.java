/*
 * Sets up one J2EE server instance for a full installation. It reads the local machine name from
 * infra/listener/etc/i3fp.xml and derives the cluster, server and full instance names from
 * bootstrap properties. It then moves indepth.j2ee.server to a per-instance config folder and runs
 * external tools from the installation home: registry registration for a non-clustered instance,
 * config-folder creation, and a psin_infra request for config files. For a clustered instance
 * whose request succeeded, it starts InstanceInstallation on a new thread. installInstance0 orders
 * these steps, because setJVMName reads values that setHostnameInColectorxml and checkIsWebsphere
 * produce first.
 */
package com.sydalia.javaperf.launcher;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.bootstrap.util.TimedOSProcess;
import com.sydalia.javaperf.launcher.trace.BootstrapTrace;
import com.sydalia.javaperf.launcher.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.log.CommandServer;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.javaperf.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/** Handle installation of new instance for full installation */
public class FullInstallationHandler extends ServerInstallationHandler
{

  private String mSerialNumber = "";
  private String mClusterName;
  private String mServerName;
  private String mFullinstanceName = "";
  private boolean isWeblogic = false;
  private boolean isClustered = false;
  private String inputName = "";
  private String mMachineName;
  private final String fs = File.separator;
  /**
   * Gets the trace for the BootstrapLauncher class. The first time, it loads that class by name
   * and caches it in the static bootstrapLauncherClass, so later instances reuse the same Class
   * object. If the class cannot be loaded, a NoClassDefFoundError comes out of classForName while
   * this object is being built.
   */
  private final BootstrapTrace trace =
      BootstrapTrace.getBootstrapTrace(
          bootstrapLauncherClass == null
              ? (bootstrapLauncherClass =
                  FullInstallationHandler.classForName(
                      "com.sydalia.javaperf.launcher.BootstrapLauncher"))
              : bootstrapLauncherClass);

  /**
   * Runs the installation steps in a fixed order. The machine name and websphere.Name are resolved
   * before setJVMName, which builds names from them, and the config folder is created before
   * psin_infra writes under it. Any Throwable jumps to the catch at the end and skips the steps
   * that remain.
   */
  protected void installInstance0()
  {
    String fs = File.separator;
    String homeDirectory = "";

    // Any os.name that contains "window", ignoring case, counts as Windows. There, the script
    // paths are wrapped in double quotes and .bat scripts are called; everywhere else, paths stay
    // unquoted and .sh scripts are used.
    boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("window") != -1;
    boolean isUnix = !isWindows;
    String bracket = isWindows ? "\"" : "";
    String scriptSuffix = isWindows ? "bat" : "sh";
    try
    {
      File j2eeHome = new File(ConfigManager.getHomeDirectoryName());
      // The installation home is the grandparent of the J2EE home. For a J2EE home of
      // /opt/p/products/j2ee it is /opt/p, which is why the later commands look under
      // products/j2ee/bin and infra/bin of that folder.
      homeDirectory = j2eeHome.getParentFile().getParent();
      System.setProperty("I3_ROOT_FOLDER", homeDirectory);
      ServerInstallationHandler.getInstance().setHostnameInColectorxml(homeDirectory);

      // Only the side effect is used here: checkIsWebsphere stores websphere.Name in
      // BootstrapProperties, which setJVMName reads on the next step, so this call must come
      // first.
      checkIsWebsphere(homeDirectory);

      ServerInstallationHandler.getInstance().setJVMName();

      // Only a non-clustered instance records its real name. The key combines the machine name and
      // the full instance name, and the value is the input name, so the registry maps the instance
      // back to the folder name it was started with.
      if (! ServerInstallationHandler.getInstance().isClustered())
      {
        // register the real instance name in the registry with the setRegistryValue tool
        String registryKey =
            new StringBuffer()
                .append("/registry/instances/j2ee/")
                .append(ServerInstallationHandler.getInstance().getMachineName())
                .append("/")
                .append(ServerInstallationHandler.getInstance().getFullInstanceName())
                .append("/settings/real-instance-name")
                .toString();
        String registryValue = ServerInstallationHandler.getInstance().getInputName();
        // The key and value are appended unquoted after the script path. Under home /opt/p on Unix
        // this gives /opt/p/products/j2ee/bin/runInfraUtils.sh setRegistryValue
        // /registry/instances/j2ee/<machine>/<instance>/settings/real-instance-name <input>.
        String executionString =
            new StringBuffer()
                .append(bracket)
                .append(homeDirectory)
                .append(fs)
                .append("products")
                .append(fs)
                .append("j2ee")
                .append(fs)
                .append("bin")
                .append(fs)
                .append("runInfraUtils.")
                .append(scriptSuffix)
                .append(bracket)
                .append(" setRegistryValue ")
                .append(registryKey)
                .append(" ")
                .append(registryValue)
                .toString();
        TimedOSProcess.runProcInTimeLimit(executionString, homeDirectory);
      }

      // By this point setJVMName has rewritten indepth.j2ee.server, so this File is the
      // per-instance config folder and not the folder the process was started with.
      File ConfigDirectory =
          new File(BootstrapProperties.getInstance().getProperty("indepth.j2ee.server"));
      if (!ConfigDirectory.exists())
      {
        trace.log(
            BootstrapTraceLevel.DEBUG,
            new StringBuffer()
                .append("creating instance config dir ")
                .append(ConfigDirectory.getPath())
                .toString());
        // File.mkdir creates only the last path level, so the parent must already exist. A failure
        // throws into the catch below, and no config files are requested.
        if (!ConfigDirectory.mkdir())
        {
          throw new Exception("Could not create config folder");
        }
        // The chmod runs only on a non-Windows system, so processes running under other accounts
        // can write into the new folder.
        if (isUnix)
        {
          trace.log(BootstrapTraceLevel.DEBUG, "chmod 777 on instance config dir");
          String chmodString =
              new StringBuffer()
                  .append(homeDirectory)
                  .append(fs)
                  .append("products")
                  .append(fs)
                  .append("j2ee")
                  .append(fs)
                  .append("bin")
                  .append(fs)
                  .append("doChmod.sh 777 ")
                  .append(ConfigDirectory.getPath())
                  .toString();
          TimedOSProcess.runProcInTimeLimit(chmodString, homeDirectory);
        }
      }
      else
      {
        trace.log(
            BootstrapTraceLevel.DEBUG,
            new StringBuffer()
                .append("instance config dir exists ")
                .append(ConfigDirectory.getPath())
                .toString());
      }

      String psin_infraSuffix = isWindows ? ".exe" : "";
      // Asks psin_infra for the j2ee-config files of the cluster, named by the -request-data
      // argument. The target folder is <J2EE home>/config/<full instance name>, quoted on Windows,
      // since paths there often contain spaces.
      String executionString =
          new StringBuffer()
              .append(bracket)
              .append(homeDirectory)
              .append(fs)
              .append("infra")
              .append(fs)
              .append("bin")
              .append(fs)
              .append("psin_infra")
              .append(psin_infraSuffix)
              .append(bracket)
              .append(" -files-request -service-id in-cluster-simple -request-type  j2ee-config -target-folder ")
              .append(bracket)
              .append(j2eeHome)
              .append(fs)
              .append("config")
              .append(fs)
              .append(ServerInstallationHandler.getInstance().getFullInstanceName())
              .append(bracket)
              .append(" ")
              .append("-request-data ")
              .append(ServerInstallationHandler.getInstance().getClusterName())
              .toString();
      TimedOSProcess.ProcResult pr =
          TimedOSProcess.runProcInTimeLimit(executionString, homeDirectory);
      // The request counts as successful when its stdout contains "success" in any letter case.
      // Only a clustered instance then goes on to be installed into its cluster.
      if (pr.getStdout().toLowerCase().indexOf("success") != -1
          && ServerInstallationHandler.getInstance().isClustered())
      {

        // The cluster installation runs on its own thread, and installInstance0 returns without
        // waiting for it. Its result is only visible in the trace that InstanceInstallation
        // writes.
        Thread instanceInstallationThread =
            new Thread(
                new InstanceInstallation(
                    ServerInstallationHandler.getInstance().getClusterName(),
                    ServerInstallationHandler.getInstance().getServerName(),
                    homeDirectory));
        instanceInstallationThread.start(); // install instance

      }
      return;
    }
    catch (Throwable e)
    {
      // Every failure ends here and is printed to stdout, printed as a stack trace and traced at
      // WARNING. The method still returns normally, so the caller cannot tell whether the
      // installation worked.
      System.out.println("Was unable to retrieve config files");
      e.printStackTrace();
      trace.log(BootstrapTraceLevel.WARNING, "Was unable to retrieve config files", e);
    }
  }

  /**
   * Finds a WebSphere server name on the command line of the current process. It runs the
   * auto-discovery ad_ps tool for the PID from CommandServer. If the output contains the WsServer
   * main class, it takes the fourth argument after it and stores that value as websphere.Name. The
   * method returns null if nothing is found or if anything throws.
   */
  private static String checkIsWebsphere(String homeDirectory)
  {
    String webSphereName = null;
    try
    {
      boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("window") != -1;
      String bracket = isWindows ? "\"" : "";
      String scriptSuffix = isWindows ? "bat" : "sh";
      String fs = File.separator;

      // execute ad_ps.sh -p <PID>
      int process_id = CommandServer.getPID();
      // The spaces on both sides ensure that the class name is matched as a whole token and that
      // the remaining text starts at the first argument.
      String WEBSPHERE_INFIX = " com.ibm.ws.runtime.WsServer ";
      String executionString =
          new StringBuffer()
              .append(bracket)
              .append(homeDirectory)
              .append(fs)
              .append("products")
              .append(fs)
              .append("auto-discovery")
              .append(fs)
              .append("toolkit")
              .append(fs)
              .append("ad_ps.")
              .append(scriptSuffix)
              .append(bracket)
              .append(" -p ")
              .append(process_id)
              .toString();
      TimedOSProcess.ProcResult procResult =
          TimedOSProcess.runProcInTimeLimit(executionString, homeDirectory);

      // find the websphere name
      if (procResult.getStdout() != null)
      {
        int position = procResult.getStdout().indexOf(WEBSPHERE_INFIX);
        if (position != -1)
        {
          String arguments =
              procResult.getStdout().substring(position + WEBSPHERE_INFIX.length());
          // websphere name is the 4th argument
          webSphereName = getArgumentByPlace(3, arguments, true);
          BootstrapProperties.getInstance().setProperty("websphere.Name", webSphereName);
        }
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    return webSphereName;
  }

  /**
   * Returns the token found after skip whitespace-separated or double-quoted tokens, or null if
   * arguments is null or runs out of tokens. A quoted token is returned without its quotes. With
   * isLast set, a final token that has no closing space or quote is still returned, trimmed.
   */
  private static String getArgumentByPlace(int skip, String arguments, boolean isLast)
  {
    if (arguments == null)
    {
      return null;
    }
    String endSign = "";
    for (int i = 0; i < skip; i++)
    {
      // A leading quote makes the closing quote the delimiter, and the search starts after the
      // opening quote. Otherwise the next space ends the token. The rest is trimmed, so the next
      // pass starts at a token and not at blanks.
      endSign = arguments.startsWith("\"") ? "\"" : " ";
      int startSearch = arguments.startsWith("\"") ? 1 : 0;
      int position = arguments.indexOf(endSign, startSearch);
      if (position == -1)
      {
        return null;
      }
      arguments = arguments.substring(position + 1).trim();
    }
    endSign = arguments.startsWith("\"") ? "\"" : " ";
    int startSearch = arguments.startsWith("\"") ? 1 : 0;
    int position = arguments.indexOf(endSign, startSearch);
    if (position == -1)
    {
      // A token with nothing after it has no delimiter to find. Only when the caller marks it as
      // the last argument is it taken as the text that remains.
      if (isLast)
      {
        String last = arguments.trim();
        return last;
      }
      else
      {
        return null;
      }
    }
    String first = arguments.substring(startSearch, position);
    first = first.trim();
    return first;
  }

  /** Full installation configuration */
  public boolean setJVMName()
  {
    // An empty full instance name marks the first call, because every branch below sets it to a
    // value. Later calls change nothing and return false. A missing indepth.j2ee.server also
    // returns true but sets no names, so the next call tries again.
    if (mFullinstanceName.equals(""))
    {
      String origPath = BootstrapProperties.getInstance().getProperty("indepth.j2ee.server");
      if (origPath == null)
      {
        // no path - return
        return true;
      }

      String weblogicName =
          BootstrapProperties.getInstance().getProperty("weblogic.Name");
      String Clustered =
          BootstrapProperties.getInstance().getProperty("isClustered");

      // WebLogic counts only with a non-empty weblogic.Name. Clustering counts only when
      // isClustered is "true" in any letter case; any other value, or none, means not clustered.
      isWeblogic = (weblogicName != null) && (!"".equals(weblogicName));
      isClustered = (Clustered != null) && (Clustered.equalsIgnoreCase("true"));

      String websphereName =
          BootstrapProperties.getInstance().getProperty("websphere.Name");

      boolean isWebSphere = (websphereName != null) && (!"".equals(websphereName));

      // The input name comes from the last component of the original config path, as ConfigManager
      // yields it, for example app1 from /opt/p/config/app1.
      inputName = ConfigManager.getLastComponentOfPath(origPath);

      // In a cluster, the input name is the cluster name and the server name comes from WebLogic,
      // then WebSphere, then a generated name. With weblogic.Name srv1 and input app1, the server
      // is srv1 and the full instance name is app1_srv1.
      if (isClustered)
      {
        mClusterName = inputName;
        if (isWeblogic)
        {
          mServerName = weblogicName;
          mFullinstanceName = new StringBuffer().append(mClusterName).append("_").append(weblogicName).toString();
        }
        else if (isWebSphere)
        {
          mServerName = websphereName;
          mFullinstanceName = new StringBuffer().append(mClusterName).append("_").append(websphereName).toString();
        }
        else
        {
          //generate serial number and update cache
          mSerialNumber = updateJVMIDCache(mClusterName);
          mServerName = new StringBuffer().append(mMachineName).append("_").append(mSerialNumber).toString();
          mFullinstanceName = new StringBuffer().append(mClusterName).append("_").append(mServerName).toString();
        }
      }
      else
      {
        // Outside a cluster, the input name is both the server and the full instance name, and the
        // cluster name is built from the machine. Machine hostA and input app1 give the cluster
        // hostA_app1.
        mServerName = inputName;
        mClusterName = new StringBuffer().append(mMachineName).append("_").append(mServerName).toString();
        mFullinstanceName = inputName;
      }

      // Keeps origPath up to and including the character at the index that Utilities returns, then
      // appends the full instance name. For /opt/p/config/app1 and app1_srv1 this gives
      // /opt/p/config/app1_srv1.
      String JVMConfigurationDirectory =
          new StringBuffer()
              .append(origPath.substring(0, Utilities.getLastIndexOfFileSeparatorInDirectoryPath(origPath) + 1))
              .append(mFullinstanceName)
              .toString();
      BootstrapProperties.getInstance().setProperty("indepth.j2ee.server", JVMConfigurationDirectory);
      return true;
    }
    return false;
  }

  /**
   * This flag is set only after a machine name has been read, so a call that throws leaves it
   * false and the next call reads the file again.
   */
  private boolean setMachineName_RunOnce = false;

  /** For full installation */
  public String setHostnameInColectorxml(String homeDirectory) throws Exception
  {
    // Reads the machine name from i3fp.xml only once and caches it in mMachineName, which
    // setJVMName uses when it builds cluster and server names. Later calls return the cached
    // value.
    if (!setMachineName_RunOnce)
    {
      String i3fpPath =
          new StringBuffer()
              .append(homeDirectory)
              .append(fs)
              .append("infra")
              .append(fs)
              .append("listener")
              .append(fs)
              .append("etc")
              .append(fs)
              .append("i3fp.xml")
              .toString();
      String collectorxmlPath =
          new StringBuffer()
              .append(homeDirectory)
              .append(fs)
              .append("products")
              .append(fs)
              .append("j2ee")
              .append(fs)
              .append("config")
              .append(fs)
              .append("collector.xml")
              .toString();

      //constant data
      final String LOCAL_MACHINE_START = "<local-machine>";
      final String LOCAL_MACHINE_END = "</local-machine>";
      final String HOSTNAME_REPLACE_STRING = "localhost";

      //temp data
      String line = "";
      String i3fpPathString = "";

      //open i3fp.xml file and read content into a string for parsing convenience.
      try
      {
        //open i3fp.xml
        File inFile = new File(i3fpPath);
        // The whole file is joined into one string, with a newline after each line, so that the
        // tag search below can span line breaks.
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inFile)));

        while ((line = br.readLine()) != null)
        {
          i3fpPathString = new StringBuffer().append(i3fpPathString).append(line).toString();
          i3fpPathString = new StringBuffer().append(i3fpPathString).append("\n").toString();
        }
        br.close();
      }
      catch (FileNotFoundException ex)
      {
        trace.log(
            BootstrapTraceLevel.ERROR,
            new StringBuffer().append("can not open i3fp.xml at ").append(i3fpPath).toString());
        throw ex;
      }
      catch (IOException ex)
      {
        trace.log(
            BootstrapTraceLevel.ERROR,
            new StringBuffer().append("can not read i3fp.xml at ").append(i3fpPath).toString());
        throw ex;
      }

      //retrieve the local machine name from i3fp.xml
      int indexStart = 0;
      // A missing <local-machine> start tag is traced and then raised as an Exception with no
      // message. The caller installInstance0 catches it, and no name is cached.
      if ((indexStart = i3fpPathString.indexOf(LOCAL_MACHINE_START)) < 0)
      {
        trace.log(
            BootstrapTraceLevel.ERROR,
            new StringBuffer()
                .append("can not find local-machine xml element in i3fp.xml - ")
                .append(i3fpPath)
                .toString());
        throw new Exception();
      }
      // The name is the raw text between the first start tag and the first end tag, untrimmed.
      // <local-machine>hostA</local-machine> yields hostA.
      indexStart += LOCAL_MACHINE_START.length();
      int indexEnd = i3fpPathString.indexOf(LOCAL_MACHINE_END);
      String localMachineName = i3fpPathString.substring(indexStart, indexEnd);
      mMachineName = localMachineName;
      setMachineName_RunOnce = true;
    }
    return mMachineName;
  }

  public String getClusterName()
  {
    return mClusterName;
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
    return mMachineName;
  }

  public String getServerName()
  {
    return mServerName;
  }

  public boolean isClustered()
  {
    return isClustered;
  }

  /**
   * Filled lazily by the trace field initializer the first time an instance is built. Later
   * instances reuse the cached value.
   */
  static Class bootstrapLauncherClass;

  /* loads a class by name for the cached class reference */
  static Class classForName(String className)
  {
    try
    {
      try
      {
        return Class.forName(className);
      }
      catch (ClassNotFoundException exception)
      {
        // The ClassNotFoundException becomes the cause of a NoClassDefFoundError. The outer catch
        // then hands every Throwable, this one included, to rethrow, which passes it on unchanged.
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(exception);
      }
    }
    catch (Throwable e)
    {
      throw rethrow(e);
    }
  }

  /* hack to rethrow as a runtime exception without wrapping and without catching */
  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
  {
    // The unchecked cast to the type parameter lets a checked Throwable leave without a throws
    // clause, because the caller's T is taken to be unchecked. The RuntimeException return type
    // lets callers write throw rethrow(e) so the compiler sees that the path ends.
    throw (T) e;
  }
}
