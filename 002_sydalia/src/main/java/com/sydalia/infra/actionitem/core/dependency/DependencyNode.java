/*
 * Builds a dependency tree of action items and flattens it into an order where each item comes
 * after the items it requires. Callers pass items to handle on a root node. handle either places
 * an item under every tree node it requires, or puts the item and its requirements back on the
 * expansion list. getSortedList then reports each top-level subtree's leaves to IsolatedRoots,
 * which groups subtrees that share a leaf, and each group flattens itself through addFlatTree on a
 * temporary root. Node equality, ordering and hashing all rest on the item's sort string.
 */
package com.sydalia.infra.actionitem.core.dependency;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Collections;
import java.util.LinkedList;

//a node in a dependency tree; its children are the nodes whose items require this node's item
public class DependencyNode implements Comparable {

	/**
	 * Cached hash of the sort string, filled on the first hashCode call.
	 */
	private Integer m_hash;
	private ActionItem m_item;
	private UiLanguage m_language;

	/**
	 * Children are the nodes whose items require this node's item. A node is linked under several
	 * parents when its item has several requirements, and getNode returns the first match in
	 * depth-first order.
	 */
	private LinkedList<DependencyNode> m_requireThis = new LinkedList<DependencyNode>();

	public DependencyNode(ActionItem item, UiLanguage language) throws PssInternalException {

		m_item = item;
		m_language = language;

	}

	/**
	 * Returns true when the item is in the tree afterwards, and false when it was deferred because
	 * some requirement is not placed yet.
	 */
	public boolean handle(ActionItem currentForExpand, ActionItems toExpand, ActionItems allPending)
			throws PssInternalException {

		// Removing first means the item leaves the expansion list whether it is placed or
		// deferred; the deferred path adds it back explicitly.
		toExpand.getItems().remove(currentForExpand);

		if (contains(currentForExpand)) {
			return true;
		}

		ActionItems currentRequirements = currentForExpand.getRequiredActions(allPending);
		
		if (currentRequirements.getSize() == 0) //no requirements for current item
		{
			// An item with no requirements hangs directly under the node handle was called on.
			DependencyNode node = new DependencyNode(currentForExpand, m_language);
			m_requireThis.add(node);
			return true;
		}

		if (!containsAll(currentRequirements)) //some of them are missing
		{
			for (ActionItem item : currentRequirements.getItems()) {
				item.setAddedByDependency(true);
			}
			// The missing requirements are queued together with the current item so the item is
			// retried later. Requirements that are already in the tree leave again at the contains
			// check on their turn.
			toExpand.add(currentRequirements); //add to list for expansion
			toExpand.add(currentForExpand);
			return false;
		}

		//require something already contained in the tree
		DependencyNode node = new DependencyNode(currentForExpand, m_language);
		// The new node is linked under the node of every requirement, not just one.
		addLinkage(node, currentRequirements);
		return true;
	}

	private void addLinkage(DependencyNode node, ActionItems items) throws PssInternalException {
		for (ActionItem item : items.getItems()) {
			addLinkage(node, item);
		}
	}

	private void addLinkage(DependencyNode node, ActionItem item) throws PssInternalException {
		// containsAll has just found every requirement on the handle path, so this exception is
		// not expected there.
		DependencyNode required = getNode(item);
		if (required == null) {
			throw new InfraException(null, new StringBuffer().append("internal error. cannot find item ")
					.append(item).toString());
		}
		required.m_requireThis.add(node);
	}

	private boolean containsAll(ActionItems items) {
		for (ActionItem item : items.getItems()) {
			if (!contains(item)) {
				return false;
			}
		}
		return true;
	}

	private boolean contains(ActionItem item) {
		if (getNode(item) == null) {
			return false;
		}
		return true;
	}

