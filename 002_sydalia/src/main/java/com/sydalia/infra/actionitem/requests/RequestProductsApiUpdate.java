/*
 * Updates action-item data from the request, then syncs the change to the proxy that sent it. The
 * request type and service id go to the MainRedirectedRequest base, which supplies the sending
 * proxy id to realDoWork.
 */
package com.sydalia.infra.actionitem.requests;

import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.shared.util.actionitem.ActionItemManager;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncProxy;

import org.jdom.Element;

/**
 * This class is responsible for handling the "products-api-update" request.
 * 
 */
public class RequestProductsApiUpdate extends MainRedirectedRequest
{
	public static final String REQUEST_TYPE = "products-api-update";

	protected String getRequestType() {
		return REQUEST_TYPE;
	}

	protected String getServiceId() {
		return "in-action-item-simple";
	}

	protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException {
		// update the data
		new ActionItemManager(request).update(request);

		// sync to proxy
		boolean schedules = true;
		boolean actionitems = true;
		// Runs only after update returns; if update throws PssInternalException, no sync is
		// attempted. Both the schedule and action-item flags are true.
		SyncProxy.syncToProxy(sendingProxyId, true, false, false, schedules, actionitems);
	}
}
