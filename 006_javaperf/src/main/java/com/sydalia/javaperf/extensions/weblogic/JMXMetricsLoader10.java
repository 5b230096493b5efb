/*
 * Attaches the metrics Engine through two static entry points that do the same work. Each gives
 * the Engine an extension for the caller's context class loader and then one for this class's
 * loader, and registers a new instance as a startup class under the class name. Neither checks for
 * an earlier call, so calling both adds every item twice.
 */
package com.sydalia.javaperf.extensions.weblogic;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class JMXMetricsLoader10 {

    /**
     * The main method       
     * 
     * @param arguments The command line arguments
     * @throws Exception If any error occurs
     */
    public static void main(String[] arguments) throws Exception
    {
      
    	 // Captured in a final local at call time, so the extension returns this loader no matter
    	 // which thread later asks.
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
  			return JMXMetricsLoader10.class.getClassLoader();
  		}
  	});
        JMXMetricsLoader10 loader = new JMXMetricsLoader10();
        Engine.getInstance().registerStartupClass(loader.getClass().getName(), loader);
    }    
    
    /**
     * Same steps as main, but an Exception is only logged at DEBUG through Trace and is not
     * rethrown. An Error still propagates.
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
        	    			return JMXMetricsLoader10.class.getClassLoader();
        	    		}
        	    	});
            JMXMetricsLoader10 loader = new JMXMetricsLoader10();
            Engine.getInstance().registerStartupClass(loader.getClass().getName(), loader);
        } catch (Exception ex) {
        	    	Trace.getInstance(JMXMetricsLoader10.class).log(TraceLevel.DEBUG, "Exception caught: " + ex);
        }
    }
    
    
}