	/**
	 * Depth-first search using equals; a node with a null item, such as a temporary root, never
	 * matches itself.
	 */
	private DependencyNode getNode(ActionItem item) {

		if ((m_item != null) && (item.equals(m_item))) {
			return this;
		}

		for (DependencyNode node : m_requireThis) {
			DependencyNode found = node.getNode(item);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public ActionItems getSortedList() throws PssInternalException {

		if (ActionItemLogger.getLogger().isLoggerLevelEnabled(Level.FINER)) {
			ActionItemLogger.getLogger().finer(
					new StringBuffer().append("getting sorted list for node:\n").append(this.toString()).toString());
		}

		// Sorting the top-level children by sort string fixes the order in which roots and leaves
		// are reported.
		Collections.sort(m_requireThis);

		IsolatedRoots roots = new IsolatedRoots();

		for (DependencyNode root : m_requireThis) {
			// Each top-level child passes itself down its whole subtree as root, so every leaf
			// below it is reported against it, and subtrees sharing a leaf land in one group.
			root.locateLeafs(roots, root);
		}

		return roots.getSortedList();
	}

	private void locateLeafs(IsolatedRoots roots, DependencyNode root) throws PssInternalException {
		boolean isLeaf = true;
		for (DependencyNode child : m_requireThis) {
			child.locateLeafs(roots, root);
			isLeaf = false;
		}
		if (!isLeaf) {//not a leaf
			return;
		}
		roots.reportLeaf(root, this);

	}

	public void addFlatTree(ActionItems sorted) throws PssInternalException {
		for (ActionItem item : getItemsStartingFromBottom()) {
			if (!sorted.getItems().contains(item)) {
				sorted.add(item, true, false);
			}
		}
	}

	private LinkedList<ActionItem> getItemsStartingFromBottom() throws PssInternalException {
		LinkedList<ActionItem> treeItems = new LinkedList<ActionItem>();
		// Walks from the deepest level up and adds with addFirst, so shallower items come before
		// deeper ones, and a node under several parents keeps its deepest slot. Example: A under
		// the root, B requiring A, and C requiring A and B give depth 3. Depth 3 adds C, depth 2
		// adds B before C and skips C, and depth 1 adds A, giving A, B, C. The loop stops above 0,
		// so the starting node's own item is left out.
		for (int depth = getTreeMaxDepth(); depth > 0; --depth) {
			addFlatTree(treeItems, depth);
		}
		return treeItems;
	}

	private int getTreeMaxDepth() {
		int max = 0;
		for (DependencyNode node : m_requireThis) {
			// A leaf reports 0, so the result is the number of edges on the longest path below
			// this node.
			int nodeDepth = node.getTreeMaxDepth() + 1;
			if (nodeDepth > max) {
				max = nodeDepth;
			}
		}
		return max;
	}

	private void addFlatTree(LinkedList<ActionItem> treeItems, int depth) throws PssInternalException {

		// Depth shrinks by one per level, so 0 means this node sits exactly at the requested depth
		// below the starting node.
		if (depth == 0) {
			if (!treeItems.contains(m_item)) {
				treeItems.addFirst(m_item);
			}
			return;
		}

		for (DependencyNode node : m_requireThis) {
			node.addFlatTree(treeItems, depth - 1);
		}

	}

	public int compareTo(DependencyNode other) {
		return getSortString().compareTo(other.getSortString());
	}

	private String getSortString() {
		try {
			return m_item.getSortString(m_language);
		} catch (Exception e) {
			ActionItemLogger.getLogger().fine("cannot load sort string, ignoring", e);
			// This also covers a null item; the object's identity hash then stands in as the sort
			// string.
			return Integer.toString(super.hashCode());
		}
	}

	public boolean equals(Object object) {
		DependencyNode other = (DependencyNode) object;
		return getSortString().equals(other.getSortString());
	}

	public int hashCode() {
		if (m_hash == null) {
			// Nodes are HashMap keys in IsolatedRoots, so the item's sort string must not change
			// after the first hash.
			m_hash = getSortString().hashCode();
		}
		return m_hash;
	}
	
	public String toString() {
		return toString("");
	}
	
	public String toString(String prefix) {
		String result = prefix;
		if (m_item == null) {
			result = new StringBuffer().append(result).append("null").toString();
		} else {
			result = new StringBuffer().append(result).append(m_item.toString()).toString();
		}
		result = new StringBuffer().append(result).append("\n").toString();

		for (DependencyNode node : m_requireThis) {
			result = new StringBuffer().append(result)
					.append(node.toString(new StringBuffer().append(prefix).append("\t").toString())).append("\n")
					.toString();
		}

		return result;
	}

	public void add(DependencyNode child) {
		m_requireThis.add(child);
	}

	public int compareTo(Object object) {
		return compareTo((DependencyNode) object);
	}
}
