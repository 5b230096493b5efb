package com.sydalia.infra.agents.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

/**
 * What the agents of one load share: the language of their texts and the pending action items,
 * read once for all of them.
 */
public class AgentsLoadData {
	private UiLanguage m_language;
	private ActionItems m_actionItems = null;

	public AgentsLoadData(UiLanguage language) {
		m_language = language;
	}

	public UiLanguage getLanguage() {
		return m_language;
	}

	/**
	 * Reads the pending items on the first call only and keeps them for the whole load.
	 * Synchronized so agents loading together share one read. If the read throws, the field stays
	 * null and the next call tries again.
	 */
	public synchronized ActionItems getActionItems() throws PssInternalException {
		if (m_actionItems == null) {
			m_actionItems = ActionItems.getPendingItems();
		}
		return m_actionItems;
	}
}
