/*
 * Merges a set of standalone instances, given by their ids on a proxy, into one cluster. invoke
 * loads the instances, runs every sanity check, records them in a recovered-id pool, then installs
 * or reuses the cluster instance. It then copies app tiers and registry settings from the first
 * instance onto the cluster instance and runs an uninstall setup for each original instance. Every
 * step after loadInstances reads m_instances, and most use its first element as the template for
 * the whole group, so the order inside invoke must be kept. Each uninstall action item is linked
 * by a specific dependency to every cluster action item, and invoke returns both groups together.
 */
package com.sydalia.infra.cluster.core.install;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbSpecificDependency;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.renamemove.core.registry.RegistrySettings;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.entities.EntityInstanceTier;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.j2ee.setup.components.processes.SetupProcessTierJ2ee;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.installers.WebRegistry;

import java.util.Iterator;
import java.util.LinkedList;

public class ClusterJoin {

	private DbProxy 				m_dbProxy;
	/**
	 * Ids as known on m_dbProxy; loadInstances translates them into instances in list order, so
	 * the first id decides the template instance.
	 */
	private LinkedList<Integer> 	m_instancesIdsOnProxy;
	/**
	 * Null until loadInstances runs; all helpers assume it is filled and call getFirst on it.
	 */
	private DbInstances 			m_instances;
	private String 					m_clusterName;
	/**
	 * When true, isUsingRealNames returns false, so no real-name registry values are read and the
	 * pool gets instances without real names.
	 */
	private boolean 				m_upgradeMode;
	/**
	 * Optional; when null, "installation-cd-path" is left unset on both the install and the
	 * uninstall parameters.
	 */
	private String 					m_cdPath;

	
	public ClusterJoin(DbProxy dbProxy, boolean upgradeMode, LinkedList<Integer> instancesIdsOnProxy, String clusterName, String cdPath) throws PssInternalException {

		m_dbProxy = dbProxy;	
		m_upgradeMode = upgradeMode;
		m_instancesIdsOnProxy = instancesIdsOnProxy;	
		m_clusterName = clusterName;
		m_cdPath = cdPath;
		
	}
	
	
	public ActionItems invoke() throws PssInternalException {
	
		// Load instances
		loadInstances();
		
		// Check requirements
		sanityCheck();
		
		// Create recovered id pool
		createRecoveredIdPool();
		
		// Deploy cluster
		ActionItems clusterItems = installCluster();
		
		// Get the cluster settings instance
		DbInstance instance = getCluster(true).getInstances(false).getFirst();
		
		// Assign app tiers to new instance
		assignAppTiers(instance);
		
		// Create registry
		copyRegistry(instance);
		
		// Uninstall all instances
		ActionItems instancesItems = uninstallInstances(clusterItems);

		// Group all action items
		ActionItems allItems = new ActionItems();
		// The returned collection holds the uninstall items first, then the cluster items.
		allItems.add(instancesItems);
		allItems.add(clusterItems);
		
		return allItems;
		
	}

	
	/**
	 * One uninstall per loaded instance, in load order, each tied to the same cluster items.
	 */
	private ActionItems uninstallInstances(ActionItems clusterItems) throws PssInternalException {
		
		ActionItems instancesItems = new ActionItems();
		for (DbInstance dbInstance : m_instances) {
			instancesItems.add(uninstallInstance(clusterItems, dbInstance));
		}
		return instancesItems;
	
	}

	
	/**
	 * The first SetupProcessTier is produced only to get default UNINSTALL parameters for the
	 * instance; the real run is a fresh process built from those edited parameters, run as the
	 * "admin" user.
	 */
	private ActionItems uninstallInstance(ActionItems clusterItems, DbInstance instance) throws PssInternalException {
		
		// Get admin user
		int adminUserId = Users.loadUserByName("admin", true).getKey();
		
		// Get setup process
		SetupProcess process = SetupProcessTier.produce(instance, adminUserId, FactorySetupMode.UNINSTALL);
		
		// Fill parameters
		Parameters parameters = process.getParameters();
		parameters.setParameter("show-historical-data",false);
		if(m_cdPath!=null){
			parameters.setParameter("installation-cd-path",m_cdPath);
		}
		
		// Execute setup
		process = SetupProcess.produceAndRun(parameters, null, adminUserId, false);
		
		// Add uninstall action item
		ActionItems uninstallItems = process.getActionItems();
		// Must come after the run, since the uninstall items only exist once produceAndRun has
		// created them.
		addSpecificDependency(uninstallItems, clusterItems);
		
		return uninstallItems;
	
	}


