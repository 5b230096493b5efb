/*
 * Writes, reloads and removes the registry entries, JDBC connection pool and database records for
 * one DB2 instance during a setup process. The fields bind registry parameters to instance,
 * product and cluster paths built from the current setup process. copy() moves every one of them,
 * with installMode true on add or edit and false on load. registryAdd writes default files, copies
 * the values, rebuilds the pool named instance-server and then pushes the touched registry paths
 * to the proxy. Removal undoes the registry side, and the database hooks attach a cluster on
 * install and keep SAP inter point handling in step on add, edit and remove.
 */
package com.sydalia.db2.setup.components.installers;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.processes.SetupProcessTierDb2;
import com.sydalia.infra.cluster.core.install.SetupProcessTierWithCluster;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.instance.SapInterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.RegistryConnectionPool;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.connectionpool.ConnectionPoolsDefinition;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * DB2 installer whose registry paths all depend on the DB2 cluster, instance and server parameters
 * of the setup process it was built with.
 */
public class InstallerInstanceDb2 extends InstallerInstance {

	/*********************************************************************************
	 * Member declaration 
	 *********************************************************************************/

	// /instances/instanceName/db2-instance
	private RegistryParameter m_db2_instance = new RegistryParameter("db2-instance", getInstanceRegistryPathWithSlash()+"db2-instance");

	// /instances/instanceName/database
	private RegistryParameter m_database = new RegistryParameter("db2-database", getInstanceRegistryPathWithSlash()+ "database");

	// /instances/instanceName/partition
	private RegistryParameter m_partition = new RegistryParameter("db2-partition", getInstanceRegistryPathWithSlash()+"partition");

	// /instances/instanceName/cluster-type
	private RegistryParameter m_clusterType = new RegistryParameter("db2-cluster-type", getInstanceRegistryPathWithSlash()+"cluster-type");

	// /instances/instanceName/db2-port
	private RegistryParameter m_db2Port = new RegistryParameter("db2-port", getInstanceRegistryPathWithSlash()+"db2-port");

	// /instances/instanceName/db2-version
	private RegistryParameter m_db2Version = new RegistryParameter("db2-version", getInstanceRegistryPathWithSlash()+"db2-version");

	// /instances/instanceName/db2-home
	private RegistryParameter m_db2Home = new RegistryParameter("db2-home", getInstanceRegistryPathWithSlash()+"db2-home");

	// /instances/instanceName/connection/user
	// /clusters/db2/cluster-name/db2-user
	private RegistryParameter m_user = new RegistryParameter("db2-user", getInstanceRegistryPathWithSlash()+"connection/user",getClusterRegistryPath()+"db2-user");


	// /instances/instanceName/connection/password
	private RegistryParameterEncrypted m_password = new RegistryParameterEncrypted("db2-encrypted-password", getInstanceRegistryPathWithSlash()+ "connection/password", true);


	// /instances/instanceName/schema/tablespace
	// /clusters/db2/cluster-name/db2-tablespace
	private RegistryParameter m_tablespace = new RegistryParameter("db2-tablespace", getInstanceRegistryPathWithSlash()+"schema/tablespace",getClusterRegistryPath()+"db2-tablespace");

	
	// /instances/instanceName/schema/tablespace-container
	// /clusters/db2/cluster-name/db2-tablespace-container
	private RegistryParameter m_tablespaceContainer= new RegistryParameter("db2-tablespace-container", getInstanceRegistryPathWithSlash()+"schema/tablespace-container",getClusterRegistryPath()+"db2-tablespace-container");

	
	
	// pss_sap_interpoint
	private RegistryParameter m_installSapInterPoint = new RegistryParameter("install-sap-inter-point",  getProductRegistryPath()+"/pss_sap_interpoint");
	
	/**
	 * Product paths come back without a trailing slash, so these two parameters add "/"
	 * themselves, while instance paths use the slashed helper and cluster paths already end with
	 * "/".
	 */
	private RegistryParameter m_installStorage = new RegistryParameter("install-storage", getProductRegistryPath()+"/pss_install_storage");
	// /instances/instanceName/db2-bits
	private RegistryParameter m_db2Bits = new RegistryParameter("db2-bits", getInstanceRegistryPathWithSlash()+"db2-bits");
	
