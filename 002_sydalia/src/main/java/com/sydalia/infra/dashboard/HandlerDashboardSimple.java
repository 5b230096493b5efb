/*
 * Registers the non-streaming dashboard service under the id "in-dashboard-simple", mapping the
 * request names for adding and for deleting an ignore entry to their request classes through the
 * Handler base.
 */
package com.sydalia.infra.dashboard;

import com.sydalia.infra.dashboard.requests.RequestIgnoreAdd;
import com.sydalia.infra.dashboard.requests.RequestIgnoreDelete;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerDashboardSimple extends Handler{
	public final static String SERVICE_ID = "in-dashboard-simple";
	
	public HandlerDashboardSimple() throws PssInternalException {
	}
	
	protected void fillRequestsTable() throws PssInternalException {
		addRequestType("ignore-add", RequestIgnoreAdd.class);
		addRequestType("ignore-delete", RequestIgnoreDelete.class);
	}

}