	/**
	 * Adds one DbSpecificDependency for every pair of cluster item and uninstall item, so 3
	 * cluster items and 4 uninstall items give 12 records; an empty side adds nothing.
	 */
	private void addSpecificDependency(ActionItems uninstallItems, ActionItems clusterItems) throws PssInternalException {
		
		// Run through all items
		for (ActionItem clusterItem : clusterItems.getItems()) {
			for (ActionItem uninstallItem : uninstallItems.getItems()) {
				DbSpecificDependency dependency = new DbSpecificDependency(clusterItem.getId(), uninstallItem.getId(), true);
				dependency.add();
			}
		}
		
	}


	/**
	 * Settings are read from the first loaded instance only and written under the cluster
	 * instance; the sanity checks require all instances to share type, technology and, for web,
	 * application.
	 */
	private void copyRegistry(DbInstance dbInstance) throws PssInternalException {
		
		RegistrySettings settings = new RegistrySettings(m_instances.getFirst());
		settings.saveToRegistry(dbInstance);
		
	}


	/**
	 * Gives the cluster instance every app tier of the first instance by adding an
	 * EntityInstanceTier per tier; tiers of the other instances are not read.
	 */
	private void assignAppTiers(DbInstance dbInstance) throws PssInternalException {
		
		DbAppTiers apptiers = m_instances.getFirst().getAppTiers().getApptiers();
		for (DbAppTier dbAppTier : apptiers) {
			EntityInstanceTier instanceTier = new EntityInstanceTier(dbInstance, dbAppTier);
			instanceTier.add(true);
		}

	}


	/**
	 * The pool is keyed by cluster name, the first instance's technology and the proxy.
	 * loadExisting runs before any add so a pool saved by an earlier join is extended rather than
	 * replaced, and save persists the result.
	 */
	private void createRecoveredIdPool() throws PssInternalException {
		
		ClusterRecoveredIdsPool pool = new ClusterRecoveredIdsPool(
				m_clusterName, 
				m_instances.getFirst().getTechnologyCode(),
				m_dbProxy);
		
		// Load an existing pool if exists 
		pool.loadExisting();
		
		// Are we using real names?
		boolean usingRealNames = isUsingRealNames();
		
		// Add each instance to the pool
		DbInstance dbInstance;
		for (Iterator iter = m_instances.iterator();iter.hasNext();) {
			dbInstance = (DbInstance) iter.next();
			// Each real name comes from the registry; checkInstanceRealName already did these
			// reads during sanityCheck, so a missing value fails before the pool or cluster is
			// touched.
			if(usingRealNames){
				String realName = getInstanceRealName(dbInstance);
				pool.addInstance(dbInstance,realName);
			} else {
				pool.addInstance(dbInstance);
			}
		}
		
		pool.save();
		
	}


	/**
	 * Looks up the cluster by proxy, the first instance's technology and m_clusterName; the result
	 * can be null, which installCluster handles, while invoke calls it only after installCluster
	 * has run.
	 */
	private DbCluster getCluster(boolean checkInstances) throws PssInternalException {
		
		DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(m_dbProxy, m_instances.getFirst().getTechnologyCode(), m_clusterName, false);

		return dbCluster;
		
	}


	/**
	 * A cluster that already exists with instances is not installed again; its pending action
	 * items are returned instead, so the uninstalls still get something to be linked to. Otherwise
	 * an INSTALL setup runs as "admin" with parameters derived from the first instance.
	 */
	private ActionItems installCluster() throws PssInternalException {
		
		DbCluster dbCluster = getCluster(false);
		
		if(dbCluster!=null){
			if(dbCluster.getInstances(false).size()>0){
				return getExistingClusterActionItems(dbCluster);
			}
		}
		
		// Get admin user
		int adminUserId = Users.loadUserByName("admin", true).getKey();
		
		// Get parameters
		Parameters parameters = getParameters(adminUserId);
		
		// Execute setup
		SetupProcess process = SetupProcess.produceAndRun(parameters,null,adminUserId,false);
		
		return process.getActionItems();
	
	}


	/**
	 * Loads all pending action items once and keeps, for each instance of the cluster, the ones
	 * that filter matches for that instance.
	 */
	private ActionItems getExistingClusterActionItems(DbCluster dbCluster) throws PssInternalException {
		
		// Create a bucket
		ActionItems existing = new ActionItems();
		
		// Load general action items
		ActionItems items = ActionItems.getPendingItems();
		
		// Match by instance
		for (DbInstance dbInstance : dbCluster.getInstances(true)) {
			existing.add(items.filter(dbInstance), true);	
		}
		
		return existing;
		
	}


