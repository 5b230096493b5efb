/*
 * On init, registers two class-loader extensions with the Engine returned by getInstance, then
 * registers this instance as a startup class and prints a banner. The first extension returns the
 * thread's context loader; the second returns the loader that defined this class, looked up by
 * name and cached.
 */
package com.sydalia.javaperf.extensions.sap;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;

public class JMXMetricsLoader70 {
    /**
     * Filled by the second extension on its first call and reused afterwards.
     */
    static Class cachedClass;

    public JMXMetricsLoader70() {
    }

    public void init() throws Exception {
        // Read once at init, so later changes to the thread's context loader are not seen by the
        // first extension.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        Engine.getInstance().addEngineClassLoaderExtension(new EngineClassLoaderExtension() {
            public ClassLoader getClassLoader() {
                return contextClassLoader;
            }
        });
        // Class loader that loaded this plugin class
        Engine.getInstance().addEngineClassLoaderExtension(new EngineClassLoaderExtension() {
            public ClassLoader getClassLoader() {
                return (JMXMetricsLoader70.cachedClass == null?(JMXMetricsLoader70.cachedClass = JMXMetricsLoader70.classForName("com.sydalia.javaperf.extensions.sap.JMXMetricsLoader70")):JMXMetricsLoader70.cachedClass).getClassLoader();
            }
        });
        // The key is this object's fully qualified class name.
        Engine.getInstance().registerStartupClass(this.getClass().getName(), this);
        System.out.println("----------------------------------------------");
        System.out.println("Precise for J2EE");
        System.out.println("JMX Metrics Plugin for SAP 7.0 is now loaded ");
        System.out.println("----------------------------------------------");
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // Turns the checked exception into an unchecked error and keeps it as the cause.
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(ex);
        }
    }
}
