/*
 * Brackets an intercepted asynchronous SAP RFC call with a begin log message in preinvoke and an
 * end log message from either postinvoke, whether the call returned or threw. Every message uses
 * the fixed class and method labels below and a null statement, so the entries carry no per-call
 * detail such as a function name or system ID.
 */
package com.sydalia.javaperf.aop.jco;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class AsynchronousJcoInfoAspect extends AbstractMethodAspect
{
	private static final Trace trace = Trace.getInstance( AsynchronousJcoInfoAspect.class );
	private final static String JCO_CLASS = "Asynchronous.JCO";
	private final static String JCO_METHOD = "execute";
	private static JcoClientAnalyzer jca = null;
	
    public AsynchronousJcoInfoAspect()
    {
        super();
    }

	public void preinvoke(MetricsClassHandle handle, int method, Object arguments[]) throws Exception
	{
		// At VERBOSE trace level, prints the current stack to standard error to show which call
		// path reached the aspect.
		if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
			Thread.dumpStack();
		// The exit-point indication is set on the passed logger data before the begin message is
		// sent; neither postinvoke changes it.
		LoggerDTO.getLoggerPassedData().setConnectivityIndication(Logger.NODE_CONNECTIVITY_EXIT_POINT);
		Logger.sendLogMessage(Logger.MESSAGE_TYPE_JCO, "SAP RFC", null, JCO_CLASS, JCO_METHOD, Logger.BEGIN_LOG_EVENT, null);
	}

	public Object postinvoke(MetricsClassHandle handle, int method, Object arguments[], Object returnValue)  throws Exception
	{
		if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
			Thread.dumpStack();
		
		Logger.sendLogMessage(Logger.MESSAGE_TYPE_JCO, "SAP RFC", null, JCO_CLASS, JCO_METHOD, Logger.END_LOG_EVENT, null);
		// The intercepted call's result is passed back unchanged.
		return returnValue;
	}

	public void postinvoke(MetricsClassHandle handle, int method, Object arguments[], Throwable cause) throws Exception {
		if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
			Thread.dumpStack();
		Logger.sendLogMessage(Logger.MESSAGE_TYPE_JCO, "SAP RFC", null, JCO_CLASS, JCO_METHOD, Logger.END_LOG_EVENT, null);
	}
}
