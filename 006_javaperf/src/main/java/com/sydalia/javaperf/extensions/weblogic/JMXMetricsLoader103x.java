/*
 * Attaches the metrics Engine through two static entry points doing the same work. Each gives the
 * Engine an extension for the context class loader of the calling thread, then one for the loader
 * that defined this class, and registers a new instance as a startup class keyed by the class
 * name. main propagates failures, while loadEngine only logs them; neither checks for a prior
 * registration.
 */
package com.sydalia.javaperf.extensions.weblogic;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class JMXMetricsLoader103x {

    /**
     * The main method       
     * 
     * @param arguments The command line arguments
     * @throws Exception If any error occurs
     */
    public static void main(String[] arguments) throws Exception
    {
      
           // Captured in a final local when main runs, so the extension keeps returning this
           // loader whichever thread calls it later.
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
      			return JMXMetricsLoader103x.class.getClassLoader();
      		}
        });
         // A fresh instance is needed because main is static and has no this to register.
         JMXMetricsLoader103x loader = new JMXMetricsLoader103x();
         Engine.getInstance().registerStartupClass(loader.getClass().getName(), loader);
    }    
    
    /**
     * Repeats main's steps, but catches Exception and logs it at DEBUG through Trace instead of
     * throwing, so a failure leaves the Engine partly set up without telling the caller. Errors
     * are not caught.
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
        	    			return JMXMetricsLoader103x.class.getClassLoader();
        	    		}
        	    	});
            JMXMetricsLoader103x loader = new JMXMetricsLoader103x();
            Engine.getInstance().registerStartupClass(loader.getClass().getName(), loader);
        } catch (Exception ex) {
        	    	Trace.getInstance(JMXMetricsLoader103x.class).log(TraceLevel.DEBUG, "Exception caught: " + ex);
        }
    }
    
}
