/*
 * Records the name of an intercepted method's result by reflectively calling a public no-argument
 * getName on the returned object and storing the text in Logger.struts2Action. The before-call and
 * exception hooks do nothing, and the return value is handed back unchanged.
 */
package com.sydalia.javaperf.aop.mvc;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

import java.lang.reflect.Method;

public class Struts2ActionMappingAspect extends AbstractMethodAspect {

	private static final BootstrapTrace trace = BootstrapTrace
			.getInstance(Struts2ActionMappingAspect.class);


	public void preinvoke(MetricsClassHandle handle, int method, Object[] arguments) throws Exception {
	
	}

	public void postinvoke(MetricsClassHandle handle, int method, Object[] arguments, Throwable cause)
			throws Exception {
	}

	public Object postinvoke(MetricsClassHandle handle, int method, Object[] arguments,
			Object returnValue) throws Exception {
		try {
			// A null result is passed through and nothing is recorded.
			if (returnValue == null)
				return null;

			// An object without a public no-argument getName makes this throw
			// NoSuchMethodException, which the catch below traces.
			Method meth = returnValue.getClass().getMethod("getName", null);
			String actionName = meth.invoke(returnValue, null).toString();
			
			if(actionName != null) {
				Logger.struts2Action.set(actionName);				
			}
		} catch (Exception e) {
			trace.log(BootstrapTraceLevel.ERROR ,"MvcActionMappingAspect: exception in postinvoke : " + e.getStackTrace());
		}
		return returnValue;
	}

}
