/*
 * Plug-in whose initialize registers ClientHandlerChainAspect with the AOP plug-in under its fully
 * qualified class name. It also extends the plug-in class loader so that classes can be found
 * through the system class loader. The constructor only writes a debug trace.
 */
package com.sydalia.javaperf.aop.jaxrpc;

import com.sydalia.javaperf.aop.plugin.AOPPlugIn;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInClassLoaderExtension;

public class JAXRPCPlugIn extends AbstractPlugIn {
    public JAXRPCPlugIn() {
        if(BootstrapTrace.getInstance(this.getClass()).isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG)) {
            BootstrapTrace.getInstance(this.getClass()).log(BootstrapTraceLevel.DEBUG, this, "initializing the JAXRPCPlugIn");
        }
    }
    
    protected void initialize() throws Exception {
        if(BootstrapTrace.getInstance(this.getClass()).isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG)) {
            BootstrapTrace.getInstance(this.getClass()).log(BootstrapTraceLevel.DEBUG, this, "Registering com.sydalia.javaperf.aop.jaxrpc.ClientHandlerChainAspect");
        }
        
        AOPPlugIn aopPlugIn = AOPPlugIn.getAOPPlugIn();
        aopPlugIn.registerMethodAspect("com.sydalia.javaperf.aop.jaxrpc.ClientHandlerChainAspect", new ClientHandlerChainAspect());        
         
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        ClassLoader systemCL = ClassLoader.getSystemClassLoader();
         
        // Lets plug-in classes resolve types visible only to the system class loader, the same
        // loader the aspect uses to load handler classes by name.
        getPlugInContext().getPlugInClassLoader().addPlugInClassLoaderExtension(new PlugInClassLoaderExtension() {
        	public ClassLoader getClassLoader() {        		
        		return ClassLoader.getSystemClassLoader();
        	}
        });        
    }       
}
