/*
 * Logs JCoFunction execute calls as begin and end messages whose statement is the function name
 * read from the first argument. A call that throws goes through the same end path with a null
 * result, so each begin message gets a matching end message.
 */
package com.sydalia.javaperf.aop.jco;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

import java.lang.reflect.Method;

/**
 *  jco connector aspect.
 *  Implements callbacks for capturing JCO trace information.
 */
public class JcoInfoAspectConn extends AbstractMethodAspect
{
	private final static String JCO_CLASS = "com.sap.conn.jco.JCoFunction";
	private final static String JCO_METHOD = "execute";
	
    public JcoInfoAspectConn()
    {
        super();
    }

	public void preinvoke(MetricsClassHandle handle, int method, Object arguments[]) throws Exception
	{
		// A null name from getJCOName is passed on as the statement.
		String statement = getJCOName (arguments[0]);
		
		Logger.sendLogMessage(Logger.MESSAGE_TYPE_JCO, "SAP RFC", statement, JCO_CLASS, JCO_METHOD, Logger.BEGIN_LOG_EVENT, null);
	}

	public Object postinvoke(MetricsClassHandle handle, int method, Object arguments[], Object returnValue)  throws Exception
	{
		String statement = getJCOName (arguments[0]);
		
		Logger.sendLogMessage(Logger.MESSAGE_TYPE_JCO, "SAP RFC", statement, JCO_CLASS, JCO_METHOD, Logger.END_LOG_EVENT, null);
		return returnValue;
	}

	public void postinvoke(MetricsClassHandle handle, int method, Object arguments[], Throwable cause) throws Exception {
		postinvoke(handle, method, arguments, (Object) null);
	}
	
	private String getJCOName (Object jcoFunction)
	{
		Class c = null;
		try {
			c = Class.forName ("com.sap.conn.jco.JCoFunction");
			// getName is called by reflection on the class found by name. Any Throwable yields
			// null rather than breaking the intercepted call: a missing class, a receiver of the
			// wrong type, or an exception inside getName.
			Method mthd = c.getMethod("getName", null);
			Object obj2 = mthd.invoke (jcoFunction, null);
			return (String) obj2;

		} catch (Throwable throwable) {
			return null;
		}
	}
}