	/**
	 * Field initializers run only after super returns, so the setup process must already be set by
	 * the parent for the registry paths above to resolve.
	 */
	public InstallerInstanceDb2(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	/*********************************************************************************
	 * Steps 
	 *********************************************************************************/
	protected void registryAdd() throws PssInternalException {
		// Defaults go first because copyDefaults creates the instance and product directories. The
		// pool is built from the setup parameters, and syncing comes last so the proxy receives
		// the final state.
		copyDefaults();
		copy(true,null);
		createPool();
		syncRegistry();
	
	}
	/**
	 * Pushes the instance, product and cluster registry paths and the fixed JDBC pool path to the
	 * setup process's proxy, identified by its id.
	 */
	private void syncRegistry() throws PssInternalException {
		// cluster
		QuickRegistryFileSync.syncFileToProxyByPath(getInstanceRegistryPath(), getSetupProcess().getProxy().getId(),false);
		QuickRegistryFileSync.syncFileToProxyByPath(getProductRegistryPath(), getSetupProcess().getProxy().getId(),false);
		QuickRegistryFileSync.syncFileToProxyByPath(getClusterRegistryPath(), getSetupProcess().getProxy().getId(),false);
		// pool
		QuickRegistryFileSync.syncFileToProxyByPath("registry/connection-pools/jdbc/pools", getSetupProcess().getProxy().getId(),false);
	}
	protected void registryRemove() throws PssInternalException {
		// Instance and product entries are always deleted; the shared cluster entry depends on the
		// count below.
		RegistryWrapper.delete(getInstanceRegistryPath(), getSetupProcess());
		RegistryWrapper.delete(getProductRegistryPath(), getSetupProcess());
		DbCluster cluster =  ((SetupProcessTierDb2)getSetupProcess()).getDbInstance().getCluster();
		// The cluster registry is deleted only when this load returns exactly one instance for the
		// cluster, so a cluster still used by other instances keeps its entry.
		DbInstances dbInstances = DbInstances.loadByCluster(cluster, true);
		// the cluster registry is removed only with its last instance
		if(dbInstances.size() == 1){
			RegistryWrapper.delete(getClusterRegistryPath(), getSetupProcess());
		}
		removePool();
	}
	/**
	 * The pool name must match the one built in createPool, for example instance "inst1" on server
	 * "srv1" gives "inst1-srv1", or the wrong pool or none would be removed.
	 */
	private void removePool() throws PssInternalException {
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		String serverName = process.getInstanceServerName();
		String instanceName = process.getInstanceName();
		String poolName = instanceName + "-" + serverName;
		RegistryConnectionPool registryConnectionPool =  new RegistryConnectionPool(poolName, process.getProxy());
		registryConnectionPool.remove();
		
	}
	protected void registryEdit() throws PssInternalException {
		// Re-running the whole add sequence is possible because createPool removes any existing
		// pool before adding it again.
		registryAdd(); // the same!!
	}
	
	private void copyDefaults() throws PssInternalException {
		String path = getInstanceRegistryPath();
		RegistryWrapper.createDir(path, getSetupProcess());
		// Each default file is written into the directory created just above it, the instance file
		// first and the product file second.
		new RegistryDefaultFile("db2/ud-col-instance.xml").setToRegistry(path,getSetupProcess().getProxy());
		path = getProductRegistryPath();
		RegistryWrapper.createDir(path, getSetupProcess());
		new RegistryDefaultFile("db2/ud-col-product.xml").setToRegistry(path,getSetupProcess().getProxy());
	}
	
	private void createPool() throws PssInternalException {
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		String serverName = process.getInstanceServerName();
		String instanceName = process.getInstanceName();
		String poolName = instanceName+"-"+serverName;
		// Resolves the server's full name through the proxy, so the pool points at that name
		// rather than the short server name used in the pool name.
		String dbServerFullName = DbServer.loadByProxyAndName(process.getProxy(), serverName,false,true).getFullName();
		String username = process.getParameters().getParameterValue("db2-user", true);
		String dbVersion = process.getParameters().getParameterValue("db2-version", true);
		String dbName = process.getParameters().getParameterValue("db2-database", true);
		// The password is read in clear from the parameters and encrypted again with I3Encrypt
		// before it goes into the pool definition.
		String password = new I3Encrypt().encrypt(process.getParameters().getPasswordParameterValueAsClear("db2-encrypted-password", true));
		int port = process.getParameters().getParameterValueAsInteger("db2-port", true);
		RegistryConnectionPool registryConnectionPool =  new RegistryConnectionPool(poolName, process.getProxy());
		// Removing first makes add and edit repeatable: a pool left by an earlier run is replaced
		// rather than duplicated.
		registryConnectionPool.remove(); // in case it's already there...
		try {
			// Registers the pool as DB2 with the version, credentials, server, port and database
			// read above, under the prefix given by the registry pool object.
			ConnectionPoolsDefinition.getInstance().addPool(poolName , DBTypes.DB2, dbVersion,
					username, password, dbServerFullName, port,
					dbName, 10, 10000, 0, false, false, instanceName,
					null,registryConnectionPool.getPrefixForCreatePool());
		}
		
		catch(PssInternalException e){
			// With the global ignore setting on, the error is only traced. The old pool is already
			// removed at this point, so no pool exists, and registryAdd still goes on to sync the
			// registry.
			if(!SetupRegistrySettings.getInstance().getSettingGeneralIgnore()){
				throw e;
			} else {
				SetupLogger.trace(e, "ignoring connection pool error - due to global ignore errors. Connection pool is not created");
			}
		}
	}
	
	public void registryLoad(LoadPasswords loadPasswords) throws PssInternalException {
		// Load copies with installMode false and hands the passwords holder on, which only the
		// encrypted password parameter uses.
		copy(false,loadPasswords);
	}

	/*********************************************************************************
	 * Helpers 
	 *********************************************************************************/
	private String getInstanceRegistryPathWithSlash() throws PssInternalException {
		// Adds the separator the instance-level parameter fields rely on when they append their
		// relative names.
		return getInstanceRegistryPath()+"/";
	}
	
	private String getInstanceRegistryPath() throws PssInternalException {
		return RegisteredProductDb2.getInstanceRegistryPath(getSetupProcess());
	}
	
	private String getProductRegistryPath() throws PssInternalException {
		return RegisteredProductDb2.getProductRegistryPath(getSetupProcess());
	}
	private String getClusterRegistryPath() throws PssInternalException {
		return getClusterRegistryPath(getSetupProcess());
	}
	
	public static String getClusterRegistryPath(SetupProcess process ) throws PssInternalException {
		// Builds the directory from cluster name and physical id, for example "prod" and "7" give
		// "registry/clusters/db2/prod-7/". This is the same name-id form dbAddCluster uses, so
		// registry directory and database cluster line up.
		return "registry/clusters/db2/"+ process.getParameters().getParameterValue("db2-cluster-name", true) + "-" + process.getParameters().getParameterValue("db2-cluster-phys-id",true) +"/";
	}

	/*********************************************************************************
	 * Copies  
	 *********************************************************************************/
	private void copy(boolean installMode,LoadPasswords loadPasswords) throws PssInternalException {
		// The cluster directory must exist before copying because the user, tablespace and
		// tablespace-container parameters also carry a cluster-level path.
		RegistryWrapper.createDir(getClusterRegistryPath(), getSetupProcess());
		// /instances/instanceName/db2-instance
		m_db2_instance.copy(getSetupProcess(),installMode);
		// /instances/instanceName/database
		m_database.copy(getSetupProcess(),installMode);
		// /instances/instanceName/partition
		m_partition.copy(getSetupProcess(),installMode);
		// /instances/instanceName/cluster-type
		m_clusterType.copy(getSetupProcess(),installMode);
		// /instances/instanceName/db2-port
		m_db2Port.copy(getSetupProcess(),installMode);
		// /instances/instanceName/db2-version
		m_db2Version.copy(getSetupProcess(),installMode);
		// /instances/instanceName/db2-home
		m_db2Home.copy(getSetupProcess(),installMode);
		// /instances/instanceName/connection/user
		// /clusters/db2/cluster-name/db2-user
		m_user.copy(getSetupProcess(),installMode);
		// /instances/instanceName/connection/password
		m_password.copy(getSetupProcess(),installMode,loadPasswords);
		// /instances/instanceName/schema/tablespace
		// /clusters/db2/cluster-name/db2-tablespace
		m_tablespace.copy(getSetupProcess(),installMode);
		// /instances/instanceName/schema/tablespace-container
		// /clusters/db2/cluster-name/db2-tablespace-container
		m_tablespaceContainer.copy(getSetupProcess(),installMode);
		// pss_sap_interpoint
		m_installSapInterPoint.copy(getSetupProcess(),installMode);
		m_installStorage.copy(getSetupProcess(),installMode);
		
		// /instances/instanceName/db2-bits
		m_db2Bits.copy(getSetupProcess(),installMode);
	}
	

	/*********************************************************************************
	 * Logical Instance 
	 *********************************************************************************/
	@Override
	protected EntityInstance getEntityInstance() throws PssInternalException {
		EntityInstance entityInstance =  super.getEntityInstance();
		// Only INSTALL mode looks up or creates a cluster and attaches it; other modes return the
		// parent's entity unchanged.
		if(getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)){
			DbCluster cluster = dbAddCluster();
			entityInstance.setCluster(cluster);
		}
		return entityInstance;
	}
	
