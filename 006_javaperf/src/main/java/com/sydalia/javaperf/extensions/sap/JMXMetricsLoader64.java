/*
 * Hooks this plugin into the shared Engine singleton. init() gives the Engine two class-loader
 * extensions, first the thread's context loader and then this class's own loader. It then
 * registers this instance as a startup class under its class name and prints a banner to standard
 * output.
 */
package com.sydalia.javaperf.extensions.sap;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;

public class JMXMetricsLoader64
{
    public void init() throws Exception
    {
        // Read once when init runs and captured by the anonymous class, so later calls return this
        // loader whichever thread asks.
        final ClassLoader contextClassLoader =
            Thread.currentThread().getContextClassLoader();
        Engine.getInstance().addEngineClassLoaderExtension(new EngineClassLoaderExtension()
        {
            public ClassLoader getClassLoader()
            {
                return contextClassLoader;
            }
        });
        
        Engine.getInstance().addEngineClassLoaderExtension(new EngineClassLoaderExtension()
        {
            public ClassLoader getClassLoader()
            {
                return JMXMetricsLoader64.class.getClassLoader();
            }
        });

        Engine.getInstance().registerStartupClass(getClass().getName(), this);
        System.out.println("----------------------------------------------");
        System.out.println("Precise for J2EE");
        System.out.println("JMX Metrics Plugin is now loaded ");
        System.out.println("----------------------------------------------");
    }
}
