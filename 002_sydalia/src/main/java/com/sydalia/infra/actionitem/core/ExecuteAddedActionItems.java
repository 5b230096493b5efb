/*
 * Collects, per session, the sequence ids that scripts report through detect results named
 * "added-action-item", and later turns them into action items. addItems runs in GUI mode, creating
 * the session object on first use and adding each parsed id to a set. fetchExecuteResults reads
 * that object back and appends the pending items of every stored sequence to the caller's
 * ActionItems. Both static methods look the session object up by the same cached Class key.
 */
package com.sydalia.infra.actionitem.core;

import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class ExecuteAddedActionItems {

	public static final String DETECT_NAME = "added-action-item";

	/**
	 * Holds the parsed sequence ids; as a set it keeps one copy of each, so detected values "12",
	 * "12" and "7" leave {7, 12}, iterated in no fixed order.
	 */
	HashSet<Integer> m_results = new HashSet<Integer>();

	private static Class executeAddedActionItemsClass;

	public static void fetchExecuteResults(ActionItems result, Session session) throws PssInternalException {

		Class myClass;

		myClass = executeAddedActionItemsClass;

		if (myClass == null) {

			myClass = new ExecuteAddedActionItems[0].getClass().getComponentType();

			executeAddedActionItemsClass = myClass;

		}

		ExecuteAddedActionItems addedItems = (ExecuteAddedActionItems) session.getSessionObject(myClass, false);

		// Without a session object, which only addItems creates, result is left unchanged.
		if (addedItems == null) {

			return;

		}

		addedItems.fetchItems(result);

	}

	private void fetchItems(ActionItems result) throws PssInternalException {

		// Pending items are read once, then filtered once per stored sequence id.
		ActionItems actionItems = ActionItems.getPendingItems();

		Iterator<Integer> i = m_results.iterator();

		while (i.hasNext()) {

			Integer sequenceId = i.next();

			ActionItems sequenceItems = actionItems.filterBySequenceId(sequenceId);

			result.add(sequenceItems, true);

		}

	}

	public static void addItems(GuiApi api, Script script) throws PssInternalException {

		// Outside GUI mode the call returns before touching the session.
		if (!GuiApi.isGuiMode(api)) {

			return;

		}

		Session session = api.getSession();

		Class myClass;

		myClass = executeAddedActionItemsClass;

		if (myClass == null) {

			myClass = new ExecuteAddedActionItems[0].getClass().getComponentType();

			executeAddedActionItemsClass = myClass;

		}

		ExecuteAddedActionItems addedItems = (ExecuteAddedActionItems) session.getSessionObject(myClass, false);

		if (addedItems == null) {

			addedItems = new ExecuteAddedActionItems();

			session.setSessionObjectByClass(addedItems);

		}

		addedItems.addItems(script);

	}

	private void addItems(Script script) throws PssInternalException {

		LinkedList<ScriptResult> results = script.getScriptResults();

		Iterator<ScriptResult> i = results.iterator();

		while (i.hasNext()) {

			ScriptResult result = i.next();

			if (!(result instanceof ScriptResultDetect)) {

				continue;

			}

			ScriptResultDetect info = (ScriptResultDetect) result;

			// Detect results whose name differs from DETECT_NAME, ignoring case, are skipped.
			if (!info.getDetectedName().equalsIgnoreCase(DETECT_NAME)) {

				continue;

			}

			String value = info.getDetectedValue();

			// A non-numeric value makes Integer.parseInt throw NumberFormatException, which ends
			// the loop; ids parsed before it stay in the set.
			m_results.add(Integer.valueOf(Integer.parseInt(value)));

		}

	}

}
