/*
 * Plug-in entry point that hands out the explorer pieces: a MetricsExplorerImpl bound to a host,
 * port and JVM id, and a MetricsExplorerCommand wrapping an expression with its listener.
 */
package com.sydalia.javaperf.mxp.plugin;

import com.sydalia.javaperf.mxp.AbstractMXPPlugIn;
import com.sydalia.javaperf.mxp.MetricsExplorer;

public class MXPPlugIn extends AbstractMXPPlugIn
{
	protected void initialize()
	{	
	}
	
	public Object createMetricsExplorerCommand(String evalString, MetricsExplorer.QueryMBeanServerListener listener)
	{
		return new MetricsExplorerCommand(evalString, listener);
	}
	
	public MetricsExplorer getMetricsExplorer(String hostname, String port, String jvmid)
	{
		return new MetricsExplorerImpl(hostname, port, jvmid);
	}
}
