package com.sydalia.infra.actionitem.core.dependency;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

//represents a group of root nodes of trees which leafs are isolated from one another
//a new tree is added. we need to disctribute its leaf to where it belongs

public class IsolatedRoots {

	/**
	 * Next unused group number; numbers of merged groups are never reused.
	 */
	private int m_groupsAmount = 0;
	private HashMap<DependencyNode, Integer> m_rootsGroups = new HashMap<DependencyNode, Integer>();
	private HashMap<DependencyNode, Integer> m_leafsGroups = new HashMap<DependencyNode, Integer>();

	//connects the group of the leaf with the group of its root
	public void reportLeaf(DependencyNode root, DependencyNode leaf) throws PssInternalException {

		Integer leafGroupNumber = m_leafsGroups.get(leaf);

		if (leafGroupNumber == null) { //not connected yet
			leafGroupNumber = m_rootsGroups.get(root);
			if (leafGroupNumber == null) { //current leaf is not connnected to current root
				leafGroupNumber = Integer.valueOf(m_groupsAmount);
				m_groupsAmount++;

				m_rootsGroups.put(root, leafGroupNumber);

			}
			m_leafsGroups.put(leaf, leafGroupNumber);
		} else { //leaf already belongs to a group
			Integer rootGroupNumber = m_rootsGroups.get(root);
			
			if (rootGroupNumber == null) { //current root is not connected, but leaf is already part of someone
				// A root reaching an already grouped leaf joins that leaf's group instead of
				// starting a new one.
				m_rootsGroups.put(root, leafGroupNumber); //update root to other group
			} else { //now we know there are two groups
				// Merging moves the root and all roots and leaves of its old group.
				m_rootsGroups.put(root, leafGroupNumber); //root is moved into the leaf's group
				for (Map.Entry<DependencyNode, Integer> entry : m_rootsGroups.entrySet()) {
					if (entry.getValue().intValue() == rootGroupNumber.intValue()) {
						entry.setValue(leafGroupNumber);
					}
				}
				updateLeafs(rootGroupNumber, leafGroupNumber);
			}
		}
	}

	private void updateLeafs(int from, int to) {

		// Collected first because the map cannot be modified while its key set is iterated.
		LinkedList<DependencyNode> needUpdate = new LinkedList<DependencyNode>(); //we first find leafs we need to update

		for (DependencyNode leaf : m_leafsGroups.keySet()) {

			int currentGroup = m_leafsGroups.get(leaf).intValue();

			if (currentGroup == from) {
				needUpdate.add(leaf);
			}

		}
		
		//now current from groups are in 'to' group

		for (DependencyNode updated : needUpdate) {
			m_leafsGroups.put(updated, Integer.valueOf(to));
		}

	}

	
	
	public ActionItems getSortedList() throws PssInternalException {
		
		
		if (ActionItemLogger.getLogger().isLoggerLevelEnabled(Level.FINER)) {
			ActionItemLogger.getLogger().fine(new StringBuffer().append("getting sorted list for roots:\n").append(this.toString()).toString());
		}
		
		ActionItems sorted = new ActionItems();

		HashMap<Integer, IsolatedGroup> groups = new HashMap<Integer, IsolatedGroup>();

		// Roots with the same group number form one IsolatedGroup; with no roots the result is an
		// empty list.
		for (DependencyNode node : m_rootsGroups.keySet()) {
			Integer groupId = m_rootsGroups.get(node);
			IsolatedGroup group = groups.get(groupId);
			if (group == null) {
				group = new IsolatedGroup();
				groups.put(groupId, group);
			}
			group.add(node);
		}

		// HashMap order, so the relative order of groups is unspecified.
		for (IsolatedGroup group : groups.values()) {
			group.addItemsToSorted(sorted);
		}

		return sorted;

	}

	public String toString() {
		return new StringBuffer().append(getMap("roots", m_rootsGroups)).append("\n")
				.append(getMap("leafs", m_leafsGroups)).toString();
	}

	private String getMap(String title, HashMap<DependencyNode, Integer> groups) {
		StringBuffer result = new StringBuffer(new StringBuffer().append(title).append("\n").toString());
		for (DependencyNode node : groups.keySet()) {
			Integer id = groups.get(node);
			result.append(new StringBuffer().append(id).append(" ==> ").append(node).append("\n").toString());
		}
		return result.toString();
	}

}
