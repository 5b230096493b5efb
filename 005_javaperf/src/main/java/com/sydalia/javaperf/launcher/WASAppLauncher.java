package com.sydalia.javaperf.launcher;

import java.util.List;

/**
 * Entry point that prepends the WebSphere launcher class to the host arguments and delegates to
 * BootstrapLauncher.
 */
public class WASAppLauncher extends Launcher {
  public static void main(String[] arguments) {
    // Parse command line arguments
    BootstrapLauncherParameters bootstrapLauncherParameters = new BootstrapLauncherParameters(arguments);
    // Save host class arguments
    List narguments = bootstrapLauncherParameters.getArguments();
    // Add WebSphere launcher main class after the -D options, which the launcher reads before the
    // main class
    int at = 0;
    while (at < narguments.size() && ((String) narguments.get(at)).startsWith("-D")) at++;
    narguments.add(at, "com.ibm.ws.bootstrap.WSLauncher");
    // Put host class arguments back
    bootstrapLauncherParameters.setArguments(narguments);
    // Set launcher class.
    bootstrapLauncherParameters.setLauncherClassName(((wasAppLauncherClass == null) ? (wasAppLauncherClass = 
        classForName("com.sydalia.javaperf.launcher.WASAppLauncher")) : wasAppLauncherClass).getName());
    // Execute the bootstrap launcher
    BootstrapLauncher.main(bootstrapLauncherParameters);
  }

  static Class wasAppLauncherClass;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
