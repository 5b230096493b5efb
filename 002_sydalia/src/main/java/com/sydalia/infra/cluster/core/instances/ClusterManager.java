package com.sydalia.infra.cluster.core.instances;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Manages one cluster row and its instances: attaching, detaching, deleting and uninstalling.
 * Every instance always belongs to some cluster, so detaching creates a standalone cluster.
 */
public class ClusterManager {

	public final static String CLUSTER_ID = "cluster-id";
	public final static String CLUSTER_NAME = "cluster-name";
	
	private DbCluster m_dbCluster;
	
	/**
	 * Constructor
	 * @param clusterId id of the cluster to load
	 * @throws PssInternalException
	 */
	public ClusterManager(int clusterId) throws PssInternalException {
		this(DbCluster.loadById(clusterId, true));
	}
	
	public ClusterManager(DbCluster dbCluster) throws PssInternalException {
		m_dbCluster = dbCluster;
	}
	
	/**
	 * Loads each id with the required flag set; an empty list gives an empty collection.
	 */
	private static DbInstances getDbInstances(List<Integer> instancesIds) throws PssInternalException {
		DbInstances dbInstances = new DbInstances();
		
		for (Integer instanceId : instancesIds) {
			DbInstance dbInstance = DbInstance.loadById(instanceId, true);
			dbInstances.add(dbInstance);
		}
		
		return dbInstances;
	}
	
	/**
	 * add a new cluster
	 * @param instancesIds instances to attach to the new cluster
	 * @param clusterName the new cluster name
	 * @throws PssInternalException
	 */
	public static void add(String clusterName, List<Integer> instancesIds) throws PssInternalException {
		
		// load the instances to attach
		DbInstances dbInstances = getDbInstances(instancesIds);
		
		// The first listed instance supplies the physical id, the name and the proxy for the new
		// cluster, so the list must not be empty.
		DbInstance dbInstanceToClone = dbInstances.getFirst();
		
		// create a new cluster based on the first instance's cluster
		DbCluster dbCluster = addCluster(clusterName, dbInstanceToClone.getCluster(), dbInstanceToClone.getProxy());
		
		ClusterManager cluster = new ClusterManager(dbCluster);

		// attach instances to the new cluster
		cluster.attachInstances(dbInstances);
		
		new CacheUpdate().refreshTree();
	}
	
	private void attachInstances(DbInstances dbInstances) throws PssInternalException {
		// Cluster data is a 1-based position following list order; for example three instances get
		// "1", "2" and "3".
		int idInCluster = 1;
		for (DbInstance dbInstance : dbInstances) {
			attachInstance(dbInstance, idInCluster);
			idInCluster++;
		}
	}
	
	private void attachInstance(DbInstance dbInstance, int idInCluster) throws PssInternalException {
	
		// move an instance from one cluster to another cluster
		DbCluster oldDbCluster = dbInstance.getCluster();
		// if the instance needs to move to be on a different cluster
		if (!oldDbCluster.equals(m_dbCluster)) {
			// attach the instance to this cluster
			dbInstance.setCluster(m_dbCluster);
			// Saved before the old cluster is checked, so its instance count no longer includes
			// this instance.
			dbInstance.update();
			
			// if the old cluster is left empty - then delete it 
			if (oldDbCluster.getInstances(true).size() == 0) {
				// An emptied old cluster is removed so no cluster is left without instances.
				oldDbCluster.delete();
			}
		}
		
		dbInstance.setClusterData(Integer.toString(idInCluster));
		// Written even when the cluster did not change, which renumbers instances that stay.
		dbInstance.update();
	}
	
	public static void validateClusterName(String clusterName) throws PssInternalException  {

		EntryInstanceNameValidate.validateClusterName(clusterName);
		
	}
	/**
	 * add a new cluster
	 * @throws PssInternalException
	 */
	private static DbCluster addCluster(String clusterName, DbCluster clusterToClone, DbProxy dbProxy) throws PssInternalException {

		validateClusterName(clusterName);
		
		// Names are unique per proxy within the Oracle technology; a duplicate throws 17908
		// carrying the name.
		DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(dbProxy, RegisteredProductOracle.TECHNOLOGY_ORACLE, clusterName, false);
		
		if (dbCluster != null) {
			InfraException e = new InfraException(17908, "already exists");
			e.setParameter(CLUSTER_NAME, clusterName);
			throw e;
		}
		
		dbCluster = new DbCluster();
		dbCluster.setName(clusterName);
		dbCluster.setProxy(dbProxy);
		dbCluster.setPhysicalId(clusterToClone.getPhysicalId());
		dbCluster.setPhysicalName(clusterToClone.getPhysicalName());
		dbCluster.setTechnologyCode(RegisteredProductOracle.TECHNOLOGY_ORACLE);
		// Clusters built here are always of type RAC and Oracle technology.
		dbCluster.setType(ClusterType.RAC.toString());
		dbCluster.add();
		
		return dbCluster;
	}
	
	public Element toXml(UiLanguage language) throws PssInternalException{
		Element rootElement = new Element("root");
		
		Element elemClusterName = new Element(CLUSTER_NAME);
		elemClusterName.setText(m_dbCluster.getName());
		
		Databases dbs = new Databases(m_dbCluster);
		
		rootElement.addContent(elemClusterName);
		rootElement.addContent(dbs.toXml(language));
		
		return rootElement;
	}
	
	public DbProxy getProxy() throws PssInternalException {
		DbInstances dbInstances = getInstances();
		
		if (dbInstances.size() == 0) {
			// With no instances the proxy falls back to the first proxy loaded.
			return DbProxy.loadFirst();
		}
		
		return dbInstances.getFirst().getProxy();
	}
	
