/*
 * Answers whether one action item depends on another, by id, from a table of explicit pairs loaded
 * once from the database. getInstance builds the table lazily, and clearCache drops it so the next
 * getInstance reloads.
 */
package com.sydalia.infra.actionitem.core.dependency;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.db.DbSpecificDependencies;
import com.sydalia.infra.db.DbSpecificDependency;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.HashSet;

public class SpecificDependency {
	private static volatile SpecificDependency m_instance;

	/**
	 * Maps a second item's id to the ids of the first items paired with it.
	 */
	private HashMap<Integer, HashSet<Integer>> m_depend = new HashMap<Integer, HashSet<Integer>>();

	public static SpecificDependency getInstance() throws PssInternalException {
		if (m_instance == null) {
			m_instance = new SpecificDependency();
		}
		return m_instance;
	}

	private SpecificDependency() throws PssInternalException {

		// If the database manager is not ready, the table stays empty and isDepend returns false
		// until a reload.
		if (!PmdbManager.getInstance().isReady()) {
			return;
		}

		for (DbSpecificDependency dependency : DbSpecificDependencies.loadAll()) {
			add(dependency.getSecondId(), dependency.getFirstId());
		}
	}

	private void add(int secondId, int firstId) {
		HashSet<Integer> firsts = m_depend.get(Integer.valueOf(secondId));
		if (firsts == null) {
			firsts = new HashSet<Integer>();
			m_depend.put(Integer.valueOf(secondId), firsts);
		}
		firsts.add(Integer.valueOf(firstId));
	}

	public boolean isDepend(ActionItem second, ActionItem first) throws PssInternalException {

		// Only the pair in the loaded direction counts, so swapping the arguments is a separate
		// lookup.
		HashSet<Integer> firsts = m_depend.get(Integer.valueOf(second.getId()));
		if (firsts == null) {
			return false;
		}
		boolean included = firsts.contains(Integer.valueOf(first.getId()));
		return included;
	}

	public static void clearCache() {
		m_instance = null;
	}

}
