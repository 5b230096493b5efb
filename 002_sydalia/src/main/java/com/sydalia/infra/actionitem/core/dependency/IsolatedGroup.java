package com.sydalia.infra.actionitem.core.dependency;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedList;

//a group of root of trees which are isolated from each other (i.e dont have any common leaf)
//so these trees can be added to sorted list any order, since there is no dependency reated between them
public class IsolatedGroup {

	private LinkedList<DependencyNode> m_nodes = new LinkedList<DependencyNode>();

	public void add(DependencyNode node) {
		m_nodes.add(node);
	}

	public void addItemsToSorted(ActionItems sorted) throws PssInternalException {

		// Checked at FINER but logged at fine.
		if (ActionItemLogger.getLogger().isLoggerLevelEnabled(Level.FINER)) {
			ActionItemLogger.getLogger().fine(
					new StringBuffer().append("adding items for roots:\n").append(m_nodes).toString());
		}
		
		// we assume all roots in this group are isolated,
		// so we can create a temporary root, and add to it all the roots
		// and retrive from thie temporary root flat list of all items

		DependencyNode emptyRoot = new DependencyNode(null, UiLanguage.DEFAULT);
		// Adding the roots under one item-less node lets a single depth walk flatten all of them
		// together; that root's own null item is never added because its depth is never 0.
		for (DependencyNode node : m_nodes) {
			emptyRoot.add(node);
		}

		// Items already present in sorted are skipped, so groups added earlier keep their order.
		emptyRoot.addFlatTree(sorted);
	}

	public String toString() {
		return m_nodes.toString();
	}
}
