/*
 * Registers the HTTP and SOAP handler-chain aspects with the AOP plug-in when this plug-in is
 * initialized, and extends the plug-in class loader. Runtimes that report no java.runtime.version,
 * or a version starting with 1.4, are skipped and get nothing registered.
 */
package com.sydalia.javaperf.aop.jaxws;

import com.sydalia.javaperf.aop.plugin.AOPPlugIn;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInClassLoaderExtension;

public class JAXWSPlugIn extends AbstractPlugIn {

	public JAXWSPlugIn() {
		if (BootstrapTrace.getInstance(getClass()).isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG)) {
			BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this,
					"initializing the JAXWSPlugIn");
		}
	}

	protected void initialize() throws Exception {
		String ver = System.getProperty("java.runtime.version");
		if ((ver == null) || (ver.startsWith("1.4")))
			return;
		if (BootstrapTrace.getInstance(getClass()).isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG)) {
			BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this,
					"Registering com.sydalia.javaperf.aop.jaxws.ClientHandlerChainAspect");
		}
		AOPPlugIn.getAOPPlugIn().registerMethodAspect("com.sydalia.javaperf.aop.jaxws.HTTPHandlerChainAspect",
				new HTTPHandlerChainAspect());
		AOPPlugIn.getAOPPlugIn().registerMethodAspect("com.sydalia.javaperf.aop.jaxws.SOAPHandlerChainAspect",
				new SOAPHandlerChainAspect());
		Thread.currentThread().getContextClassLoader();
		// The extension returns the context class loader of whichever thread asks at that moment,
		// not the one current during initialize. Lookups can therefore reach classes visible to
		// the calling thread.
		getPlugInContext().getPlugInClassLoader()
				.addPlugInClassLoaderExtension(new PlugInClassLoaderExtension() {
					public ClassLoader getClassLoader() {
						return Thread.currentThread().getContextClassLoader();
					}
				});
	}

}
