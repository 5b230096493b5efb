/*
 * Installs one instance into a cluster on its own thread. The constructor stores the cluster name,
 * the instance name and the installation home. run then calls runInfraUtils installClusterInstance
 * with those two names, using the Windows or Unix script variant. A failed result is turned into
 * an exception and reported only through the trace and a printed stack trace, so the thread that
 * started it never learns the outcome.
 */
package com.sydalia.javaperf.launcher;

import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.bootstrap.util.TimedOSProcess;

import java.io.File;

public class InstanceInstallation implements Runnable
{

  private String mClusterName;
  private String mInstanceName;
  private String mHomeDirectory;

  public InstanceInstallation(String ClusterName, String InstanceName, String homeDirectory)
  {
    mClusterName = ClusterName;
    mInstanceName = InstanceName;
    mHomeDirectory = homeDirectory;
  }

  /**
   * This trace is shared by all instances and created when the class is initialized. It loads this
   * class by name through classForName and caches it in instanceInstallationClass.
   */
  private static final BootstrapTrace trace =
      BootstrapTrace.getInstance(
          InstanceInstallation.instanceInstallationClass == null
              ? (InstanceInstallation.instanceInstallationClass =
                  InstanceInstallation.classForName(
                      "com.sydalia.javaperf.launcher.InstanceInstallation"))
              : InstanceInstallation.instanceInstallationClass);

  public void run()
  {
    try
    {
      trace.log(
          BootstrapTraceLevel.VERBOSE,
          new StringBuffer()
              .append("installing instance - ")
              .append(mInstanceName)
              .append(" on cluster - ")
              .append(mClusterName)
              .toString());
      String fs = File.separator;
      boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("window") != -1;
      String bracket = isWindows ? "\"" : "";
      String scriptSuffix = isWindows ? "bat" : "sh";
      String executionString =
          new StringBuffer()
              .append(bracket)
              .append(mHomeDirectory)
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
              .append(" installClusterInstance ")
              .append(mClusterName)
              .append(" ")
              .append(mInstanceName)
              .toString();
      TimedOSProcess.ProcResult procResult =
          TimedOSProcess.runProcInTimeLimit(executionString, mHomeDirectory);
      // A failed process becomes an exception that carries the tool's stdout. The catch below then
      // logs it, so the output is kept in the trace.
      if (!procResult.isSuccess())
      {
        throw new Exception(
            new StringBuffer().append("Process runInfraUtils failed:").append(procResult.getStdout()).toString());
      }
      return;
    }
    catch (Exception e)
    {
      // Any exception from building or running the command is traced at ERROR and printed. run
      // then ends normally, so nothing reaches the thread's uncaught-exception handling.
      trace.log(BootstrapTraceLevel.ERROR, "Was unable to retrieve config files", e);
      e.printStackTrace();
    }
  }

  static Class instanceInstallationClass;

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
    throw (T) e;
  }
}
