/*
 * Registers the in-tree service's three tree request types (expand, filter column and instances)
 * and reports streaming mode for them.
 */
package com.sydalia.infra.tree;

import com.sydalia.infra.tree.requests.RequestTreeExpand;
import com.sydalia.infra.tree.requests.RequestTreeFilterColumn;
import com.sydalia.infra.tree.requests.RequestTreeInstances;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * Serves the in-tree service: the tree requests, which stream their output.
 */
public class TreeHandler extends Handler {

	public static final String SERVICE_ID = "in-tree";

	private static Class requestTreeExpandClass;
	private static Class requestTreeFilterColumnClass;
	private static Class requestTreeInstancesClass;

	public TreeHandler() throws PssInternalException {
		super();
	}

	/**
	 * Always true: every request of this handler is in streaming mode.
	 */
	public boolean isStreamingMode() {
		return true;
	}

	/**
	 * Each request class is taken as the component type of a zero-length array, which is the class
	 * itself, and cached in a static field so that handlers built later reuse it. Each
	 * REQUEST_TYPE is then passed with its class to addRequestType.
	 */
	protected void fillRequestsTable() throws PssInternalException {
		if (requestTreeExpandClass == null) {
			requestTreeExpandClass = new RequestTreeExpand[0].getClass().getComponentType();
		}
		addRequestType(RequestTreeExpand.REQUEST_TYPE, requestTreeExpandClass);
		if (requestTreeFilterColumnClass == null) {
			requestTreeFilterColumnClass = new RequestTreeFilterColumn[0].getClass().getComponentType();
		}
		addRequestType(RequestTreeFilterColumn.REQUEST_TYPE, requestTreeFilterColumnClass);
		if (requestTreeInstancesClass == null) {
			requestTreeInstancesClass = new RequestTreeInstances[0].getClass().getComponentType();
		}
		addRequestType(RequestTreeInstances.REQUEST_TYPE, requestTreeInstancesClass);
	}
}
