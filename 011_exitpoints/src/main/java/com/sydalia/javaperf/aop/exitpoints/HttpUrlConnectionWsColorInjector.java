/*
 * Runs a check before the inherited color injection. The target object is taken from an argument
 * or from the return value and is asked, through reflection, for its i3_header request property.
 * The parent injection runs only when that header is not yet set, so a request is not colored
 * twice.
 */
package com.sydalia.javaperf.aop.exitpoints;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Method;

public class HttpUrlConnectionWsColorInjector extends CustomExitPointColorInjector {

	private static final Trace trace = Trace.getInstance(HttpUrlConnectionWsColorInjector.class);

	public HttpUrlConnectionWsColorInjector(String invocationPattern, String invokeMethodSignature) throws Exception{
		super(invocationPattern, invokeMethodSignature);
	}

	protected Object invokeMethod(Object[] arguments,
			Object returnValue) {

		//First check that the color is not already added to the request. 
		String header = null;
		try {
			Object invokeObject = returnValue; //Get the object on which to invoke; -1 selects the return value.
			if (argNo != -1) {
				invokeObject = arguments[argNo];
			} 
			trace.log(TraceLevel.DEBUG,"HttpUrlConnectionWsColorInjector.invokeMethod: Check if color already injected.");
            
			// The method is found by reflection because the target's type is not known here; if
			// the target has no public getRequestProperty(String), getMethod throws and the catch
			// below returns null.
			Method getRequestPropMethod = invokeObject.getClass().getMethod("getRequestProperty", new Class[] {Class.forName("java.lang.String")});
            		
			if (getRequestPropMethod != null) {
				header = (String)getRequestPropMethod.invoke(invokeObject, new Object [] { "i3_header"} );
				if (header != null) {
					trace.log(TraceLevel.DEBUG,new StringBuffer().append("HttpUrlConnectionWsColorInjector.invokeMethod: @@ Will not inject color as getRequestProperty already found i3_header: ").append(header).toString());
					// Returning null here skips super.invokeMethod entirely, so an existing header
					// value is left untouched.
					return null;
				}
				trace.log(TraceLevel.DEBUG,"HttpUrlConnectionWsColorInjector.invokeMethod: Color is not already injected. Will inject color.");
			}
			Object retValue = super.invokeMethod(arguments, returnValue);
			return retValue;
		} catch (Exception ex) {
			trace.log(TraceLevel.DEBUG,"HttpUrlConnectionWsColorInjector.invokeMethod: Failure. ",ex);
		}
		return null;
	}

}