	/**
	 * Starts from the first instance's INSTALL parameters, with full passwords loaded from the
	 * registry, and turns them into a cluster join.
	 */
	private Parameters getParameters(int adminUserId) throws PssInternalException {
		
		// Get registry process
		SetupProcessTier process = SetupProcessTier.produce(m_instances.getFirst(), adminUserId, FactorySetupMode.INSTALL);
		process.loadParameters(LoadPasswords.FULL,true);
		
		// Load parameters from registry
		Parameters parameters = process.getParameters();
		
		// Change the parameters and return them
		parameters.removeParameter("instance-name");
		// "is-cluster" and "instance-identifier" are the parameters that the ClusterName
		// constructor reads, so the cluster name here becomes the identifier that naming works
		// from.
		parameters.removeParameter("cluster-name");
		parameters.setParameter("is-cluster", true);
		parameters.setParameter("cluster-join",true);
		parameters.setParameter("instance-identifier", m_clusterName);
		if(m_cdPath!=null){
			parameters.setParameter("installation-cd-path", m_cdPath);
		}
		return parameters;
		
	}


	/**
	 * Each check throws an InfraException on the first problem, so invoke stops before any pool,
	 * install or uninstall work. Technology is checked before type, because the type's registry
	 * path depends on the technology.
	 */
	private void sanityCheck() throws PssInternalException {
		
		checkServersVersions();
		checkServersFolder();
		checkInstancesTechnology();
		checkInstancesStandalone();
		checkInstancesTypeAndApplication();
		checkInstanceRealName();
		
	}


	/**
	 * Only proves that every instance's real name can be read; the values are discarded and read
	 * again in createRecoveredIdPool.
	 */
	private void checkInstanceRealName() throws PssInternalException {
		
		// Check mode
		if(!isUsingRealNames()){
			return;
		}
		
		// Check instance by instance 
		DbInstance dbInstance;
		for (Iterator iter = m_instances.iterator();iter.hasNext();) {
			dbInstance = (DbInstance) iter.next();
			getInstanceRealName(dbInstance);
		}
	}


	/**
	 * Any failure of the registry read is wrapped in InfraException 17730 carrying the instance
	 * and server names.
	 */
	private String getInstanceRealName(DbInstance dbInstance) throws PssInternalException {
		
		// Make path
		String registryPath = getInstanceRealNameRegistryPath(dbInstance);
		
		// Get value (name)
		String name;
		try {
			name = QuickRegistry.getValue(registryPath, m_dbProxy);
		} catch (Exception e) {
			InfraException infraException = new InfraException(e,"cannot get real name");
			infraException.setErrorNumber(17730);
			infraException.setParameter("instance-name", dbInstance.getName());
			infraException.setParameter("server-name", dbInstance.getServer().getName());
			throw infraException;
		}
		
		return name;
		
	}

	
	/**
	 * Example: web instance "inst1" on server "srv1" gives
	 * "/registry/instances/www/srv1/inst1/settings/real-instance-name".
	 */
	public static String getInstanceRealNameRegistryPath(DbInstance dbInstance) throws PssInternalException {
		
		String registryPath = new StringBuffer()
			.append("/registry/instances/")
			.append(getInstancesRegistryTechnology(dbInstance))
			.append("/")
			.append(dbInstance.getServer().getName())
			.append("/")
			.append(dbInstance.getName())
			.append("/settings/real-instance-name")
			.toString();
		
		return registryPath;
		
	}


	/**
	 * Web technology maps to "www"; every other technology maps to "j2ee".
	 */
	private static String getInstancesRegistryTechnology(DbInstance dbInstance) throws PssInternalException {
		
		if(RegisteredProductWeb.TECHNOLOGY_WEB.equals(dbInstance.getTechnologyCode())){
			return "www";
		} else {
			return "j2ee";
		}
		
	}


	/**
	 * Upgrade mode never uses real names and web always does; for J2EE the vendor, chosen by the
	 * first instance's registry type, decides through isClusterUniqueIdentifiers.
	 */
	private boolean isUsingRealNames() throws PssInternalException {
		
		// Check mode
		if(m_upgradeMode){
			return false;
		}
		
		// Check web
		DbInstance instance = m_instances.getFirst();
		if(RegisteredProductWeb.TECHNOLOGY_WEB.equals(instance.getTechnologyCode())){
			return true;
		}
		
		// Get the instance type
		String type = getInstanceType(instance);
		
		// Get the J2EE vendor 
		J2eeVendor vendor  = new FactoryJ2eeVendor().produceByType(type);
		boolean usingRealNames = vendor.isClusterUniqueIdentifiers();
		
		return usingRealNames;
		
	}


