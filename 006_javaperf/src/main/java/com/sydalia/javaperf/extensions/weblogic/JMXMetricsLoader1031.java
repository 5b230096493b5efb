/*
 * Attaches the metrics Engine through two static entry points that repeat the same sequence. Each
 * adds an extension returning the caller's context class loader, then one returning this class's
 * own loader, and registers a newly created instance as a startup class under the class name. Only
 * loadEngine handles exceptions, and a second call of either registers everything again.
 */
package com.sydalia.javaperf.extensions.weblogic;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class JMXMetricsLoader1031 {

    /**
     * The main method       
     * 
     * @param arguments The command line arguments
     * @throws Exception If any error occurs
     */
    public static void main(String[] arguments) throws Exception
    {
      
        // Taken from the calling thread now and held by the anonymous class, so the returned
        // loader does not change with the thread that asks later.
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
    			return JMXMetricsLoader1031.class.getClassLoader();
    		}
    	});
        JMXMetricsLoader1031 loader = new JMXMetricsLoader1031();
        Engine.getInstance().registerStartupClass(loader.getClass().getName(), loader);
    }    
    
    /**
     * Same steps as main inside a try, where an Exception is logged at DEBUG via Trace and
     * swallowed. An Error is still thrown to the caller.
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
        	    			return JMXMetricsLoader1031.class.getClassLoader();
        	    		}
        	    	});
            JMXMetricsLoader1031 loader = new JMXMetricsLoader1031();
            Engine.getInstance().registerStartupClass(loader.getClass().getName(), loader);
        } catch (Exception ex) {
        	    	Trace.getInstance(JMXMetricsLoader1031.class).log(TraceLevel.DEBUG, "Exception caught: " + ex);
        }
    }
    
}
