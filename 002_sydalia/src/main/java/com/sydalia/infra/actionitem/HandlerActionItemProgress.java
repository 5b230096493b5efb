/*
 * Registers one request type, "handle-action-items", backed by RequestHandleActionItems, for the
 * progress handler identified by SERVICE_ID. The request class is looked up on the first table
 * fill and kept in a static field for later fills.
 */
package com.sydalia.infra.actionitem;

import com.sydalia.infra.actionitem.requests.RequestHandleActionItems;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

public class HandlerActionItemProgress extends ProgressHandler {

	public static final String SERVICE_ID = "in-action-item-progress";

	private static Class requestHandleActionItemsClass;

	public HandlerActionItemProgress() throws PssInternalException {
		super();

	}

	protected void fillRequestsTable() throws PssInternalException {

		Class requestClass;

		requestClass = requestHandleActionItemsClass;

		if (requestClass == null) {

			// The component type of an empty RequestHandleActionItems array is that class itself.
			requestClass = new RequestHandleActionItems[0].getClass().getComponentType();

			requestHandleActionItemsClass = requestClass;

		}

		addRequestType("handle-action-items", requestClass);

	}

}
