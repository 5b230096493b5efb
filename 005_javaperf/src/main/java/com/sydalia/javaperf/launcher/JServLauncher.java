package com.sydalia.javaperf.launcher;

import java.util.List;

public class JServLauncher extends Launcher
{

  /**Entry point.*/
  public static void main(String[] arguments)
  {
    BootstrapLauncherParameters bootstrapLauncherParameters = new BootstrapLauncherParameters(arguments);
    List narguments = bootstrapLauncherParameters.getArguments();
    // getArguments must return a modifiable List for this insert to work. The engine's class goes
    // after the -D options, which the launcher reads before the main class.
    int at = 0;
    while (at < narguments.size() && ((String) narguments.get(at)).startsWith("-D")) at++;
    narguments.add(at, "org.apache.jserv.JServ");
    bootstrapLauncherParameters.setArguments(narguments);
    bootstrapLauncherParameters.setLauncherClassName(
        (jservLauncherClass == null
            ? (jservLauncherClass =
                JServLauncher.classForName(
                    "com.sydalia.javaperf.launcher.JServLauncher"))
            : jservLauncherClass)
            .getName());
    BootstrapLauncher.main(bootstrapLauncherParameters);
  }

  static Class jservLauncherClass;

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
