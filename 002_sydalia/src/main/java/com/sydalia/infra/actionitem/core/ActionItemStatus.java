/*
 * Defines the three action-item status codes DONE, ERROR and WAIT, a filter printer, and a lookup
 * that maps a status string to its constant through a table built on the first call.
 */
package com.sydalia.infra.actionitem.core;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.factory.ObjectsTable;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.PrintStream;

public class ActionItemStatus extends Code {

	public static final ActionItemStatus DONE = new ActionItemStatus("DONE");

	public static final ActionItemStatus ERROR = new ActionItemStatus("ERROR");

	public static final ActionItemStatus WAIT = new ActionItemStatus("WAIT");

	private static ObjectsTable<ActionItemStatus> m_types = null;

	private ActionItemStatus(String code) {

		super(code);
	}

	protected String getResourceTextPrefix() {

		return "IN_ACTION_ITEM_STATUS_";

	}

	public static void printFilter(PrintStream out, UiLanguage language) throws PssInternalException {

		// Passes Code.printRowset a null first argument, then WAIT, Code.ALL, and the statuses in
		// the order WAIT, ERROR, DONE.
		Code.printRowset(null, out, language, WAIT, Code.ALL, WAIT, ERROR, DONE);

	}

	public static ActionItemStatus produce(String id) throws PssInternalException {

		if (m_types == null) {

			ObjectsTable<ActionItemStatus> types = new ObjectsTable<ActionItemStatus>();

			types.addType(DONE);

			types.addType(ERROR);

			types.addType(WAIT);

			m_types = types;

		}

		// The id is upper-cased first, so "wait" and "Wait" both resolve to WAIT.
		return m_types.get(EnhancedString.upper(id));

	}

}
