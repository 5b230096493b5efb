package com.sydalia.javaperf.lib.aggregator;

/**
 * This class contains the strings used as ComponentName and ComponentType
 * in the EDT RTM entities extracted from the agent.
 *
 */

public class DotnetTypesConsts 
{
	/**
	 * Values must match the strings emitted by the agent; changing one breaks matching of entity
	 * names and types.
	 */
	public static final String OTHER = "Other";
	public static final String DB_COLLECTED = "DB";
	public static final String HTTP = "HTTP";
	public static final String WEB_SERVICE_COLLECTED = "WS";
	public static final String SERVER = "SERVER";
	public static final String NO_DISPLAY = "NODISPLAY";
	public static final String WEB_SERVICE_WCF_COLLECTED = "WCF";	
	public static final String REMOTING = "Remoting";
	public static final String GC = "GC";
	public static final String Lock = "Lock";
	
	//the displayed part
	public static final String DB_DISPLAYED = "ADO.NET";
	public static final String WEB_SERVICE_DISPLAYED = "Web Service";

}
