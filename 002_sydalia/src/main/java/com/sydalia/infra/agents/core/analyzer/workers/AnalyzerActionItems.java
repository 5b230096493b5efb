/*
 * Adds a single message when the agent has any action items: the blocking resource if at least one
 * item is blocking, otherwise the non-blocking one.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class AnalyzerActionItems extends AbstractLocalIvpAnalyzer {

	public static final int INCOMPLETE_ACTION_ITEMS_BLOCKING = 17665;
	public static final int INCOMPLETE_ACTION_ITEMS_NON_BLOCKING = 11240;

	@Override
	protected void analyzeOnMain() throws PssInternalException {
		ActionItems items = getAgent().getActionItems();
		if(items.getSize() == 0) {
			return;
		}

		ActionItems blocking = items.filterByBlocking(true);
		int resource = INCOMPLETE_ACTION_ITEMS_NON_BLOCKING;
		if(blocking.getSize() > 0) {
			resource = INCOMPLETE_ACTION_ITEMS_BLOCKING;
		}

		// Only the resource id is passed, with no parameters, so one message stands for all items
		// whatever their count.
		UiMessage message = new UiMessage(resource);
		addMessage(message);
	}
}
