/*
 * Catalina lifecycle listener that attaches the metrics Engine once the component it watches has
 * started. Only AFTER_START_EVENT does anything: it logs, gives the Engine the context class
 * loader and then this class's loader as extensions, and registers this listener as a startup
 * class. Every other event type is ignored.
 */
package com.sydalia.javaperf.extensions.tomcat;

import com.sydalia.javaperf.metrics.Engine;
import com.sydalia.javaperf.metrics.EngineClassLoaderExtension;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

public class JMXMetricsLoaderListener implements LifecycleListener {
	public void lifecycleEvent(LifecycleEvent event) {
	       String eventType = event.getType();
	       event.getLifecycle();
	       // The constant comes first, so a null event type simply compares false instead of
	       // throwing.
	       if (Lifecycle.AFTER_START_EVENT.equals(eventType)) {
	    	   System.out.println("JMXMetricsLoaderListener: START_EVENT");
	           try {
	           	   // This is the context loader of the thread delivering the start event, captured
	           	   // for later calls.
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
	        	    			return JMXMetricsLoaderListener.class.getClassLoader();
	        	    		}
	        	    	});
	        	    	
	        	    	Engine.getInstance().registerStartupClass(this.getClass().getName(), this);

 
	            }catch (Throwable t){ 
	        	    	System.out.println("JMXMetricsLoaderListener: " + t.getMessage());
	        	        t.printStackTrace();
	            } 
    	}
	}
}
