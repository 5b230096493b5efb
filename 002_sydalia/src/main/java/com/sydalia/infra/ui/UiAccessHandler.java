/*
 * Maps the two UI request type strings, one for access checking and one for node lookup by filter,
 * to their request classes, for a handler whose service id is SERVICE_ID.
 */
package com.sydalia.infra.ui;

import com.sydalia.infra.ui.requests.RequestCheckUiAccess;
import com.sydalia.infra.ui.requests.RequestGetNodesByFilter;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class UiAccessHandler extends Handler
{
	public static final String SERVICE_ID = "in-ui-access";
	
	
	public UiAccessHandler() throws PssInternalException
	{
	}

	
	protected void fillRequestsTable() throws PssInternalException
	{
		Class tmpClass;

		// Each block resolves the class once through an empty array's component type and caches it
		// in a static field, so later calls skip that step. It then registers the class under that
		// request class's REQUEST_TYPE key.
		tmpClass = requestCheckUiAccessClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestCheckUiAccess [0]).getClass()).getComponentType();
			requestCheckUiAccessClass = tmpClass;
		}
		addRequestType(RequestCheckUiAccess.REQUEST_TYPE, tmpClass);
		tmpClass = requestGetNodesByFilterClass;
		if (tmpClass == null)
		{
			tmpClass = ((new RequestGetNodesByFilter [0]).getClass()).getComponentType();
			requestGetNodesByFilterClass = tmpClass;
		}
		addRequestType(RequestGetNodesByFilter.REQUEST_TYPE, tmpClass);
	}

	
	private static Class requestCheckUiAccessClass;
	private static Class requestGetNodesByFilterClass;
}
