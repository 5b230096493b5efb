/*
 * Registers two class-loader sources with the metrics Engine during WebSphere service
 * initialization, then registers this object as a startup class and prints a banner. The first
 * source returns the thread context loader captured during initialize. The second returns the
 * loader that defined this class; it is looked up by name on first use and then cached in a static
 * field. shutdown does nothing.
 */
package com.sydalia.javaperf.extensions.websphere;

import com.ibm.websphere.runtime.CustomService;
import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;
import com.sydalia.javaperf.metrics.StartupClass;

import java.util.Properties;

public class PreciseMetricPluginLoader implements CustomService, StartupClass {
    public PreciseMetricPluginLoader() {
    }

    public void initialize(Properties props) throws Exception {
        // Captured once here so the extension keeps returning the loader that was current during
        // initialize, whichever thread later asks for it.
        final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        Engine.getInstance().addEngineClassLoaderExtension(new EngineClassLoaderExtension() {
            public ClassLoader getClassLoader() {
                return contextClassLoader;
            }
        });

        Engine.getInstance().addEngineClassLoaderExtension(new EngineClassLoaderExtension() {
            public ClassLoader getClassLoader() {
                // The first call resolves the class by name and stores it in pluginLoaderClass,
                // and later calls reuse the stored Class.
                return pluginLoaderClass == null ? (pluginLoaderClass = loadClass("com.sydalia.javaperf.extensions.websphere.PreciseMetricPluginLoader")).getClassLoader() : pluginLoaderClass.getClassLoader();
            }
        });
        Engine.getInstance().registerStartupClass(this.getClass().getName(), this);
        System.out.println("----------------------------------------------");
        System.out.println("Precise for J2EE");
        System.out.println("WAS Metric Plugin is now loaded ");
        System.out.println("----------------------------------------------");
    }

    public void shutdown() throws Exception {
    }

    static Class pluginLoaderClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Wrapping the checked exception in an Error lets getClassLoader call this without
            // declaring a throws clause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
