/*
 * Registers four request ids, each mapped to the class that handles it. The base Handler calls
 * fillRequestsTable and routes requests with these mappings. Each class is looked up once and kept
 * in a static cache field, so handler instances created later reuse the same Class objects.
 */
package com.sydalia.infra.i3focalpoint;

import com.sydalia.alerts.settings.cli.AlertsCliDriver;
import com.sydalia.infra.dialogs.grouping.GroupHandler;
import com.sydalia.infra.infraRequest.GetProxyFocalStatus;
import com.sydalia.infra.infraRequest.InfraEncryptPassword;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * handles all general infrastructure requests
 */
public class InfraGeneralHandler extends Handler
{
	/**
	 * The service id under which this handler is registered.
	 */
	public final static String SERVICE_ID = "in-infra-handler";
	
	/**
     * entry constructor for the xml/html handler
     */
	public InfraGeneralHandler() throws PssInternalException
	{
		// The base constructor is expected to call fillRequestsTable.
		super();
	}

	/**
	 * fill the phrase table
	 */
	protected void fillRequestsTable() throws PssInternalException
	{
	
		Class encryptPasswordClass = encryptPasswordClassCache;
		if (encryptPasswordClass == null)
		{
			// The component type of an empty array gives the same Class as the class literal.
			encryptPasswordClass = new InfraEncryptPassword[0].getClass().getComponentType();
			// The caches are not synchronized, so two threads may both compute a value. Both store
			// the same Class, so the result does not change.
			encryptPasswordClassCache = encryptPasswordClass;
		}
		addRequestType("in-encrypt-password", encryptPasswordClass);

		Class proxyFocalStatusClass = proxyFocalStatusClassCache;
		if (proxyFocalStatusClass == null)
		{
			proxyFocalStatusClass = new GetProxyFocalStatus[0].getClass().getComponentType();
			proxyFocalStatusClassCache = proxyFocalStatusClass;
		}
		addRequestType("in-get-proxy-focal-status", proxyFocalStatusClass);
		
		Class groupHandlerClass = groupHandlerClassCache;
		if (groupHandlerClass == null)
		{
			groupHandlerClass = new GroupHandler[0].getClass().getComponentType();
			groupHandlerClassCache = groupHandlerClass;
		}
		addRequestType("in-group-handler", groupHandlerClass);
		
		Class alertsCliDriverClass = alertsCliDriverClassCache;
		if (alertsCliDriverClass == null)
		{
			alertsCliDriverClass = new AlertsCliDriver[0].getClass().getComponentType();
			alertsCliDriverClassCache = alertsCliDriverClass;
		}
		addRequestType("pf-alerts-settings", alertsCliDriverClass);
	}

    // cache for class to speed work
    private static Class groupHandlerClassCache = null;
    /**
     * Null until the first fillRequestsTable call fills it.
     */
    private static Class proxyFocalStatusClassCache = null;
    private static Class alertsCliDriverClassCache = null;
    private static Class encryptPasswordClassCache = null;
    
}
