/*
 * Client-side explorer for one remote JVM: the constructor fixes a connection string from host,
 * port and JVM id. Each query connects to the RuntimeAgent at that address and has it execute a
 * MetricsExplorerCommand carrying the expression and the caller's listener.
 */
package com.sydalia.javaperf.mxp.plugin;

import com.sydalia.javaperf.mxp.MetricsExplorer;
import com.sydalia.javaperf.runtime.RuntimeAgent;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MetricsExplorerImpl implements MetricsExplorer, Serializable
{
	private static final long serialVersionUID = 1L;
	
    /**
     * The class is resolved by name on first use and cached in metricsExplorerImplClass; loadClass
     * rethrows a missing class as NoClassDefFoundError.
     */
    private static final Trace trace = Trace.getInstance(MetricsExplorerImpl.metricsExplorerImplClass == null ? (MetricsExplorerImpl.metricsExplorerImplClass = loadClass("com.sydalia.javaperf.mxp.plugin.MetricsExplorerImpl")) : MetricsExplorerImpl.metricsExplorerImplClass);

	private String connectString;
	private List list = new ArrayList();
	
	public MetricsExplorerImpl(String host, String port, String jvmId)
	{
      	this.connectString = "jvm:j2c://" + host + ":" + port + "/" + jvmId + "/com.sydalia.javaperf.runtime.RuntimeAgent";
	}
	
	public void queryMBeanServer(String evalString, QueryMBeanServerListener listener)
	{
		try
		{
    		trace.log(TraceLevel.DEBUG, "enter", new Object[]{"connectString", connectString, "evalString", evalString});
    		// A new connection is made on every call; nothing is kept between queries.
    		RuntimeAgent agent = RuntimeAgent.connect(connectString, null);
    		agent.execute(new MetricsExplorerCommand(evalString, listener));
		}
		catch(Throwable t)
		{
	   		// Failures in connecting or executing are logged with the connect and evaluation
	   		// strings and not rethrown, so the caller sees no exception.
	   		trace.log(TraceLevel.ERROR, this, "unexpected", t, new Object[]{"connectString", connectString, "evalString", evalString});
		}
	}
	
	public void updateConfiguration(List beanDescriptors)
	{
	}

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

	static Class metricsExplorerImplClass;
}
