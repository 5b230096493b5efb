/*
 * Registers, through the inherited addRequestType, the request name get-proxies-with-pw against
 * the RequestProxiesWithPW class.
 */
package com.sydalia.pw.processes;

import com.sydalia.pw.processes.requests.RequestProxiesWithPW;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class PwProcessesHandler extends Handler {

	public static final String SERVICE_ID = "in-pw-processes";
	private static Class requestProxiesWithPWClass = null;

	public PwProcessesHandler() throws PssInternalException {
	}

	protected void fillRequestsTable() throws PssInternalException {

		Class requestClass = requestProxiesWithPWClass;
		if (requestClass == null) {
			// The class comes from an empty array's component type and is cached in the static
			// field, so later calls reuse that same Class object.
			requestClass = new RequestProxiesWithPW[0].getClass().getComponentType();
			requestProxiesWithPWClass = requestClass;
		}
		addRequestType("get-proxies-with-pw", requestClass); 
	}
}
