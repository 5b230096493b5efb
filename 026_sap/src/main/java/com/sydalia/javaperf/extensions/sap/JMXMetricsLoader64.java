/*
 * Registers class loaders with the engine singleton, registers this instance as a startup class,
 * then prints a banner. It adds two loaders: the thread context loader captured when init runs,
 * and the loader that defines this plugin class, which is looked up on first request.
 */
package com.sydalia.javaperf.extensions.sap;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;

/** Initializes the plugin and registers its class loaders with the engine */
public class JMXMetricsLoader64 {
    public void init() throws Exception {
        // (1) Register custom classloader tied with current thread's class loader
        final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        Engine.getInstance().addEngineClassLoaderExtension(new EngineClassLoaderExtension() {
            public ClassLoader getClassLoader() {
                return contextClassLoader;
            }
        });

        // (2) Register the class loader that loaded this plugin class
        Engine.getInstance().addEngineClassLoaderExtension(new EngineClassLoaderExtension(){
            static Class cachedJMXMetricsLoader64Class;
            public ClassLoader getClassLoader() {
                // The class is looked up on first request and cached. Concurrent first calls may
                // each do the lookup, and each gets the same class.
                if (cachedJMXMetricsLoader64Class == null) {
                    cachedJMXMetricsLoader64Class = classForName("com.sydalia.javaperf.extensions.sap.JMXMetricsLoader64");
                }
                return cachedJMXMetricsLoader64Class.getClassLoader();
            }
            static Class classForName(String fullyQualifiedClassName) {
                Class clazz = null;
                try {
                    // The class name is resolved through the defining loader of the calling class.
                    clazz = Class.forName(fullyQualifiedClassName);
                } catch (ClassNotFoundException e) {
                    // The checked exception is rethrown as an unchecked error, so getClassLoader
                    // needs no throws clause.
                    throw new NoClassDefFoundError(e.getMessage());
                }
                return clazz;
            }
        });

        // (3) Register this class as a startup class
        Engine.getInstance().registerStartupClass(getClass().getName(), this);

        // Console banner confirming the plugin loaded.
        System.out.println("----------------------------------------------");
        System.out.println("Symantec/Indepth for J2EE");
        System.out.println("JMX Metrics Plugin is now loaded ");
        System.out.println("----------------------------------------------");
    }
}