	/**
	 * Every instance must support cluster auto-install (17718), and every instance must share the
	 * first one's technology (17716); the first failure throws.
	 */
	private void checkInstancesTechnology() throws PssInternalException {
		
		DbInstance firstInstance = null;
		DbInstance dbInstance;
		for (Iterator iter = m_instances.iterator();iter.hasNext();) {
			dbInstance = (DbInstance) iter.next();
			
			// Technology must be in clustering support 
			TechnologyCode technologyCode = dbInstance.getTechnologyCode(); 
			if(!technologyCode.isClusterAutoInstall()){
				InfraException exception = new InfraException(17718,"technology not supported");
				exception.setParameter("technology", dbInstance.getTechnologyCode());
				throw exception;
			}
			
			// Same technology 
			if(firstInstance == null){
				firstInstance = dbInstance;
			} else if(!firstInstance.getTechnologyCode().equals(dbInstance.getTechnologyCode())){
				InfraException exception = new InfraException(17716,"instances must have same technology");
				exception.setParameter("instance1-name", firstInstance.getName());
				exception.setParameter("server1-name", firstInstance.getServer().getName());
				exception.setParameter("instance2-name", dbInstance.getName());
				exception.setParameter("server2-name", dbInstance.getServer().getName());
				throw exception;
			}
		}
		
	}


	/**
	 * Each instance's current cluster must be of STANDALONE type, otherwise 17715 names the
	 * instance and its server.
	 */
	private void checkInstancesStandalone() throws PssInternalException {
		
		DbInstance instance;
		for (Iterator iter = m_instances.iterator();iter.hasNext();) {
			instance = (DbInstance) iter.next();
			
			// Check
			if(!ClusterType.STANDALONE.equals(instance.getCluster().getType())){
				InfraException exeption = new InfraException(17715,"instance cannot be part of cluster");
				exeption.setParameter("instance-name", instance.getName());
				exeption.setParameter("server-name",instance.getServer().getName());
				throw exeption;
			}
		}
		
	}


	/**
	 * Compares each later instance with the first one only; the first is skipped through continue.
	 * Applications are compared only when the technology is web.
	 */
	private void checkInstancesTypeAndApplication() throws PssInternalException {
		
		DbInstance firstInstance = null;
		DbInstance dbInstance;
		for (Iterator iter = m_instances.iterator();iter.hasNext();) {
			dbInstance = (DbInstance) iter.next();
			
			if(firstInstance == null){
				firstInstance = dbInstance;
				continue;
			}
			
			checkInstancesType(firstInstance,dbInstance);
			
			// Check instance application relevant for web
			if(RegisteredProductWeb.TECHNOLOGY_WEB.equals(firstInstance.getTechnologyCode())){
				checkInstancesApplications(firstInstance,dbInstance);
			}

		}
		
	}


	/**
	 * Throws 17719 with both instances' names, servers and applications when the registry values
	 * differ.
	 */
	private void checkInstancesApplications(DbInstance instance1, DbInstance instance2) throws PssInternalException {
		
		// Get application of instance 1
		String application1 = getInstanceApplication(instance1);
		
		// Get application of instance 2
		String application2 = getInstanceApplication(instance2);
		
		// Compare
		if(!application1.equals(application2)){
			InfraException exception = new InfraException(17719,"instances must have same application");
			exception.setParameter("instance1-name", instance1.getName());
			exception.setParameter("server1-name", instance1.getServer().getName());
			exception.setParameter("application1", application1);
			exception.setParameter("instance2-name", instance2.getName());
			exception.setParameter("server2-name", instance2.getServer().getName());
			exception.setParameter("application2", application2);
			throw exception;
		}
		
	}


	/**
	 * Reads "general/application" below the web instance's general registry path.
	 */
	private String getInstanceApplication(DbInstance dbInstance) throws PssInternalException {

		WebRegistry registry = new WebRegistry(dbInstance);
		String path = new StringBuffer().append(registry.getPathGeneral(true)).append("general/application").toString();
		
		String value = QuickRegistry.getValue(path, m_dbProxy);
		
		return value;

	}


