/*
 * Logs JCO client execute calls as begin and end messages. The statement is the second argument
 * followed by the system ID of the client passed as the first argument. The analyzer is created
 * lazily and shared by all instances through a static field. If it cannot be created, statements
 * are logged without the suffix.
 */
package com.sydalia.javaperf.aop.jco;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

public class JcoInfoAspect extends AbstractMethodAspect
{
	private final static String JCO_CLASS = "com.sap.mw.jco.JCO.Client";
	private final static String JCO_METHOD = "execute";
	private static JcoClientAnalyzer jca = null;
	
    public JcoInfoAspect()
    {
        super();
    }

	public void preinvoke(MetricsClassHandle handle, int method, Object arguments[]) throws Exception
	{
		// arguments[1] must be a String or null; any other type throws ClassCastException out of
		// the aspect.
		String statement = (String) arguments[1];
		
		// add additional information
		JcoClientAnalyzer jca1 = getJcoClientAnalyzer();
		if (jca1 != null)
		{
			String smartlinkData = jca1.getSmartlinkString (arguments[0]);
			// Example: statement "RFC_READ_TABLE" with system ID "PRD" gives "RFC_READ_TABLE PRD";
			// with no system ID the suffix is "NUL".
			statement = statement + " " + smartlinkData;
		}
		
		Logger.sendLogMessage(Logger.MESSAGE_TYPE_JCO, "SAP RFC", statement, JCO_CLASS, JCO_METHOD, Logger.BEGIN_LOG_EVENT, null);
	}

	public Object postinvoke(MetricsClassHandle handle, int method, Object arguments[], Object returnValue)  throws Exception
	{
		String statement = (String) arguments[1];

		// add additional information
		JcoClientAnalyzer jca1 = getJcoClientAnalyzer();
		if (jca1 != null)
		{
			String smartlinkData = jca1.getSmartlinkString (arguments[0]);
			statement = statement + " " + smartlinkData;
		}

		// The 1 closes the entry opened with 0 in preinvoke; a call that throws closes it
		// through this method as well.
		Logger.sendLogMessage(Logger.MESSAGE_TYPE_JCO, "SAP RFC", statement, JCO_CLASS, JCO_METHOD, Logger.END_LOG_EVENT, null);
		return returnValue;
	}

	public void postinvoke(MetricsClassHandle handle, int method, Object arguments[], Throwable cause) throws Exception {
		// The cause is not logged, so the end message is the same as for a call that returned.
		postinvoke(handle, method, arguments, (Object) null);
	}
	
	private JcoClientAnalyzer getJcoClientAnalyzer()
	{
		// If creation fails, jca stays null and null is returned, so the next call tries again.
		if (jca == null)
		{
			Class cls = null;
			try {
				cls = Class.forName ("com.sydalia.javaperf.aop.jco.JcoClientAnalyzer");
				jca = (JcoClientAnalyzer) cls.newInstance();
			} catch (Exception e1) {
				return null;
			}
		}
		return jca;
	}

}
