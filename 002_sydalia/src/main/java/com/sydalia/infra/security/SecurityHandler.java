/*
 * Registers the security service's request types: "create-rsa-key" maps to the RequestCreateRsaKey
 * class. That class is resolved once, through the component type of an empty array, and kept in a
 * static field that later handler instances reuse.
 */
package com.sydalia.infra.security;

import com.sydalia.infra.security.requests.RequestCreateRsaKey;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class SecurityHandler extends Handler
{
	public static final String SERVICE_ID = "in-security-handler";

	private static Class requestCreateRsaKeyClass;

	public SecurityHandler() throws PssInternalException
	{
	}

	protected void fillRequestsTable() throws PssInternalException
	{
		Class request = requestCreateRsaKeyClass;
		if (request == null)
		{
			request = new RequestCreateRsaKey[0].getClass().getComponentType();
			requestCreateRsaKeyClass = request;
		}
		addRequestType("create-rsa-key", request);
	}
}