	/**
	 * Throws 17717 with both instances and their types when the registry type values differ.
	 */
	private void checkInstancesType(DbInstance instance1, DbInstance instance2) throws PssInternalException {
		
		// Get type of instance 1
		String type1 = getInstanceType(instance1);
		
		// Get type of instance 2
		String type2 = getInstanceType(instance2);
		
		// Compare them
		if(!type1.equals(type2)){
			InfraException exception = new InfraException(17717,"instances must have same type");
			exception.setParameter("instance1-name", instance1.getName());
			exception.setParameter("server1-name", instance1.getServer().getName());
			exception.setParameter("type1", type1);
			exception.setParameter("instance2-name", instance2.getName());
			exception.setParameter("server2-name", instance2.getServer().getName());
			exception.setParameter("type2", type2);
			throw exception;
		}
		
	}


	private String getInstanceType(DbInstance dbInstance) throws PssInternalException {
		
		// Get path
		String instanceRegistryPath = getInstanceTypeRegistryPath(dbInstance);
		
		// Get type
		String type = QuickRegistry.getValue(instanceRegistryPath, m_dbProxy);
		
		return type;
		
	}

	
	/**
	 * Web instances read "general/web-server-type" under the web general path; other instances
	 * read "app_server_vendor" appended to the J2EE instance registry path.
	 */
	private String getInstanceTypeRegistryPath(DbInstance dbInstance) throws PssInternalException {
		
		if(RegisteredProductWeb.TECHNOLOGY_WEB.equals(dbInstance.getTechnologyCode())){
			WebRegistry registry = new WebRegistry(dbInstance);
			String path = new StringBuffer().append(registry.getPathGeneral(true)).append("general/web-server-type").toString();
			return path;
		} else {
			String instanceRegistryPath = SetupProcessTierJ2ee.getInstanceRegistryPath(dbInstance);
			return new StringBuffer().append(instanceRegistryPath).append("app_server_vendor").toString();
		}
		
	}


	/**
	 * All instance servers must share the first server's installation folder; a difference throws
	 * 17714 with both servers and folders.
	 */
	private void checkServersFolder() throws PssInternalException {
		
		DbServer firstServer = null;
		DbInstance dbInstance;
		for (Iterator iter = m_instances.iterator();iter.hasNext();) {
			dbInstance = (DbInstance) iter.next();
			
			// Get server and check the installation folder
			DbServer server = dbInstance.getServer();
			if(firstServer == null){
				firstServer = server;
				continue;
			}
			if(!firstServer.getInstallationFolder().equals(server.getInstallationFolder())){
				InfraException exception = new InfraException(17714,"server version too low");
				exception.setParameter("server1",firstServer.getName());
				exception.setParameter("server1-folder",firstServer.getInstallationFolder());
				exception.setParameter("server2",server.getName());
				exception.setParameter("server2-folder",server.getInstallationFolder());
				throw exception;
			}
		}
	}


	/**
	 * The focal server and each instance's server must report exactly the main server version
	 * taken from the cached server versions.
	 */
	private void checkServersVersions() throws PssInternalException {
		
		// Load all servers versions
		ServersVersions serverVersions = UpdatesCache.getServersVersions(false);
		UpdateVersion focalVersion = serverVersions.getMainServerVersion();
		
		// Check focal version
		DbServer server = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(m_dbProxy);
		checkServerVersion(serverVersions, focalVersion, server);
		
		// Run through all instances and check version
		DbInstance dbInstance;
		for (Iterator iter = m_instances.iterator();iter.hasNext();) {
			dbInstance = (DbInstance) iter.next();
			server = dbInstance.getServer();
			checkServerVersion(serverVersions, focalVersion, server);
		}
		
	}


	private void checkServerVersion(ServersVersions serverVersions, UpdateVersion focalVersion, DbServer server) throws PssInternalException {
		
		UpdateVersion version = serverVersions.getServerVersion(server);		
		// Equality is required, so any version that differs from the main version throws 17713.
		if(!version.equals(focalVersion)){
			InfraException exception = new InfraException(17713,"server version too low");
			exception.setParameter("server", server.getName());
			exception.setParameter("server-version", version.toString());
			exception.setParameter("main-version", focalVersion.toString());
			throw exception;
		}
		
	}


	/**
	 * Each id is translated through the proxy and added in list order; a load failure throws and
	 * stops invoke before any checks.
	 */
	private void loadInstances() throws PssInternalException {
		
		m_instances = new DbInstances();
		for (Iterator iter = m_instancesIdsOnProxy.iterator(); iter.hasNext();) {
			Integer instanceIdOnProxy = (Integer) iter.next();
			
			// Load instance (throws exception if the instance cannot be loaded)
			DbInstance dbInstance = DbInstance.loadByProxyAndTranslatedId(m_dbProxy, instanceIdOnProxy, true);
			m_instances.add(dbInstance);
		}
		
	}
	
	
}
