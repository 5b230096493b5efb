package com.sydalia.javaperf.launcher;

/**
 * This interface is to be implemented by class loader factories used by the BootstrapLauncher
 */
public interface ClassLoaderFactory {

    /*
     ******************************************************
     * Public methods.
     ******************************************************
     */

    /**
     * Create a Classloader
     * @param bootstrapLauncherParameters the arguments
     * @return the classloader
     * @throws CommandException in case of a failure
     */
  public ClassLoader createClassLoader(BootstrapLauncherParameters bootstrapLauncherParameters) throws CommandException;
  
}
