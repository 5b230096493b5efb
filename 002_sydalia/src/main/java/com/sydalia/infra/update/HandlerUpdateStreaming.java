/*
 * Registers four update-viewing request types on a Handler that reports streaming mode, with
 * service id SERVICE_ID. Each class is resolved once, cached in a static field and registered
 * under a literal type string.
 */
package com.sydalia.infra.update;

import com.sydalia.infra.update.requests.apply.RequestGetServers;
import com.sydalia.infra.update.requests.view.RequestGetUpdatesCombo;
import com.sydalia.infra.update.requests.view.RequestViewAll;
import com.sydalia.infra.update.requests.view.RequestViewServersPerUpdate;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerUpdateStreaming extends Handler
{
	public static final String SERVICE_ID = "in-update-streaming";
	
	
	public HandlerUpdateStreaming() throws PssInternalException
	{
	}

	
	/**
	 * Fixed at true for every request this handler registers.
	 */
	public boolean isStreamingMode()
	{
		return true;
	}

	
	protected void fillRequestsTable() throws PssInternalException
	{
		Class tmpClass;

		tmpClass = requestViewServersPerUpdateClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestViewServersPerUpdate[0]).getClass()).getComponentType();
			requestViewServersPerUpdateClass = tmpClass;
		}
		// The key updates-view-per-server maps to RequestViewServersPerUpdate, with the words in
		// the other order, so look up classes by key, not by name.
		addRequestType("updates-view-per-server", tmpClass);
		tmpClass = requestViewAllClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestViewAll[0]).getClass()).getComponentType();
			requestViewAllClass = tmpClass;
		}
		addRequestType("view-all", tmpClass);
		tmpClass = requestGetServersClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestGetServers[0]).getClass()).getComponentType();
			requestGetServersClass = tmpClass;
		}
		addRequestType("get-servers", tmpClass);
		tmpClass = requestGetUpdatesComboClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestGetUpdatesCombo[0]).getClass()).getComponentType();
			requestGetUpdatesComboClass = tmpClass;
		}
		addRequestType("get-updates-combo", tmpClass);
	}

	
	/**
	 * Cached Class objects, each null until fillRequestsTable first resolves it.
	 */
	private static Class requestGetUpdatesComboClass;
	private static Class requestGetServersClass;
	private static Class requestViewServersPerUpdateClass;
	private static Class requestViewAllClass;

}
