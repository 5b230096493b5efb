/*
 * Builds the request table for the simple action-item service by pairing four request names with
 * their request classes: product API get and update, and batch mode get and set. Each class is
 * resolved on first use and cached in its own static field, so later calls of fillRequestsTable
 * reuse it.
 */
package com.sydalia.infra.actionitem;

import com.sydalia.infra.actionitem.requests.RequestBatchModeGet;
import com.sydalia.infra.actionitem.requests.RequestBatchModeSet;
import com.sydalia.infra.actionitem.requests.RequestProductsApiGet;
import com.sydalia.infra.actionitem.requests.RequestProductsApiUpdate;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerActionItemSimple extends Handler {

	public static final String SERVICE_ID = "in-action-item-simple";

	private static Class requestBatchModeSetClass;

	private static Class requestProductsApiGetClass;

	private static Class requestBatchModeGetClass;

	private static Class requestProductsApiUpdateClass;

	public HandlerActionItemSimple() throws PssInternalException {
		super();

	}

	protected void fillRequestsTable() throws PssInternalException {

		Class requestClass;

		requestClass = requestProductsApiGetClass;

		if (requestClass == null) {

			// The component type of an empty array is RequestProductsApiGet itself; the same
			// lookup repeats for each class below.
			requestClass = new RequestProductsApiGet[0].getClass().getComponentType();

			requestProductsApiGetClass = requestClass;

		}

		// Names go to addRequestType in this fixed order: products-api-get, products-api-update,
		// batch-mode-get, batch-mode-set.
		addRequestType("products-api-get", requestClass);

		requestClass = requestProductsApiUpdateClass;

		if (requestClass == null) {

			requestClass = new RequestProductsApiUpdate[0].getClass().getComponentType();

			requestProductsApiUpdateClass = requestClass;

		}

		addRequestType("products-api-update", requestClass);

		requestClass = requestBatchModeGetClass;

		if (requestClass == null) {

			requestClass = new RequestBatchModeGet[0].getClass().getComponentType();

			requestBatchModeGetClass = requestClass;

		}

		addRequestType("batch-mode-get", requestClass);

		requestClass = requestBatchModeSetClass;

		if (requestClass == null) {

			requestClass = new RequestBatchModeSet[0].getClass().getComponentType();

			requestBatchModeSetClass = requestClass;

		}

		addRequestType("batch-mode-set", requestClass);

	}

}
