/*
 * Ends the logging of an RMI client call. preinvoke does nothing, while both postinvoke variants
 * (one for a thrown exception, one for a normal return) pop the top entry of
 * ExtractRMIClientInfoAspect.rmiCMStack and log its two values as an RMI client end-of-event
 * message. Each postinvoke pops exactly one entry, so calls must pair with earlier pushes.
 */
package com.sydalia.javaperf.aop.wls.rmi;

import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

public class RMIInvokeAspect extends
	com.sydalia.javaperf.aop.plugin.AbstractMethodAspect {
    
    /**
     * cachedClass is still null at this point, so the ternary loads this class by name once and
     * caches it.
     */
    private static final com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace trace =
	com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace
		.getInstance(RMIInvokeAspect.cachedClass == null ? (cachedClass = lookupClass("com.sydalia.javaperf.aop.wls.rmi.RMIInvokeAspect")) : RMIInvokeAspect.cachedClass);
	


    private static final String RMI_INVOCATION_TYPE = "RMI";

    public void preinvoke(MetricsClassHandle handle, int method, Object[] arguments) {

    }

    public void postinvoke(MetricsClassHandle handle, int method, Object[] arguments,Throwable cause) throws Exception {
	// Retrieve CM value set in ExtractRMIClientInfo and send a log message
	// of type RMI
	String[] cmData = ExtractRMIClientInfoAspect.rmiCMStack.pop();

	// No message is sent when pop yields null.
	if (cmData != null) {
	    Logger.sendLogMessage(Logger.MESSAGE_TYPE_RMI_CLIENT,
		    RMI_INVOCATION_TYPE, null, cmData[0], cmData[1], Logger.END_LOG_EVENT, null);
	}
    }

    public Object postinvoke(MetricsClassHandle handle, int method, Object[] arguments,
	    Object returnValue) throws Exception {
	// Retrieve CM value set in ExtractRMIClientInfo and send a log message
	// of type RMI
	String[] cmData = ExtractRMIClientInfoAspect.rmiCMStack.pop();
	if (cmData != null) {
	    Logger.sendLogMessage(Logger.MESSAGE_TYPE_RMI_CLIENT,
		    RMI_INVOCATION_TYPE, null, cmData[0], cmData[1], Logger.END_LOG_EVENT, null);
	}
	// The intercepted result passes through unchanged.
	return returnValue;
    }


    static Class cachedClass;



    static Class lookupClass(final String className) {
	try {
	    return Class.forName(className);
	} catch (final ClassNotFoundException ex) {
	    // The error is unchecked and keeps the cause, so the static initializer can throw it
	    // without declaring a checked exception.
	    throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(ex);
	}
    }
}
