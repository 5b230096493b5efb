/*
 * Reconciles the servers reported by a vc instance with the servers of its monitored dependent
 * instances. Reported names are lowercased and deduplicated; names not yet present get add tasks,
 * and existing servers missing from the report get removal tasks, all run together in a
 * registry-sized pool. Afterwards the vc instance is attached to each environment of the reported
 * servers it is not yet part of. Only when some task was queued are caches, products and
 * delayed-server notices refreshed. The response tells the sender whether the list changed.
 */
package com.sydalia.infra.virtualization.requests;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.setup.components.installers.general.InstallerUpdateI3FocalPoint;
import com.sydalia.infra.setup.core.entities.EntityInstanceTier;
import com.sydalia.infra.setup.core.recommend.RecommendVc;
import com.sydalia.infra.virtualization.core.InformDelayedServers;
import com.sydalia.infra.virtualization.core.VmReportRequestsTask;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.taskpools.RunnableListRunAndCheck;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
* This request is used when vc discovers it has new vm's\ removed vms
*
*/
public class RequestVmReport extends MainRedirectedRequest  
{
	public static final String REQUEST_TYPE = "vm-report";
	
	public static final String SERVERS ="servers";
	public static final String SERVER ="server";
	public static final String SERVER_NAME ="server-name";
	public static final String INSTANCE_ID ="instance-id";
	public static final String IS_VIRTUAL_SERVER ="is-virtual-server";

	
	/**
	 * True once any add or removal task is queued; written only in the addTasks methods and read
	 * when building the response and deciding on the sync step.
	 */
	private volatile boolean m_vmReportServersListChanged;
	
	@Override
	protected String getRequestType()
	{
		return REQUEST_TYPE;
	}

	@Override
	protected String getServiceId() 
	{
		return "in-virtualization-simple";
	}

	@Override
	protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException 
	{
		// Reset on each call so a report that queues no task answers false instead of a value left
		// from an earlier call.
		m_vmReportServersListChanged = false;
		handleReport(request, sendingProxyId);
		
		Element server = new Element ("vm-report-servers-list-changed");
	
		server.setText(Boolean.toString(m_vmReportServersListChanged));
	
		response.addContent(server);
	}
		
	private void handleReport(Element request, int sendingProxyId) throws PssInternalException 
	{
		//load vc instance
		DbInstance vcInstance = getVcInstance(sendingProxyId, request);
		
		DbServers existingServers = getExistingVmServers(vcInstance);
		
		//add \ remove vms (existingservers and new servers)
		LinkedList<String> newServers = new LinkedList<String>();
		
		InformDelayedServers vmInformServers = new InformDelayedServers();
		
		RunnableListRunAndCheck pool = new RunnableListRunAndCheck("/registry/products/infrastructure/virtualization/settings/vm-report-pool-size");
		
		// New-server tasks are queued first, and newServers is filled here with every reported
		// name, which the removal step then needs for its comparison.
		addTasksNewServers(request, existingServers,
					newServers, pool, vcInstance);
		
		addTasksRemoveVms(existingServers, newServers, vmInformServers,
					pool, vcInstance);
		
		// Connecting environments below happens only after every queued task has finished.
		pool.runAndCheck(true);
		
		//handle connectivity (vc to applications)
		connectVcToEnvironments(vcInstance,newServers);
		
		//sync/inform
		updateSyncAndInform(vcInstance.getProxy(), vmInformServers);
	}

	/**
	 * Does nothing unless a task was queued; otherwise it refreshes the local cache, updates
	 * products on the proxy and then lets the InformDelayedServers instance handed to the removal
	 * tasks sync and inform.
	 */
	private void updateSyncAndInform(DbProxy proxy,
			InformDelayedServers vmInformServers) throws PssInternalException 
	{
		//nothing changed
		if (!m_vmReportServersListChanged) 
			return;
		
		//update local cache
		new CacheUpdate().updateLocalOnly();
		
		InstallerUpdateI3FocalPoint.updateProducts(proxy);
		vmInformServers.syncAndInform(proxy.getId());
	}

	private void connectVcToEnvironments(DbInstance vcInstance,
			LinkedList<String> newServers) throws PssInternalException 
	{
		DbEnvironments requiredEnvironments = getRequiredEnvironments(vcInstance, newServers);
		
		DbEnvironments currentEnvironments = vcInstance.getAppTiers().getApptiers().getEnvironments();
		
		// Leaves only environments the vc instance is not yet in; for example, required A and B
		// with current B connects only A.
		requiredEnvironments.removeAll(currentEnvironments);
			
		for (DbEnvironment addEnvironment: requiredEnvironments)
			connectVcToEnvironment(vcInstance,addEnvironment);
	}

