/*
 * Plug-in that, on a runtime whose java.version does not start with "1.4", registers an
 * Ejb3JbossAspect with the AOP plug-in during initialization. It then extends the plug-in class
 * loader with the calling thread's context class loader. If the version is 1.4 or missing,
 * initialize returns before either step.
 */
package com.sydalia.javaperf.aop.ejb3.jboss;

import com.sydalia.javaperf.aop.plugin.AOPPlugIn;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInClassLoaderExtension;

public class Ejb3JbossPlugIn extends AbstractPlugIn {

	public Ejb3JbossPlugIn() {
		
		if (BootstrapTrace.getInstance(this.getClass()).isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG)){
			BootstrapTrace.getInstance(this.getClass()).log(BootstrapTraceLevel.DEBUG, this, "initializing the Ejb3JbossPlugIn");
		}
	}

	@Override
	protected void initialize() throws Exception {
		//make sure it is not java 1.4
		String ver = System.getProperty("java.version");
		if (ver == null || ver.startsWith("1.4")){
			return;
		}
		
		//register for the aspect
		if (BootstrapTrace.getInstance(this.getClass()).isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG)){
			BootstrapTrace.getInstance(this.getClass()).log(BootstrapTraceLevel.DEBUG, this, "Registering com.sydalia.javaperf.aop.ejb3.jboss.Ejb3JbossAspect");
		}
		
		AOPPlugIn.getAOPPlugIn().registerMethodAspect("com.sydalia.javaperf.aop.ejb3.jboss.Ejb3JbossAspect", new Ejb3JbossAspect());
		
		
		//add extension for jboss
		this.getPlugInContext().getPlugInClassLoader().addPlugInClassLoaderExtension(new com.sydalia.javaperf.plugin.PlugInClassLoaderExtension() {
			public ClassLoader getClassLoader() {
				// This is evaluated on each call, so it returns the context loader of whichever
				// thread asks, not one captured at registration.
				return Thread.currentThread().getContextClassLoader();
			}			
		});
		
	}

	
	
}
