/*
 * Fills the request table of the streaming action-item service with five request names, each
 * paired with a request class: table, HTML, lines, filter status and column list. Every class is
 * resolved from an empty array's component type on first use and stored in a static field, so a
 * later handler instance skips the lookup. isStreamingMode always returns true for this handler,
 * while the progress and simple handlers do not declare it.
 */
package com.sydalia.infra.actionitem;

import com.sydalia.infra.actionitem.requests.RequestGetActionItemsFilterStatus;
import com.sydalia.infra.actionitem.requests.RequestGetActionItemsHtml;
import com.sydalia.infra.actionitem.requests.RequestGetActionItemsLines;
import com.sydalia.infra.actionitem.requests.RequestGetActionItemsTable;
import com.sydalia.infra.actionitem.requests.RequestGetColumnList;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerActionItemStreaming extends Handler {

	public static final String SERVICE_ID = "in-action-item-streaming";

	private static Class requestGetActionItemsHtmlClass;

	private static Class requestGetActionItemsLinesClass;

	private static Class requestGetActionItemsTableClass;

	private static Class requestGetColumnListClass;

	private static Class requestGetActionItemsFilterStatusClass;

	public HandlerActionItemStreaming() throws PssInternalException {
		super();

	}

	/**
	 * Returns a constant true; no state of the handler changes the answer.
	 */
	public boolean isStreamingMode() {

		return true;

	}

	protected void fillRequestsTable() throws PssInternalException {

		Class requestClass;

		requestClass = requestGetActionItemsTableClass;

		if (requestClass == null) {

			// The expression yields the Class object of RequestGetActionItemsTable, the element
			// type of the array.
			requestClass = new RequestGetActionItemsTable[0].getClass().getComponentType();

			requestGetActionItemsTableClass = requestClass;

		}

		addRequestType("get-table", requestClass);

		requestClass = requestGetActionItemsHtmlClass;

		if (requestClass == null) {

			requestClass = new RequestGetActionItemsHtml[0].getClass().getComponentType();

			requestGetActionItemsHtmlClass = requestClass;

		}

		addRequestType("get-html", requestClass);

		requestClass = requestGetActionItemsLinesClass;

		if (requestClass == null) {

			requestClass = new RequestGetActionItemsLines[0].getClass().getComponentType();

			requestGetActionItemsLinesClass = requestClass;

		}

		addRequestType("get-lines", requestClass);

		requestClass = requestGetActionItemsFilterStatusClass;

		if (requestClass == null) {

			requestClass = new RequestGetActionItemsFilterStatus[0].getClass().getComponentType();

			requestGetActionItemsFilterStatusClass = requestClass;

		}

		addRequestType("get-filter-status", requestClass);

		requestClass = requestGetColumnListClass;

		if (requestClass == null) {

			requestClass = new RequestGetColumnList[0].getClass().getComponentType();

			requestGetColumnListClass = requestClass;

		}

		// get-column-list is registered last; each name string here is the key paired with its
		// class in the addRequestType call.
		addRequestType("get-column-list", requestClass);

	}

}
