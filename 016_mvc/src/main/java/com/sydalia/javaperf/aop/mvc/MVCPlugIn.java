/*
 * Hooks MVC support into the AOP plugin: initialization registers an aspect that captures the
 * Struts 2 action name. It then adds a class loader extension, so the plugin class loader can also
 * resolve classes through the current thread's context class loader. The constructor only logs at
 * debug level.
 */
package com.sydalia.javaperf.aop.mvc;

import com.sydalia.javaperf.aop.plugin.AOPPlugIn;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInClassLoaderExtension;

/**
 * <p>
 * Load this plugin for MVC stuff
 * </p>
 * 
 */
public class MVCPlugIn extends AbstractPlugIn {

	public MVCPlugIn() {
		if (BootstrapTrace.getInstance(getClass()).isBootstrapTraceLevelEnabled(
				BootstrapTraceLevel.DEBUG)) {
			BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this,
					"initializing the MVCPlugIn");
		}
	}

	protected void initialize() throws Exception {
		// For example, a version of "1.4.2_19" stops here with nothing registered, while
		// "1.6.0_45" continues.
		String ver = System.getProperty("java.runtime.version");
		//Skip this on Java 1.4 or when the runtime version is unknown
		if (ver == null || ver.startsWith("1.4")) {
			return;
		}
		if (BootstrapTrace.getInstance(getClass()).isBootstrapTraceLevelEnabled(
				BootstrapTraceLevel.DEBUG)) {
			BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this,
					"Registering " + Struts2ActionMappingAspect.class.getName());
		}
		// The aspect is registered under its fully qualified class name as the key.
		AOPPlugIn.getAOPPlugIn().registerMethodAspect(Struts2ActionMappingAspect.class.getName(),
				new Struts2ActionMappingAspect());
		
		// ensure plugin classLoader gets the current contextClassLoader
		Thread.currentThread().getContextClassLoader();
		getPlugInContext().getPlugInClassLoader().addPlugInClassLoaderExtension(new PlugInClassLoaderExtension(){
		
			// The loader is read on every call instead of being kept, so each lookup uses the
			// context class loader of whichever thread is asking at that moment.
			public ClassLoader getClassLoader() {
				return Thread.currentThread().getContextClassLoader();
			}
			
		});
	}
}
