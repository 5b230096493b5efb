/*
 * Groups the instances a user may see under monitor-view permission by technology code. It renders
 * the groups as a rowset sorted for the caller's language, or returns the single group for a
 * technology code string.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.InterfaceTreeObject;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.shared.util.collection.CodeResourceComparator;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

import static java.lang.Integer.valueOf;

public class Technologies {
	/**
	 * One Technology per code present among the loaded instances; codes with no visible instance
	 * have no entry.
	 */
	private HashMap<TechnologyCode, Technology> m_technologies = new HashMap<TechnologyCode, Technology>();
	
	public Technologies(int userId, UiLanguage language) throws PssInternalException {
		// Every tree object is cast to I3Instance, so the root must list only instances.
		for (InterfaceTreeObject treeObject : new TreeNodeRoot(valueOf(userId), language, UserPermissionsManager.MONITOR_VIEW).getObjects()) {
			I3Instance instance = (I3Instance) treeObject;
			add(instance);
		}
	}
	
	/**
	 * Creates the group on the first instance of a technology, and adds each later instance to
	 * that group.
	 */
	private void add(I3Instance instance) throws PssInternalException {
		Technology technology = m_technologies.get(instance.getTechnology());
		if (technology == null) {
			technology = new Technology(instance.getTechnology());
			m_technologies.put(instance.getTechnology(), technology);
		}
		
		technology.add(instance);
	}
	
	public Element getTechnologies(UiLanguage language) throws PssInternalException {
		Element technologies = new Element("rowset");
		
		LinkedList<TechnologyCode> sorted = new LinkedList<TechnologyCode>();
		sorted.addAll(m_technologies.keySet());
		// Sorted with CodeResourceComparator in the given language, so the output order follows
		// that language rather than HashMap iteration order.
		Collections.sort(sorted, new CodeResourceComparator(language));
		
		for (TechnologyCode technologyCode : sorted) {
			Technology technology = m_technologies.get(technologyCode);
			technologies.addContent(technology.getTechnology(language));
		}
		
		return technologies;
	}
	
	/**
	 * Resolves the string through RegisteredProducts first; returns null when no loaded instance
	 * has that technology.
	 */
	public Technology getTechnology(String code) throws PssInternalException {
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(code);
		return m_technologies.get(technologyCode);
	}
}