	private DbEnvironments getRequiredEnvironments(DbInstance vcInstance, LinkedList<String> newServers) throws PssInternalException 
	{
		DbProxy dbProxy = vcInstance.getProxy();
		DbEnvironments requiredEnvironments = new DbEnvironments();
		for (String newServer: newServers)
		{
			// newServers also holds names that already existed; names that cannot be loaded are
			// skipped.
			DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, newServer, true, false);
			if (dbServer == null)
				continue;
			
			for (DbInstance dbInstance: dbServer.getInstances(true))
			{
				DbEnvironments environments = dbInstance.getAppTiers().getApptiers().getEnvironments();
				requiredEnvironments.addIfNotExist(environments);
			}
		}
		
		return requiredEnvironments;
	}

	private void connectVcToEnvironment(DbInstance vcInstance, DbEnvironment dbEnvironment) throws PssInternalException 
	{
		// Gets or creates a tier in the environment through RecommendVc, then adds the vc instance
		// to it.
		DbAppTier dbAppTier = RecommendVc.getOrCreateTier(dbEnvironment);
		new EntityInstanceTier(vcInstance, dbAppTier).add(false);
	}

	private DbInstance getVcInstance(int sendingProxyId,
			Element request) throws PssInternalException 
	{
		DbProxy dbProxy = DbProxy.loadById(sendingProxyId, true);
		int proxyInstanceId = XmlUtility.getChildTextMandatoryAsInt(request, INSTANCE_ID);
		DbInstance vcInstance = DbInstance.loadByProxyAndTranslatedId(dbProxy, proxyInstanceId, true);
		return vcInstance;
	}

	private void addTasksNewServers(Element request,
			DbServers installedServers, List<String> newServers,
			RunnableListRunAndCheck pool, DbInstance vcInstance) throws PssInternalException
	{
		Element servers = XmlUtility.getChildMandatory(request, SERVERS);
		for (Element child: XmlUtility.getChildren(servers, SERVER))
		{
			String serverName = EnhancedString.lower(XmlUtility.getChildTextMandatory(child, SERVER_NAME));
			// Duplicate names, after lowercasing, are skipped; for example, Web1 and web1 yield
			// one entry.
			if (newServers.contains(serverName))
				continue;
			
			newServers.add(serverName);
			String VirtualServer = XmlUtility.getChildTextMandatory(child, IS_VIRTUAL_SERVER);
			
			// Known servers stay in newServers so the removal step keeps them, but they get no add
			// task.
			if (installedServers.contains(serverName))
				continue;
			// Only the text true, ignoring case and surrounding spaces, marks a virtual server;
			// anything else, for example yes, means false.
			boolean isVirtualServer = EnhancedString.lower(VirtualServer.trim()).equals("true");
			VmReportRequestsTask vmRequestsTask = new VmReportRequestsTask(vcInstance, serverName, isVirtualServer, null, true);
			pool.addItem(vmRequestsTask);
			m_vmReportServersListChanged =true;
		}
	}

	protected void addTasksRemoveVms(DbServers installedServers,
			List<String> newServersList, InformDelayedServers vmInformServers,
			RunnableListRunAndCheck pool, DbInstance vcInstance) throws PssInternalException 
	{
		// For example, existing Web1 and old3 against reported web1 and db2: Web1 matches after
		// lowercasing and is kept, while old3 gets a removal task.
		for (DbServer installedServer: installedServers)
		{
			// Comparison lowercases the stored name to match the lowercased reported names, so
			// case differences do not mark a server as removed.
			if (newServersList.contains(EnhancedString.lower(installedServer.getName())))
				continue;

			// Removal tasks get the stored name unchanged plus the shared InformDelayedServers,
			// which add tasks do not receive.
			VmReportRequestsTask vmRequestsTask = new VmReportRequestsTask(vcInstance, installedServer.getName(), false,vmInformServers, false);
			pool.addItem(vmRequestsTask);
			m_vmReportServersListChanged =true;
		}
	}

	private DbServers getExistingVmServers(
			DbInstance vcInstance) throws PssInternalException 
	{
		DbServers installedServersList = new DbServers();
		for (DbInstanceDependency depend: vcInstance.getDependentMinorInstances())
		{
			DbInstance vmInstance = depend.getMinorInstance();
			// Only monitored dependent instances count as existing, so an unmonitored vm's server
			// is never removed here and gets an add task if reported.
			if (vmInstance.getMonitored())
				installedServersList.add(vmInstance.getServer());
		}
		return installedServersList;
	}
}
