/*
 * Adds a color injector for URL connections to the custom exit-point instrumenter. It reads the
 * injector's method signature and injection pattern from the properties, then registers an
 * HttpUrlConnectionWsColorInjector with the AOP plug-in under the injector's name.
 */
package com.sydalia.javaperf.aop.exitpoints;

import com.sydalia.javaperf.aop.plugin.AOPPlugIn;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;

import java.util.Properties;

public class HttpUrlConnectionExitPointInstrumenter extends
		CustomExitPointsInstrumenter {

	private static final long serialVersionUID = 1L;
	private static final BootstrapTrace trace = BootstrapTrace.getInstance(HttpUrlConnectionExitPointInstrumenter.class);
	
	/**
     * This method creates the color injector aspect.     
     * @param injectorName - The injector aspect name.
     * @param properties - the set of properties.
     */
	protected void createColorInjectorAspect(String injectorName, Properties properties) {
        try {
            //Read configuration
        	trace.log(BootstrapTraceLevel.DEBUG, "HttpUrlConnectionExitPointInstrumenter.createColorInjectorAspect: Creating HttpUrlConnectionWsColorInjector.");
            
            // Both settings are read before anything is registered, so a read that throws leaves
            // no aspect registered for this injector.
            String injectMethodSignature = getProperty(properties, injectorName, ".injectMethodSignature", true);
            String injectionPattern = getProperty(properties, injectorName, ".injectionPattern", true);
            // Create and register the injector aspect
            AOPPlugIn.getAOPPlugIn().registerMethodAspect(injectorName, new HttpUrlConnectionWsColorInjector(injectionPattern, injectMethodSignature));
            trace.log(BootstrapTraceLevel.DEBUG, new StringBuffer().append("HttpUrlConnectionExitPointInstrumenter.createColorInjectorAspect: HttpUrlConnectionWsColorInjector. injectorName:").append(injectorName).toString());
        } catch (Throwable t) {
        	trace.log(BootstrapTraceLevel.ERROR, new StringBuffer().append("HttpUrlConnectionExitPointInstrumenter.createColorInjectorAspect: Error reading color injector \"").append(injectorName).append("\" cunfiguration, color will not be injected.").toString(),t);


        }
    }
}
