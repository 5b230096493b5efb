/*
 * Once the JBoss service starts, it registers three class-loader sources with the shared Engine
 * singleton and then registers itself as a startup class under its own class name. The sources are
 * the thread context loader captured at start, the loader that defined this class, and the MBean
 * server's class loader.
 */
package com.sydalia.javaperf.extensions.jboss;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;

import org.jboss.system.ServiceMBeanSupport;

public class JMXMetricsLoader extends ServiceMBeanSupport implements JMXMetricsLoaderMBean {

    protected void startService() throws Exception {
        super.startService();
        // Captured here during startup because the extension may be queried later on a different
        // thread.
        final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

        Engine.getInstance().addEngineClassLoaderExtension(
                new EngineClassLoaderExtension() {
                    public ClassLoader getClassLoader() {
                        return contextClassLoader;
                    }
                }
        );

        Engine.getInstance().addEngineClassLoaderExtension(
                new EngineClassLoaderExtension() {
                    public ClassLoader getClassLoader() {
                        // Resolves the class by name on first call and reuses the cached static
                        // field afterward.
                        return (jmxMetricsLoaderClass == null ? jmxMetricsLoaderClass = classForName("com.sydalia.javaperf.extensions.jboss.JMXMetricsLoader") : jmxMetricsLoaderClass).getClassLoader();
                    }
                }
        );

        Engine.getInstance().addEngineClassLoaderExtension(
                new EngineClassLoaderExtension() {
                    public ClassLoader getClassLoader() {
                        return getServer().getClass().getClassLoader();
                    }
                }
        );

        Engine.getInstance().registerStartupClass(this.getClass().getName(), this);
    }
    // Lazily resolved and cached by classForName on first use.
    static Class jmxMetricsLoaderClass;
    static Class classForName(String className) {
    	try {
    	
		return Class.forName(className);
    	
		} catch (ClassNotFoundException e) {
    	
		// Turns the checked lookup failure into an unchecked error, keeping the original exception
		// as its cause.
		throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    	
		}
    	
	}



}
