/*
 * Picks a CPU data handler by JVM vendor name, loading a registered vendor's class by reflection
 * and initializing its MBeans before returning it. Any failure there is logged at ERROR, and the
 * caller gets whatever handler was assigned: null if loading or construction failed.
 */
package com.sydalia.javaperf.lib.cpu;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.HashMap;
import java.util.Map;

public class CPUHandlerFactory {
	
	private static final Trace		trace	 = Trace.getInstance(CPUHandlerFactory.class);
	
	private static final Map<String, String > HANDLERS = new HashMap<String,String>()
	{{
		put("SUN", "com.sydalia.javaperf.lib.cpu.sun.CPUDataHandlerForSunJVM");
	}};
	
	public static CPUDataHandlerInterface getCPUHandlerInstance(String vendorName){
		CPUDataHandlerInterface handler = null;
		
		String hadlerClassName = HANDLERS.get(vendorName); 
		// An unregistered or null vendor name gets the default handler, which is returned without
		// initializeMBeans being called.
		if(hadlerClassName == null )
			handler = new DefaultCPUDataHandler();
		else{
			try {
				Class<?> clazz = Class.forName(hadlerClassName);
				handler = (CPUDataHandlerInterface)clazz.newInstance();
				
				
				//need to initialize MBeans - needed to collect CPU data
				handler.initializeMBeans();

				// log
				if (trace != null && trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC))
					trace.log(TraceLevel.DIAGNOSTIC,
							"Built and initialized the instance of CPUDataHandlerInterface:" + handler);
				
			} catch (Throwable ex) {
				trace.log(TraceLevel.ERROR, "Failed to produce the instace of "+hadlerClassName+" :" + ex.toString());
			}
			
		}
		
		return handler;
	}

}
