package com.sydalia.javaperf.launcher;

/**
 * Creates a ClassLoader for the AS environment
 */
public class BootstrapClassLoaderFactory implements ClassLoaderFactory {

    /*
     ******************************************************
     * Public methods.
     ******************************************************
     */

    /**
     * Returns the system ClassLoader
     * @param bootstrapLauncherParameters the launcher parameters
     * @return a ClassLoader
     */
    public ClassLoader createClassLoader(BootstrapLauncherParameters bootstrapLauncherParameters) {
        // Every call returns the same system loader; no URLs are added and the parameters are
        // ignored.
        return ClassLoader.getSystemClassLoader();
    }

}
