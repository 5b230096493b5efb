/*
 * Registers the dashboard service "in-dashboard", which maps requests for the category list and
 * for one category's details to their request classes, and tells the Handler base that it runs in
 * streaming mode.
 */
package com.sydalia.infra.dashboard;

import com.sydalia.infra.dashboard.requests.RequestGetCategories;
import com.sydalia.infra.dashboard.requests.RequestGetDetails;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerDashboardStreaming extends Handler {
	public final static String SERVICE_ID = "in-dashboard";
	
	public HandlerDashboardStreaming() throws PssInternalException {
	}
	
	/**
	 * Always true, so the Handler base treats every request of this service as streaming.
	 */
	public boolean isStreamingMode() {
		return true;
	}

	protected void fillRequestsTable() throws PssInternalException {
		addRequestType("dashboard-get-categories", RequestGetCategories.class);
		addRequestType("dashboard-get-details", RequestGetDetails.class);
	}

}
