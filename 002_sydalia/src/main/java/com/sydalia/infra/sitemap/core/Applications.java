/*
 * Builds an in-memory set of environments (Application objects keyed by environment id), filled
 * from site-map queries with their tiers, connections, OS, VM, storage, OA dependencies and linked
 * instances, and prints them as XML lists. The main constructor runs the loaders in a fixed order:
 * environments and tiers come first, because every later loader looks rows up in m_applications
 * and drops any row whose environment is not already there. It also reassigns an instance's tiers:
 * setInstanceTiers validates the requested tiers, may prompt the user, commits the links, then
 * syncs the proxy and sends an informer notice. getByProxy returns a filtered view that shares the
 * same Application objects.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.roles.core.RolesCache;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityInstanceTier;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.sitemap.SiteMapLogger;
import com.sydalia.infra.sts.core.StsUpdatePullTasks;
import com.sydalia.infra.tree.core.EnvironmentLink;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.infra.tree.core.TreeNodeRoot;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.smartlink.correlation.Correlation;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybaseReplicationServer;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class Applications
{
    /**
     * Used by print as the rows element name when output is not printed as a rowset.
     */
    public static final String ENVIRONMENTS = "environments";
    
    /**
     * Message ids returned by getCorrelationMessage and shown through UiMessage; zero means no
     * message is shown.
     */
    private static final int RESOURCE_INSTANCE_NO_OPERATION      = 0;
    private static final int RESOURCE_INSTANCE_TAC_TO_SMT        = 11108;
    private static final int RESOURCE_INSTANCE_TAC_TO_TAC        = 11107;
    private static final int RESOURCE_INSTANCE_TAC_TO_NONE       = 11107;
    private static final int RESOURCE_INSTANCE_SMT_TO_TAC        = 11109;
    private static final int RESOURCE_INSTANCE_NONE_TO_TAC       = 11107;
    
    /**
     * Keyed by environment id; holds only environments whose Application.load accepted at least
     * one row.
     */
    private Map<Integer,Application> m_applications = new HashMap<Integer,Application>();
    /**
     * Holds only instances that were attached to a loaded environment in loadInstances.
     */
    private List<I3Instance> m_instances = new LinkedList<I3Instance>();
    private boolean m_includeEmpty;
    private UiLanguage m_language;
    /**
     * Stays null for objects built by the private constructor, such as those returned from
     * getByProxy.
     */
    private Permission m_requiredPermission;

    public Applications(int userId, UiLanguage language, boolean includeEmpty, boolean includeAlerts, String urlGroup, boolean includeTemplateInstances) throws PssInternalException
    {
    	// Derives the permission from includeEmpty and also uses it for the tree flags: with
    	// includeEmpty true, showInTree is true and showToUser is false; with false, it is the
    	// reverse.
    	this(userId, language, includeEmpty, getRequiredPermissionStandard(includeEmpty), urlGroup, includeTemplateInstances, includeEmpty, !includeEmpty);
    }
    
    public static Applications getStandard(int userId, UiLanguage language, Permission permission) throws PssInternalException
    {
    	// Always includes empty environments and template instances, with an empty URL group and
    	// both tree flags false.
    	Applications applications = new Applications(userId, language, true, permission, "", true, false, false);
    	return applications;
    }
    
    public Applications(int userId, UiLanguage language, boolean includeEmpty, Permission requiredPermission, String urlGroup, boolean includeTemplateInstances, boolean showInTree, boolean showToUser) throws PssInternalException
    {
    	SiteMapLogger.fine("loading all");
    	
        m_language = language;
        m_includeEmpty = includeEmpty;
        m_requiredPermission = requiredPermission;
        
        // Must run first: it fills m_applications, and every loader after it ignores rows for ids
        // not found there.
        loadApplicationsAndTiers(userId, urlGroup);
        loadConnections();
        loadOs();
        loadVm();
        loadStorage();
        loadOaDependencies();
        // Instances are attached only to environments that are already loaded, so this runs after
        // the environment loaders.
        loadInstances(userId, urlGroup, includeTemplateInstances, showInTree, showToUser);
        
        // These two passes work on the fully loaded environments, so they run last.
        updateEnvironmentInstalledIndicator();
        updateTechnologiesAndTiersString();
    }

	private void updateTechnologiesAndTiersString() throws PssInternalException 
	{
	    for (Application environment : m_applications.values())
	    {
	        // Passes m_includeEmpty so each environment builds its summary string under the same
	        // empty-inclusion rule.
	        environment.updateTechnologiesAndTiersString(m_includeEmpty);
	    }
	}

    /**
     * Builds an empty container with no permission and no loaded data; getByProxy fills its maps
     * directly.
     */
    private Applications(UiLanguage language, boolean includeEmpty) throws PssInternalException
    {
        m_language = language;
        m_includeEmpty = includeEmpty;
    }

    public static void verifyInstanceCopyMoveAllowed(int instanceId) throws PssInternalException
    {
        // Loads the instance and rejects only the Sybase replication server technology; any other
        // technology returns without effect.
        if (RegisteredProductSybase.TECHNOLOGY_REPLICATION.equals(DbInstance.loadById(instanceId, true).getTechnologyCode()))
        {
            InfraException e = new InfraException(null, new StringBuffer().append(
                new TechnologyCodeSybaseReplicationServer().getResourceText())
                .append(" instances cannot be moved/copied.").toString());
            
            // The error number is set on the exception so callers can tell this rejection apart
            // from other InfraExceptions.
            e.setErrorNumber(11139);
            throw e;
        }
    }

    /**
     * Sets the three installed flags on each environment from whether its proxy has the matching
     * focal product installed.
     */
    private void updateEnvironmentInstalledIndicator() throws PssInternalException
	{
	    List<DbProxy> proxiesAlertsInstalled = new ArrayList<DbProxy>(); 
	    List<DbProxy> proxiesInsightInstalled = new ArrayList<DbProxy>();
	    List<DbProxy> proxiesForesightInstalled = new ArrayList<DbProxy>();
	    // Scans every proxy once and records which products each has installed, so the later loop
	    // only needs list lookups.
	    DbProxies dbProxies = DbProxies.loadAll(true);
	    for (DbProxy proxy : dbProxies)
        {   
	        if (RegisteredProductInsight.TYPE_FOCAL.isInstalled(proxy))
	        {
	            proxiesInsightInstalled.add(proxy);
	        }
	        
	        if (RegisteredProductForesight.TYPE_FOCAL.isInstalled(proxy))
	        {
	            proxiesForesightInstalled.add(proxy);
	        }
	        
	        if (RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(proxy))
	        {
	            proxiesAlertsInstalled.add(proxy);
	        }
        }
	    
	    for (Application environment : m_applications.values())
	    {
	        DbProxy proxy = environment.getProxy();
	        // contains relies on DbProxy.equals; an environment whose proxy is in none of the
	        // lists gets all three flags false.
	        environment.m_installedAlerts = proxiesAlertsInstalled.contains(proxy);
	        environment.m_installedForesight = proxiesForesightInstalled.contains(proxy);
	        environment.m_installedInsight = proxiesInsightInstalled.contains(proxy);
	    }
	}

	/**
	 * Returns a new container holding only the environments and instances on the given proxy; both
	 * containers share the same Application and I3Instance objects, so changes to one are visible
	 * in the other.
	 */
	public Applications getByProxy(int proxyId) throws PssInternalException
    {
        Applications environments = new Applications(m_language, m_includeEmpty);
        for (Application environment : m_applications.values())
        {
            if (environment.getProxy().getId() == proxyId)
            {
                environments.m_applications.put(environment.getId(), environment);
            }
        }
        
        for (I3Instance instance : m_instances)
        {
        	if (instance.getProxyId() == proxyId)
        	{
        		environments.m_instances.add(instance);
        	}
        }
        
        return environments;
    }

    private void loadConnections() throws PssInternalException
    {
        // Each row names an environment id; Application.getId reads it from the row, and rows for
        // environments that are not loaded are skipped.
        I3DbResultSetQuery query = new I3DbResultSetQuery("GetAppTiersConnections", "in_site_map.xml");
        try
        {
            HashMap<String,String> row;
            while ((row = query.getNext()) != null)
            {
                Application environment = m_applications.get(Application.getId(row));
                if (environment != null)
                {
                    environment.loadConnection(row);
                }
            }
        }
        finally
        {
            // Freeing in finally releases the query even when a row handler throws.
            query.free();
        }
    }

    private void loadOs() throws PssInternalException
    {
        I3DbResultSetQuery query = new I3DbResultSetQuery("GetEnvironmentsOs", "in_site_map.xml");
        try
        {
            HashMap<String,String> row;
            while ((row = query.getNext()) != null)
            {
                Application environment = m_applications.get(Application.getId(row));
                if (environment != null)
                {
                    environment.loadOs(row);
                }
            }
        }
        finally
        {
            query.free();
        }
    }

    private void loadVm() throws PssInternalException
    {
        I3DbResultSetQuery query = new I3DbResultSetQuery("GetEnvironmentsVm", "in_site_map.xml");
        try
        {
            HashMap<String,String> row;
            while ((row = query.getNext()) != null)
            {
                Application environment = m_applications.get(Application.getId(row));
                if (environment != null)
                {
                    environment.loadVm(row);
                }
            }
        }
        finally
        {
            query.free();
        }
    }

    /**
     * Only marks an environment as having storage; apart from the id, the row's contents are not
     * read.
     */
    private void loadStorage() throws PssInternalException
    {
        I3DbResultSetQuery query = new I3DbResultSetQuery("GetEnvironmentsStorage", "in_site_map.xml");
        try
        {
            HashMap<String,String> row;
            while ((row = query.getNext()) != null)
            {
                Application environment = m_applications.get(Application.getId(row));
                if (environment != null)
                {
                    // Repeated rows for the same environment just set the same flag again.
                    environment.setStorage(true);
                }
            }
        }
        finally
        {
            query.free();
        }
    }

    private void loadOaDependencies() throws PssInternalException
    {
        I3DbResultSetQuery query = new I3DbResultSetQuery("GetOaDependencies", "in_site_map.xml");
        try
        {
            HashMap<String,String> row;
            while ((row = query.getNext()) != null)
            {
                Application environment = m_applications.get(Application.getId(row));
                if (environment != null)
                {
                    environment.loadOa(row);
                }
            }
        }
        finally
        {
            query.free();
        }
    }

    /**
     * The query returns one row per environment and tier pair in the given URL group, so an
     * environment id can repeat across rows.
     */
    private void loadApplicationsAndTiers(int userId, String urlGroup) throws PssInternalException
    {
        Parameters parameters = new Parameters();
        parameters.setParameter("group_name", urlGroup);
        I3DbResultSetQuery query =
            new I3DbResultSetQuery("GetEnvironmentsAndAppTiers", "in_site_map.xml", parameters, null);
        
        try
        {
            HashMap<String,String> row;
            while ((row = query.getNext()) != null)
            {
                // Rows that share an id reuse the Application already in the map, so each row adds
                // its tier to the same object.
                int environmentId = Application.getId(row);
                Application environment = m_applications.get(environmentId);
                if (environment == null)
                {
                    environment = new Application(environmentId, m_language, m_includeEmpty);
                }
                
                // The environment is stored only when load accepts the row for this user and
                // permission. If the first row for an id is rejected, no object is stored, and the
                // next row with that id starts a new Application.
                if (environment.load(userId, row, m_requiredPermission))
                {
                    m_applications.put(environmentId, environment);
                }
            }
        }
        finally
        {
            query.free();
        }
    }
    
    /**
     * With includeEmpty true the administrate view permission is required; with false, the monitor
     * view permission.
     */
    public static Permission getRequiredPermissionStandard(boolean includeEmpty)
    {
        if (includeEmpty)
        {
            return UserPermissionsManager.ADMINISTRATE_VIEW;
        }
        else
        {
            return UserPermissionsManager.MONITOR_VIEW;
        }
    }

    private void loadInstances(int userId, String urlGroup, boolean includeTemplateInstances, boolean showInTree, boolean showToUser) throws PssInternalException
    {
    	Collection<I3Instance> instances = new LinkedList<I3Instance>();
    	// Instances are pulled from the tree only while the list is still empty; otherwise nothing
    	// is iterated and nothing is added.
    	if (m_instances.size() == 0)
    	{
	    	instances = new TreeNodeRoot(userId, m_language,
	    			 m_requiredPermission, showToUser, showInTree,
	    			 urlGroup).getInstances(false, includeTemplateInstances);
    	}
    	for (I3Instance instance : instances)
    	{
    		// Each instance may carry at most one environment link; two or more abort the whole
    		// load with an InfraException.
    		if (instance.getEnvironmentLinks().size() > 1)
    		{
    			throw new InfraException(
    					null,
    					"Start point instances list should not have more then one tier link");
    		}
    		EnvironmentLink link = null;
    		// An instance with no link keeps link null and is skipped below.
    		if (false == instance.getEnvironmentLinks().isEmpty())
    		{
    			link = instance.getEnvironmentLinks().getFirst();
    		}
        	if (link != null)
            {
    	        Application environment = m_applications.get(link.getEnvironmentId());
    	        // Instances linked to an environment that was not loaded, for example one rejected
    	        // by the permission check, are neither attached nor kept in m_instances.
    	        if (environment != null)
    	        {
    	            environment.loadInstance(instance, link.getTierId());
    	            m_instances.add(instance);
    	        }
            }
    	}
    }

    /**
     * Prints every environment together with its tiers as named environment elements, with no
     * tiers excluded.
     */
    public void printStandard(Element request, PrintStream output) throws PssInternalException
	{
		print(request, output, false, false, "");
	}

    /**
     * Hands the sorted environment list to ObjectWithParametersList, which processes the request
     * and writes the result to output. ApplicationsPrintData carries the environment-level flag
     * and the excluded tiers to the per-row printing.
     */
    public void print(Element request, PrintStream output, boolean environmentLevelOnly, boolean printAsRowset, String excludeTiers) throws PssInternalException
    {
        ObjectWithParametersList<Application> list = new ObjectWithParametersList<Application>();
        list.addAll(getEnvironmentsList());
        
        // Without a rowset, rows are wrapped as an "environments" element containing "environment"
        // elements; otherwise the list's default element names are kept.
        if (!printAsRowset)
        {
            list.setRowsElement(Applications.ENVIRONMENTS);
            list.setRowElement("environment");
        }
        
        // These two item names are passed to handleListOrFilterRequest as its item list.
        LinkedList<String> items = new LinkedList<String>();
        items.add("ENVIRONMENT_TECHNOLOGIES");
        items.add("ENVIRONMENT_APPTIERS");
        
        ApplicationsPrintData printData = new ApplicationsPrintData(environmentLevelOnly, excludeTiers);
        list.setInternalData(printData);
        list.handleListOrFilterRequest(request, output, null, null, items, null);
    }
   
    /**
     * Returns a new sorted list on each call, using Application's natural ordering. Empty
     * environments are left out unless m_includeEmpty is set.
     */
    public LinkedList<Application> getEnvironmentsList() throws PssInternalException
	{
		LinkedList<Application> environments = new LinkedList<Application>();
		for (Application environment : m_applications.values())
		{
		    if (m_includeEmpty || !environment.isEmpty())
		    {
		        environments.add(environment);
		    }
		}
		
		Collections.sort(environments);
		return environments;
	}
    
    public Application getApplicationById(int applicationId) throws PssInternalException
    {
        // Unlike getEnvironment, a missing id here always throws.
        Application application = m_applications.get(applicationId);
        if (application == null)
        {
            throw new InfraException(null, new StringBuffer().append("application id ")
                .append(applicationId).append(" not found").toString());
        }
        
        return application;
    }

    /**
     * Builds a rowset with one element per environment on the same proxy as the instance, in
     * sorted order. Environments whose getInstanceApplicationTier returns null add nothing.
     */
    public Element getInstanceApplicationsTiers(int instanceId, UiLanguage language) throws PssInternalException
    {
        DbInstance dbInstance = DbInstance.loadById(instanceId, true);
        Element environments = new Element("rowset");
        LinkedList<Application> sorted = new EnhancedSet<Application>(m_applications.values()).toLinkedList();
        Collections.sort(sorted);
        for (Application environment : sorted)
        {
            // Proxy matching uses equals on the proxy objects, not a comparison of ids.
            if (environment.getProxy().equals(dbInstance.getProxy()))
            {
                Element xml = environment.getInstanceApplicationTier(dbInstance, language);
                if (xml != null)
                {
                    environments.addContent(xml);
                }
            }
        }

        return environments;
    }

    /**
     * Replaces the instance's tiers with those checked in the request. Every check runs before
     * anything is written, so a check that throws leaves the stored tiers unchanged. If the user
     * cancels at the cluster prompt, nothing is committed, synced or sent, and no error is raised.
     */
    public void setInstanceTiers(int instanceId, Element request, GuiApi guiApi) throws PssInternalException
    {
        DbInstance dbInstance = DbInstance.loadById(instanceId, true);
        LinkedList<Tier> old = getInstanceTiers(dbInstance);
        // Assumes the instance already has at least one tier: getFirst throws
        // NoSuchElementException on an empty list. The first current tier is passed to each
        // environment when building the new tiers.
        LinkedList<Tier> updated = getNewInstanceTiers(dbInstance, request, old.getFirst());
        if (updated.isEmpty())
        {
            InfraException e = new InfraException(null, "must have one tier at least");
            e.setErrorNumber(11123);  
            throw e;
        }
        setInstanceTiersCheckAllowed(dbInstance, old, updated);
        setInstanceTiersCheckPeoplesoft(dbInstance, updated);
        // Only shows a notice with a single OK button; whatever the user clicks, the update
        // continues.
        setInstanceTiersCheckRestart(dbInstance, old, updated, guiApi);
        setInstanceTiersCheckSlices(dbInstance, updated);
        if (setInstanceTiersClusterChangeOk(dbInstance, guiApi))
        {
            // Sync and inform follow the commit, so the proxy and the informer see the stored tier
            // set.
            setInstanceTiersCommit(dbInstance, updated);
            launchSync(dbInstance.getProxy().getId());
            inform(dbInstance);
        }
    }
    
    /**
     * Counts the new tiers with the TAC smartlink flag and notes any with the SMT flag. A tier
     * with both flags counts only as TAC because of the else-if. Example: [TAC, SMT] gives
     * peoplesoft 1 and smartlink true, which is an error; [TAC, TAC] gives 2, also an error; [TAC]
     * alone or [SMT, SMT] passes.
     */
    private void setInstanceTiersCheckPeoplesoft(DbInstance dbInstance, LinkedList<Tier> updated) throws PssInternalException
    {
        int peoplesoft = 0;
        boolean smartlink = false;
        for (Tier tier : updated)
        {
            if (tier.isSmartLinkDefinedTac())
            {
                peoplesoft++;
            }
            else if (tier.isSmartLinkDefinedSmt())
            {
                smartlink = true;
            }
        }
        
        boolean showError = false;
        if (smartlink && peoplesoft > 0)
        {
            showError = true;
        }
        
        if (peoplesoft > 1)
        {
            showError = true;
        }
        
        if (!showError)
        {
            return;
        }

        // The exception carries the instance, server and technology as named parameters for the
        // error message.
        InfraException e = new InfraException(11239, "can not connect instance to PPS environment and another smartlink");
        e.setParameter("instance-name", dbInstance.getName());
        e.setParameter("server-name", dbInstance.getServer().getName());
        e.setParameter("technology-code", dbInstance.getTechnologyCode());
        throw e;
    }
    
    /**
     * Collects the environment id of each new tier, repeats included, and leaves the rule to
     * ApplicationsSliceSizeCache, which is expected to throw when the environments on this proxy
     * differ.
     */
    private void setInstanceTiersCheckSlices(DbInstance dbInstance, LinkedList<Tier> updated) throws PssInternalException
    {
        LinkedList<Integer> applicationsIds = new LinkedList<Integer> ();
        for (Tier tier : updated)
        {
            applicationsIds.add(tier.getEnvironment().getId());
        }
        
        int proxyId = dbInstance.getProxy().getId();
        ApplicationsSliceSizeCache.getInstance().checkAllEnvironmentsSame(proxyId, applicationsIds);
    }
    
    private void launchSync(int proxyId) throws PssInternalException
    {
        SyncProxy.syncToProxyStandard(proxyId);
    }
    
    /**
     * Sends one ENVIRONMENT_SETTINGS informer request for the instance's proxy, tagged with the
     * infrastructure product code, the focal installation and the instance's technology. It then
     * updates STS pull tasks for the proxy of the instance's server.
     */
    public static void inform(DbInstance dbInstance) throws PssInternalException
    {
        InformerParameters informerParameters = new InformerParameters(
            new ProductCodeInfrastructure().getCode(),
            InstallationCode.FOCAL.getCode(),
            dbInstance.getTechnologyCode().getCode(),
            new Integer(dbInstance.getProxy().getId()),
            "ENVIRONMENT_SETTINGS");
        // Uses the instance's translated id, not the raw database id.
        informerParameters.addFreeParameter("instance-id", dbInstance.getTranslatedId());
        
        InformerRequestor requestor = new InformerRequestor();
        requestor.addRequest(informerParameters);
        requestor.send();
        
        new StsUpdatePullTasks().update(dbInstance.getServer().getProxy().getId());
    }

    /**
     * Keeps each requested tier that the instance already has and creates links for the rest. It
     * then removes any existing link whose tier id is not in the kept-or-created set.
     */
    private void setInstanceTiersCommit(DbInstance dbInstance, LinkedList<Tier> updated) throws PssInternalException
    {
        DbAppTiers currentTiers = dbInstance.getAppTiers().getApptiers();
        HashSet<Integer> newTiersIds = new HashSet<Integer>();
        for (Tier appTier : updated)
        {
            DbAppTier dbAppTier = appTier.getDbAppTier(false);
            // contains depends on DbAppTier equality; a requested tier that is already linked
            // records its existing id and is not committed again.
            if (currentTiers.contains(dbAppTier))
            {
                newTiersIds.add(dbAppTier.getId());
            }
            else
            {
                // new tier
                appTier.setInstanceTiersCommit(dbInstance);
                // The id is read after setInstanceTiersCommit, since that call links the tier to
                // the instance.
                newTiersIds.add(appTier.getId());
            }
        }
        
        // remove old tiers not used anymore
        for (DbInstanceAppTier dbInstanceAppTier : dbInstance.getAppTiers())
        {
            // Example: current tiers {5, 7} and requested {7, 9}: 7 is kept, 9 is created, and the
            // link to 5 is removed here.
            if (!newTiersIds.contains(dbInstanceAppTier.getAppTier().getId()))
            {
                new EntityInstanceTier(dbInstanceAppTier).remove(false, false);
            }
        }
        
        // The roles cache for the proxy is cleared after the links change, so permission lookups
        // use the new tier assignment.
        RolesCache.clearCache(false, true, dbInstance.getProxy().getId());
    }

    /**
     * Only tiers being removed (old minus updated, by Tier.equals) are checked;
     * verifyRemovalAllowed throws to block the change.
     */
    private void setInstanceTiersCheckAllowed(DbInstance dbInstance, LinkedList<Tier> old, LinkedList<Tier> updated) throws PssInternalException
    {
        LinkedList<Tier> removed = new LinkedList<Tier>();
        removed.addAll(old);
        removed.removeAll(updated);
        for (Tier removedTier : removed)
        {
            removedTier.verifyRemovalAllowed();
        }
    }
    
	private void setInstanceTiersCheckRestart(DbInstance dbInstance,
			LinkedList<Tier> old, LinkedList<Tier> updated, GuiApi guiApi) throws PssInternalException {
		String oldCorrelation = getCorrelation(old);
		String newCorrelation = getCorrelation(updated);

		// The correlation of the whole tier set before and after the change picks the notice; zero
		// means no notice.
		int messageId = getCorrelationMessage(oldCorrelation, newCorrelation, dbInstance.getTechnologyCode());
		if (messageId != 0)
		{
            UiButtons buttons = new UiButtons();
            buttons.add(ButtonType.OK);
            NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, new UiMessage(messageId));
            guiApi.signalUserAction(userRequest, null).getButton();
		}
	}		
	
	/**
	 * Maps an old and a new correlation to a message id; SQL Server and SAP technologies never get
	 * one. The strings are compared with each Correlation constant's toString. Example: old PPS
	 * and new SMT return RESOURCE_INSTANCE_TAC_TO_SMT; old SMT and new SMT return
	 * RESOURCE_INSTANCE_NO_OPERATION. Any value that matches neither PPS nor SMT takes the NONE
	 * branch.
	 */
	public int getCorrelationMessage(String oldCorrelation, String newCorrelation, TechnologyCode tierTechnology)
	{
		if (RegisteredProductSqlServer.TECHNOLOGY_SQL.equals(tierTechnology) ||
				RegisteredProductSap.TECHNOLOGY_SAP.equals(tierTechnology))
		{
			return 0;
		}
		
		if (oldCorrelation.equals(Correlation.PPS.toString()))
		{
			// Old correlation was PPS
			if (newCorrelation.equals(Correlation.PPS.toString()))
			{
				// Old correlation was PPS, new correlation is PPS
				return RESOURCE_INSTANCE_TAC_TO_TAC;
			}
			else if (newCorrelation.equals(Correlation.SMT.toString()))
			{
				// Old correlation was PPS, new correlation is SMT
				return RESOURCE_INSTANCE_TAC_TO_SMT;
			}
			else
			{
				// Old correlation was PPS, new correlation is NONE
				return RESOURCE_INSTANCE_TAC_TO_NONE;
			}
		}
		else if (oldCorrelation.equals(Correlation.SMT.toString()))
		{
			// Old correlation was SMT
			if (newCorrelation.equals(Correlation.PPS.toString()))
			{
				// Old correlation was SMT, new correlation is PPS
				return RESOURCE_INSTANCE_SMT_TO_TAC;
			}
			else
			{
				// Old correlation was SMT, new correlation is either SMT or NONE
				return RESOURCE_INSTANCE_NO_OPERATION;
			}
		}
		else
		{
			// Old Correlation was NONE
			if (newCorrelation.equals(Correlation.PPS.toString()))
			{
				// Old correlation was NONE, new correlation is PPS
				return RESOURCE_INSTANCE_NONE_TO_TAC;
			}
			else
			{
				// Old correlation was NONE, new correlation is either SMT or NONE
				return RESOURCE_INSTANCE_NO_OPERATION;
			}
		}
	}
	
    /*
     * Return:
     * true - if it is ok to change
     * false - if can't or shoudn't change
     */
    private boolean setInstanceTiersClusterChangeOk(DbInstance dbInstance, GuiApi guiApi) throws PssInternalException
    {
        // A null error means the change does not affect a cluster, and the method proceeds without
        // prompting.
        InfraException e = EntityInstanceTier.getClusterChangeError(dbInstance, false);
        if (e == null)
        {
            return true;
        }
        
        UiButtons buttons = new UiButtons();
        buttons.add(ButtonType.OK);
        buttons.add(ButtonType.CANCEL);
        NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, e.getUiMessage());
        // The prompt offers OK and CANCEL; only OK lets the change go ahead.
        ButtonType button = guiApi.signalUserAction(userRequest, e).getButton();
        if (button.equals(ButtonType.OK))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the correlation code of the first tier, in list order, that has either smartlink
     * flag; within one tier SMT is checked before TAC. With no flagged tier it returns NONE.
     */
    private String getCorrelation(LinkedList<Tier> tiers) throws PssInternalException
    {
        for (Tier tier : tiers)
        {
            if (tier.isSmartLinkDefinedSmt())
            {
                return Correlation.SMT.getCode();
            }
            else if (tier.isSmartLinkDefinedTac())
            {
                return Correlation.PPS.getCode();
            }
        }
        
        return Correlation.NONE.getCode();
    }

    /**
     * Asks each environment for the tier holding this instance; environments that return null add
     * nothing.
     */
    private LinkedList<Tier> getInstanceTiers(DbInstance dbInstance) throws PssInternalException
    {
        LinkedList<Tier> tiers = new LinkedList<Tier>();
        for (Application environment : m_applications.values())
        {
            Tier tier = environment.getInstanceTier(dbInstance);
            if (tier != null)
            {
                tiers.add(tier);
            }
        }
        
        return tiers;
    }

    /**
     * Reads each child of the request's rowset and keeps only those whose
     * APPTIER_INCLUDING_INSTANCE text is "true", ignoring case; a missing or different value skips
     * the row.
     */
    private LinkedList<Tier> getNewInstanceTiers(DbInstance dbInstance, Element request, Tier existing) throws PssInternalException
	{
        LinkedList<Tier> tiers = new LinkedList<Tier>();
        for (Object environmentObject : request.getChild("rowset").getChildren())
        {
            Element environmentXml = (Element) environmentObject;
            String checked = environmentXml.getChildText("APPTIER_INCLUDING_INSTANCE");
            if (checked != null && checked.equalsIgnoreCase("true"))
            {
                // The environment id comes from the row XML and is looked up among the loaded
                // environments.
                Application environment = m_applications.get(Application.getId(environmentXml));
                tiers.add(environment.getNewInstanceTier(dbInstance, environmentXml, existing));
            }
        }
        
        return tiers;
    }

	/**
	 * With mandatory false this may return null; with true, the error lists every loaded
	 * environment id to help find the mismatch.
	 */
	public Application getEnvironment(int id, boolean mandatory) throws PssInternalException
    {
        Application environment = m_applications.get(id);
        if (mandatory && environment == null)
        {
            throw new InfraException(null, new StringBuffer().append("cannot locate environment id ")
                    .append(id).append(", existing environments are ")
                    .append(new EnhancedSet(m_applications.keySet()).toNiceString()).toString());
        }
        
        return environment;
    }

    /**
     * A case-sensitive linear scan; if several environments share a name, the first one in HashMap
     * iteration order is returned.
     */
    private Application getByName(String name) throws PssInternalException
    {
        for (Application environment : m_applications.values())
        {
            if (environment.getName().equals(name))
            {
                return environment;
            }
        }
        
        return null;
    }

    /**
     * Connects or disconnects the instance from a tier of the named environment. The environment
     * must exist for a disconnect; for a connect, a missing one is created on the instance's
     * proxy.
     */
    public void updateInstanceTier(DbInstance dbInstance, boolean connect,
            String environmentName, String tierName, Boolean tierFrontEnd,
            String tierApplication, boolean force, GuiApi guiApi, boolean syncAndInform) throws PssInternalException 
    {
        Application environment = getByName(environmentName);
        if (environment == null)
        {
            if (!connect)
            {
                // Error number 11127 marks a disconnect request for an environment that does not
                // exist.
                InfraException e = new InfraException(null, "environment not found");
                e.setErrorNumber(11127);  
                throw e;
            }
            environment = new Application(environmentName, dbInstance.getProxy(), m_language);
            // The new environment is persisted through add before the tier update runs against it.
            environment.add();
        }

        environment.updateInstanceTier(dbInstance, connect, tierName, tierFrontEnd, tierApplication, force, guiApi, syncAndInform);
    }

    /**
     * Returns the internal list itself, so changes by the caller affect this object.
     */
    public List<I3Instance> getInstances()
    {
    	return m_instances;
    }

    public Element toXml() throws PssInternalException
	{
	
		// Prints the standard output with no request into a memory buffer, then parses that text
		// back into an XML element.
		DynamicBufferPrintStream out = new DynamicBufferPrintStream();
		printStandard(null, out.getPrint());
		return out.toXml(false);
	}

	public String toString()
	{
		// Lists the environments in HashMap iteration order, one per line.
		EnhancedList<Application> list = new EnhancedList<Application>();
		list.addAll(m_applications.values());
		return list.toNiceString("\n");
	}
}
