/*
 * Attaches the metrics Engine through two static entry points with identical steps. Each registers
 * an extension for the caller's context class loader, then one for the loader that defined this
 * class, and finally a fresh instance as a startup class keyed by the class name. main lets
 * failures escape, while loadEngine absorbs them; nothing guards against running twice.
 */
package com.sydalia.javaperf.extensions.weblogic;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class JMXMetricsLoader103 {

    /**
     * The main method       
     * 
     * @param arguments The command line arguments
     * @throws Exception If any error occurs
     */
    public static void main(String[] arguments) throws Exception
    {
	    	// Read at call time and kept by the anonymous class, so later lookups get this loader
	    	// regardless of the calling thread.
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
     			return JMXMetricsLoader103.class.getClassLoader();
     		}
     	});
        JMXMetricsLoader103 loader = new JMXMetricsLoader103();
        Engine.getInstance().registerStartupClass(loader.getClass().getName(), loader);
    }    
    
    /**
     * Mirrors main, but any Exception is caught and logged at DEBUG level, so the caller never
     * learns of a failure. Errors are not caught.
     */
    public static void loadEngine() {
        try {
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
        	    			return JMXMetricsLoader103.class.getClassLoader();
        	    		}
        	    	});
            JMXMetricsLoader103 loader = new JMXMetricsLoader103();
            Engine.getInstance().registerStartupClass(loader.getClass().getName(), loader);
        } catch (Exception ex) {
        	    	Trace.getInstance(JMXMetricsLoader103.class).log(TraceLevel.DEBUG, "Exception caught: " + ex);
        }
    }
    
}
