/*
 * Gathers, once per dashboard build, the request settings and the data the dashboard factories
 * read. The data covers all agents, the pending action items, the server versions, the instance
 * tree read with administrate-view permission, and, when an environment is given, its instances.
 * The constructor stores the settings before loading anything, because the loading step reads the
 * user, language and environment fields. Factories then reach these preloaded objects through the
 * getters.
 */
package com.sydalia.infra.dashboard.core;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.I3Instances;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

public class DashboardCalculation {
	private UiLanguage m_language;
	private UserPermissionsManager m_user;
	private boolean m_reportOnStoppedAgent;
	private boolean m_reportOnNoLoad;
	private DbProxy m_dbProxy;
	private DbEnvironment m_dbEnvironment;
	
	private Agents m_allAgents;
	private ActionItems m_itemsPending;
	private InstanceCriticality m_instanceCriticality;
	/**
	 * Dashboard.handle passes this same instance to every item's load, so all items from all
	 * factories see one ignored set.
	 */
	private IgnoredItems m_ignored;
	/**
	 * Stays null when no environment was given, so callers of getApplicationInstances must allow
	 * for null.
	 */
	private DbInstances m_applicationInstances;
	private I3Instances m_instances;
	private ServersVersions m_versions;
	
	public DashboardCalculation(UiLanguage language, UserPermissionsManager user, 
			boolean reportOnStoppedAgent, boolean reportOnNoLoad, DbProxy dbProxy, DbEnvironment dbEnvironment) throws PssInternalException {
		m_language=language;
		m_user=user;
		m_reportOnStoppedAgent=reportOnStoppedAgent;
		m_reportOnNoLoad=reportOnNoLoad;
		m_dbProxy=dbProxy;
		m_dbEnvironment=dbEnvironment;
		
		m_versions=UpdatesCache.getServersVersions(false);
		// Must run after the fields above are set, because it reads m_dbEnvironment, m_user and
		// m_language.
		createItemsForPerformance();
	}
	private void createItemsForPerformance() throws PssInternalException {
		m_allAgents=new Agents();
		m_allAgents.loadAll(false, true);
		
		m_itemsPending=ActionItems.getPendingItems();
		
		m_instanceCriticality = new InstanceCriticality();
				
		m_ignored=new IgnoredItems();
		
		// Skipped when no application was chosen, which leaves m_applicationInstances null.
		if (m_dbEnvironment!=null)
			m_applicationInstances=m_dbEnvironment.getInstances(true);
		
		// The instance tree is read with the user's administrate-view permission.
		m_instances = new TreeNodeRoot(m_user.getUserId(), m_language, UserPermissionsManager.ADMINISTRATE_VIEW).getInstances(true, true);
	}

	public IgnoredItems getIgnored() {
		return m_ignored;
	}

	public ActionItems getPendingItems() {
		return m_itemsPending;
	}

	public Agents getAgents() {
		return m_allAgents;
	}


	public InstanceCriticality getInstanceCriticality() {
		return m_instanceCriticality;
	}
	
	public UiLanguage getLanguage(){
		return m_language;
	}


	public DbEnvironment getEnvironment() {
		return m_dbEnvironment;
	}
	public DbProxy getProxy() {
		return m_dbProxy;
	}
	public UserPermissionsManager getUser() {
		return m_user;
	}
	public boolean getReportNoLoad() {
		return m_reportOnNoLoad;
	}
	public boolean getReportStopped() {
		return m_reportOnStoppedAgent;
	}
	
	public DbInstances getApplicationInstances() {
		return m_applicationInstances;
	}
	public ServersVersions getVersions() {
		return m_versions;
	}
	/**
	 * Looks the id up in the tree loaded at construction, not in a fresh read.
	 */
	public I3Instance getInstance(int instanceId) throws PssInternalException {
		I3Instance instance=m_instances.getInstanceById(instanceId);
		
		return instance;
	}
	
}