	public void update(LinkedList<Integer> instancesIds) throws PssInternalException {

		DbInstances dbInstancesUpdated = getDbInstances(instancesIds);
		
		DbInstances dbInstances = getInstances();
		
		// find which instances should be disconnected 
		DbInstances dbInstancesToRemove = new DbInstances();
		dbInstancesToRemove.addAll(dbInstances);
		// Relies on DbInstance equality to match reloaded instances against the current ones.
		dbInstancesToRemove.removeAll(dbInstancesUpdated);
		
		// disconnect instances that are not supposed to be connected
		disconnectInstances(dbInstancesToRemove);
		
		// attach updated instances to cluster
		attachInstances(dbInstancesUpdated);
	}
	
	/**
	 * Refresh cluster instances names and details
	 * @throws PssInternalException
	 */
	public void updateInstancesInfo() throws PssInternalException {
		// Re-attaching current members only rewrites their 1-based positions.
		attachInstances(getInstances());
	}
	
	private void disconnectInstances(DbInstances dbInstances) throws PssInternalException {
		for (DbInstance dbInstance : dbInstances) {
			disconnectInstance(dbInstance);
		}
	}
	
	/**
	 * Moves the instance into a new STANDALONE cluster that copies the old physical identity and
	 * proxy.
	 */
	private void disconnectInstance(DbInstance dbInstance) throws PssInternalException {
		DbCluster dbClusterOld = dbInstance.getCluster();
		DbCluster dbCluster = new DbCluster();
		dbCluster.setProxy(dbClusterOld.getProxy());
		dbCluster.setName(getClusterName(dbInstance));
		dbCluster.setPhysicalId(dbClusterOld.getPhysicalId());
		dbCluster.setPhysicalName(dbClusterOld.getPhysicalName());
		dbCluster.setTechnologyCode(dbClusterOld.getTechnologyCode());
		dbCluster.setType(ClusterType.STANDALONE.toString());
		dbCluster.add();
		
		dbInstance.setCluster(dbCluster);
		dbInstance.update();
	}
	
	/**
	 * Returns a cluster name based on the instance nice name and proxy
	 * @param dbInstance
	 * @return if no cluster with this name exists on the proxy - returns the instance nice name
	 * 		   otherwise returns an index-suffixed new name  
	 * @throws PssInternalException
	 */
	private String getClusterName(DbInstance dbInstance) throws PssInternalException {
		String baseClusterName = dbInstance.getNiceString();
		String clusterName = baseClusterName;
		DbProxy dbProxy = dbInstance.getProxy();
		int counter = 0;
		
		// Adds "_1", "_2" and so on until the name is free on the proxy; for example "db", "db_1",
		// "db_2".
		while (DbCluster.loadByProxyTechnologyAndName(dbProxy, RegisteredProductOracle.TECHNOLOGY_ORACLE, clusterName, false) != null){
			counter++;
			clusterName = baseClusterName + "_" + counter;
		}
		
		return clusterName;
	}
	
	public DbInstances getInstances() throws PssInternalException {
		DbInstances dbInstances = m_dbCluster.getInstances(true);
		
		return dbInstances;
	}
	
	public void delete() throws PssInternalException {
		
		DbInstances instances = getInstances();
		
		// first disconnect all instances so all deltas could be handled.
		disconnectInstances(instances);
		
		// now the cluster is ready to be deleted
		m_dbCluster.delete();
		
		new CacheUpdate().refreshTree();
		
	}

	/**
	 * uninstall all instances from the current cluster
	 * @param showHistoricalData
	 * @param userId
	 * @param guiApi
	 * @return
	 * @throws PssInternalException
	 */
	public ActionItems uninstall(boolean showHistoricalData, int userId, GuiApi guiApi) throws PssInternalException {
		
		boolean showOnlyMonitoredObjects = ! showHistoricalData;
		ActionItems actionItems = new ActionItems();
		
		// With historical data shown, unmonitored instances are uninstalled too.
		DbInstances dbInstances = m_dbCluster.getInstances(showOnlyMonitoredObjects);
		
		int progressPerGuiApi = 1000;
		// Each instance gets 1000 progress units; the extra 1 keeps the limit above zero when
		// there are no instances.
		int progressUpperLimit = (progressPerGuiApi * dbInstances.size()) + 1;
		
		GuiApiProgress.updateProgress(guiApi,
												0,
												progressUpperLimit,
												"all instances");
		
		for (DbInstance dbInstance : dbInstances) {
			
			GuiApiProgressSubComponent guiApiSubComponent = new GuiApiProgressSubComponent(guiApi, progressPerGuiApi, "instance uninstall");
			
			uninstall(dbInstance, showHistoricalData, actionItems, userId, guiApiSubComponent);
		}

		return actionItems;
	}
	
	private void uninstall(DbInstance dbInstance, boolean showHistoricalData, ActionItems actionItems, int userId, GuiApi guiApi) throws PssInternalException {
		SetupProcess setupProcess = SetupProcessTier.produce(dbInstance, userId, FactorySetupMode.UNINSTALL);
		Parameters parameters = setupProcess.getParameters();
		parameters.setParameter("show-historical-data", showHistoricalData);
		// The setup is built from the instance's uninstall parameters and then run again with the
		// added flag.
		setupProcess = SetupProcess.produceAndRun(parameters, guiApi, userId, false);
		actionItems.add(setupProcess.getActionItems());
	}
}
