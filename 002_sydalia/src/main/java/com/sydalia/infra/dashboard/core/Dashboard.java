/*
 * Builds every dashboard category once, in the constructor, from one shared DashboardCalculation,
 * and then answers list and lookup requests from that fixed map. Six factories run in turn. Each
 * item they produce is loaded with the shared ignored-item set and filed under its own category,
 * which is created on first use. When the item's criticality is IGNORE, it is also filed in one
 * shared ignored category. Listing goes through ObjectWithParametersList, which reads each
 * category's parameters.
 */
package com.sydalia.infra.dashboard.core;

import com.sydalia.infra.dashboard.core.actionitem.DashboardFactoryActionItems;
import com.sydalia.infra.dashboard.core.agents.DashboardFactoryAgents;
import com.sydalia.infra.dashboard.core.licenses.DashboardFactoryLicenses;
import com.sydalia.infra.dashboard.core.limits.DashboardFactoryLicenseLimits;
import com.sydalia.infra.dashboard.core.processes.DashboardFactoryProcess;
import com.sydalia.infra.dashboard.core.recommend.DashboardFactoryRecommends;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.jdom.Element;

public final class Dashboard {
	/**
	 * Keyed by category name. The ignored category is stored here too, under its localized name,
	 * so listings and key lookups treat it like any other category.
	 */
	private Map<String, DashboardCategory> m_categories;
	/**
	 * Created on the first ignored item by addToDatabaseIgnored and null until then, so the
	 * ignored category appears only when at least one item is ignored.
	 */
	private DashboardCategoryIgnored m_categoryIgnored=null;
	
	public Dashboard(UiLanguage language, UserPermissionsManager user, 
			boolean reportOnStoppedAgent, boolean reportOnNoLoad, DbProxy dbProxy, DbEnvironment dbEnvironment) throws PssInternalException {
		m_categories=new HashMap<String, DashboardCategory>();
		
		DashboardCalculation data=new DashboardCalculation(language, user, 
				reportOnStoppedAgent, reportOnNoLoad, dbProxy, dbEnvironment);
		
		// The order of these calls sets the order in which items enter each category's list, and
		// listEntities hands them on in that order.
		handle(new DashboardFactoryProcess(), data);
		handle(new DashboardFactoryAgents(), data);
		handle(new DashboardFactoryActionItems(), data);
		handle(new DashboardFactoryLicenses(), data);
		handle(new DashboardFactoryLicenseLimits(), data);
		handle(new DashboardFactoryRecommends(), data);
	}
	/**
	 * Each item is loaded before it is filed, so the status a category counts in add is read from
	 * the item as it stands after load.
	 */
	private void handle(DashboardFactoryBase factory, DashboardCalculation data) throws PssInternalException {
		LinkedList<DashboardItemBase> items = factory.produce(data);
		
		Iterator<DashboardItemBase> it=items.iterator();
		while (it.hasNext()){
			DashboardItemBase item=it.next();
			item.load(data.getIgnored());
			addToDatabase(item);
			addToDatabaseIgnored(item, data.getLanguage());
		}
	}
	/**
	 * The first item of a name creates the category and gives it its name and detail type. Later
	 * items with the same name are only added.
	 */
	private void addToDatabase(DashboardItemBase item) throws PssInternalException {
		String categoryName=item.getCategory();
		DashboardCategory category=m_categories.get(categoryName);
		if (category==null){
			category=new DashboardCategory(item);
			m_categories.put(categoryName, category);
		}
		category.add(item);
	}
	/**
	 * An ignored item stays in its own category as well, so it counts twice. For example, one
	 * ignored process item raises totalComponents by one in its process category and by one in the
	 * ignored category.
	 */
	private void addToDatabaseIgnored(DashboardItemBase item, UiLanguage language) throws PssInternalException {
		if (!item.getCriticality().equals(Criticality.IGNORE))
			return;
		if (m_categoryIgnored==null){
			m_categoryIgnored=new DashboardCategoryIgnored(language);
			m_categories.put(m_categoryIgnored.getName(), m_categoryIgnored);
		}
		m_categoryIgnored.add(item);
	}
	
	/**
	 * Both the status value and the component count are named to the listing helper as numeric
	 * parameters.
	 */
	public void listCategories(Element request, PrintStream output) throws PssInternalException {
		LinkedList<String> numParameters = new LinkedList<String>();
		numParameters.add(DashboardCategory.MAX_STATUS_VALUE);
		numParameters.add(DashboardCategory.TOTAL_COMPONENTS);
		
		ObjectWithParametersList<DashboardCategory> listUtil =
			new ObjectWithParametersList<DashboardCategory>();
		listUtil.addAll(m_categories.values());
		listUtil.handleListOrFilterRequest(request, output, numParameters, null, null, null);
	}
	/**
	 * Throws InfraException when no category has this name.
	 */
	public void listEntities(Element request, String categoryName, PrintStream output) throws PssInternalException {
		DashboardCategory category=m_categories.get(categoryName);
		if (category==null) 
			throw new InfraException(null, "category not found "+categoryName);
		
		category.listEntities(request, output);
	}
	/**
	 * Searches every category, the ignored one included, and returns true on the first item with a
	 * matching key.
	 */
	public boolean isKeyExist(String key) throws PssInternalException {
		Iterator<DashboardCategory> it=m_categories.values().iterator();
		while (it.hasNext()){
			DashboardCategory category=it.next();
			if (category.isKeyExist(key))
				return true;
		}
		return false;
	}
	public String toString(){
		return new EnhancedSet<DashboardCategory>(m_categories.values()).toNiceString("\n");
	}

	
	
}
