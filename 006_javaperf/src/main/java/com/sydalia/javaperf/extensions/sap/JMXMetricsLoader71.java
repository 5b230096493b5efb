/*
 * Hooks this plugin into the shared Engine singleton. init() gives the Engine two class-loader
 * extensions, first the thread's context loader and then this class's own loader. It then
 * registers this instance as a startup class under its class name and prints a banner naming
 * release 7.1.
 */
package com.sydalia.javaperf.extensions.sap;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;

public class JMXMetricsLoader71
{

    public void init() throws Exception
    {
        // Fixed when init runs, so the extension keeps returning this loader even if a different
        // thread calls getClassLoader later.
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
                return JMXMetricsLoader71.class.getClassLoader();
            }
        });
        
        Engine.getInstance().registerStartupClass(getClass().getName(), this);
        System.out.println("----------------------------------------------");
        System.out.println("Precise for J2EE");
        System.out.println("JMX Metrics Plugin for SAP 7.1 is now loaded ");
        System.out.println("----------------------------------------------");
    }

}