	@Override
	protected DbInstance dbAdd() throws PssInternalException{
		DbInstance dbInstance = super.dbAdd();
		// SAP inter point handling runs after the parent has added the instance, using the install
		// flag and SAP system name parameters.
		SapInterPointInstance.handleFromInstaller(getSetupProcess(), "install-sap-inter-point", "db2-sap-system-name");
		return dbInstance;
	}
	
	@Override
	protected void doEdit() throws PssInternalException{
		super.doEdit();
		// Edit applies the same SAP inter point handling as add, after the parent's edit.
		SapInterPointInstance.handleFromInstaller(getSetupProcess(), "install-sap-inter-point", "db2-sap-system-name");
	}

	@Override
	protected void dbRemove() throws PssInternalException{
		// The cluster link is removed and SAP inter point handled before the parent removes the
		// instance itself.
		new SetupProcessTierWithCluster(getSetupProcess()).dbRemoveCluster();
		SapInterPointInstance.handleFromInstaller(getSetupProcess(), "install-sap-inter-point", "db2-sap-system-name");
		super.dbRemove();
	}
	
	private  DbCluster dbAddCluster() throws PssInternalException {
		// Combines name and physical id as "name-id", matching the registry cluster directory
		// name.
		String clusterName =  getParameters().getParameterValue("db2-cluster-name", true) + "-" + getParameters().getParameterValue("db2-cluster-phys-id",true);
		DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(getSetupProcess().getProxy(), RegisteredProductDb2.TECHNOLOGY_DB2, clusterName, false);
		// A null result means no DB2 cluster of that name exists on the proxy, so one is created;
		// otherwise the existing cluster is reused, which lets several instances share it.
		if(dbCluster ==null ){
			dbCluster = createCluster(clusterName);
		}
		return dbCluster;
	}
	private DbCluster createCluster(String clusterName) throws PssInternalException {
		DbCluster dbCluster = new DbCluster();
		dbCluster.setTechnologyCode(RegisteredProductDb2.TECHNOLOGY_DB2);
		dbCluster.setName(clusterName);
		dbCluster.setProxy(getSetupProcess().getProxy());
		dbCluster.setType(getParameters().getParameterValue("db2-cluster-type", true));
		dbCluster.setPhysicalId(getParameters().getParameterValue("db2-cluster-phys-id",true));
		dbCluster.setPhysicalName(getParameters().getParameterValue("db2-cluster-name",true));
		// Persists the new cluster with its type, physical id and physical name taken separately
		// from the parameters, while its name is the combined form.
		dbCluster.add();
		return dbCluster;
	}
	
}
