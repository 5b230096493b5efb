/*
 * Registers the "resync-server" request type for the "in-time-simple" service and maps it to the
 * RequestResyncServer class, so requests sent under that name reach it.
 */
package com.sydalia.infra.time;

import com.sydalia.infra.time.requests.RequestResyncServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerTimeSimple extends Handler
{
	public static final String SERVICE_ID = "in-time-simple";
	private static Class requestResyncServerClass;

	public HandlerTimeSimple() throws PssInternalException
	{
		super();
	}

	protected void fillRequestsTable() throws PssInternalException
	{
		Class c = requestResyncServerClass;
		if (c == null)
		{
			// Gets the RequestResyncServer class as the component type of an empty array; the
			// static cache means this lookup runs only once.
			c = (new RequestResyncServer[0]).getClass().getComponentType();
			requestResyncServerClass = c;
		}
		addRequestType("resync-server", c);
	}
}
