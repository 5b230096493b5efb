/*
 * Plugs the RMI aspects into the AOP framework. The constructor only writes a DEBUG trace.
 * initialize registers four method aspects with the AOPPlugIn, each under its fully qualified
 * class name, then adds a class loader extension to the plugin class loader. RMIInvokeAspect pops
 * entries from ExtractRMIClientInfoAspect's stack, so both are registered together here.
 */
package com.sydalia.javaperf.aop.wls.rmi;

import com.sydalia.javaperf.plugin.PlugInClassLoaderExtension;

public class WlsRmiPlugIn extends com.sydalia.javaperf.plugin.AbstractPlugIn {

    public WlsRmiPlugIn() {
	// Checking the level first skips the log call when DEBUG tracing is off.
	if (com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace.getInstance(
		getClass())
		.isBootstrapTraceLevelEnabled(
			com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel.DEBUG)) {
	    com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace.getInstance(
		    getClass()).log(
		    com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel.DEBUG,
		    this, "initializing the WlsRmiPlugIn");
	}
    }

    /**
     * Initialize the plugin.
     * 
     * @throws Exception
     */
    protected void initialize() throws Exception {
	String cp  = System.getProperty("java.class.path");
	if(cp != null) {
	    if(cp.indexOf("weblogic.jar") >= 0) {
	    } else {
	    }
	}
	
	// Register RMI AOP aspects
	if (com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace.getInstance(
		getClass())
		.isBootstrapTraceLevelEnabled(
			com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel.DEBUG)) {
	    com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace.getInstance(
		    getClass())
		    .log(
			    com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel.DEBUG,
			    this,
			    "Registering com.sydalia.javaperf.aop.wls.rmi.ExtractServerInfoAspect");
	}

	com.sydalia.javaperf.aop.plugin.AOPPlugIn.getAOPPlugIn().registerMethodAspect(
		"com.sydalia.javaperf.aop.wls.rmi.ExtractRMIServerInfoAspect",
		new ExtractRMIServerInfoAspect());

	com.sydalia.javaperf.aop.plugin.AOPPlugIn.getAOPPlugIn().registerMethodAspect(
		"com.sydalia.javaperf.aop.wls.rmi.DebugInfoAspect",
		new DebugInfoAspect());

	com.sydalia.javaperf.aop.plugin.AOPPlugIn.getAOPPlugIn().registerMethodAspect(
		"com.sydalia.javaperf.aop.wls.rmi.ExtractRMIClientInfoAspect",
		new ExtractRMIClientInfoAspect());

	com.sydalia.javaperf.aop.plugin.AOPPlugIn.getAOPPlugIn().registerMethodAspect(
		"com.sydalia.javaperf.aop.wls.rmi.RMIInvokeAspect",
		new RMIInvokeAspect());

	//
	// Setup the classloader extension mechanism
	//
	Thread.currentThread().getContextClassLoader();
	ClassLoader.getSystemClassLoader();
	// The extension is registered with the plugin class loader, and its getClassLoader returns the
	// system class loader, which loads from java.class.path.
	getPlugInContext().getPlugInClassLoader().addPlugInClassLoaderExtension(
		new PlugInClassLoaderExtension() {
		    // The loader is looked up on every call rather than stored, so the current system
		    // class loader is returned each time.
		    public ClassLoader getClassLoader() {
			return ClassLoader.getSystemClassLoader();
		    }
		});
    }
}
