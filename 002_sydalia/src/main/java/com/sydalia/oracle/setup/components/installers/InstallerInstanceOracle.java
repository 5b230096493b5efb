/*
 * Installs, edits and removes an Oracle database instance for a setup process, covering its
 * registry entries, its database records and the extras that hang off it. Eleven
 * registry-parameter fields each pair a parameter name with a key under the instance's registry
 * path, and copy() moves all of them at once, in install mode from registryAdd or in load mode
 * from registryLoad. registryAdd builds the instance registry directory, syncs it to the proxy and
 * then defines a JDBC connection pool named "<instance>-<server>"; registryRemove deletes the same
 * pool and directory. On the database side, install links the instance to a shared cluster record,
 * installs or removes the PeopleSoft and SAP extensions according to their checkboxes, and adds
 * OA, Siebel and per-RAC-node recommendations. dbRemove tears these down before the base removal
 * runs.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.cluster.core.install.SetupProcessTierWithCluster;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.instance.PeopleSoftInstance;
import com.sydalia.infra.setup.core.instance.SapInterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.recommend.RecommendOa;
import com.sydalia.infra.setup.core.recommend.RecommendOracle;
import com.sydalia.infra.setup.core.recommend.RecommendSiebel;
import com.sydalia.infra.setup.core.registry.RegistryConnectionPool;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryParameterInt;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.shared.connectionpool.ConnectionPoolsDefinition;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInstanceOracle extends InstallerInstance
{	
	/**
	 * These initializers call getInstanceRegistryPath, which reads getSetupProcess(); Java runs
	 * field initializers only after super(process) has returned, so the paths are built from the
	 * process passed to the constructor.
	 */
	private RegistryParameterInt m_port = new RegistryParameterInt("oracle-port", getInstanceRegistryPath("connection/oracle-listener-port")); // instance parameter
	private RegistryParameter m_version = new RegistryParameter("oracle-version", getInstanceRegistryPath("connection/version")); // instance parameter
	private RegistryParameter m_connectionPoolServer = new RegistryParameter("oracle-connection-pool-server", getInstanceRegistryPath("connection/connection-pool-server")); // instance parameter
	private RegistryParameter m_user = new RegistryParameter("oracle-i3-user", getInstanceRegistryPath("connection/user")); // instance parameter
	private RegistryParameterEncrypted m_password = new RegistryParameterEncrypted("oracle-i3-encrypted-password", getInstanceRegistryPath("connection/password"), true); // instance parameter
	private RegistryParameter m_connectAs = new RegistryParameter("oracle-connect-as", getInstanceRegistryPath("connection/connect-as")); // instance parameter
	private RegistryParameter m_home = new RegistryParameter("oracle-home", getInstanceRegistryPath("home")); // instance parameter
	private RegistryParameter m_nlsLang = new RegistryParameter("detected-oracle-nls-language", getInstanceRegistryPath("nls-lang")); // instance parameter
	private RegistryParameter m_nlsCharset = new RegistryParameter("detected-oracle-nls-charset", getInstanceRegistryPath("nls-charset")); // instance parameter
	private RegistryParameterInt m_bits = new RegistryParameterInt("detected-oracle-bits", getInstanceRegistryPath("number-bits")); // instance parameter
	private RegistryParameter m_clusterType = new RegistryParameter("detected-oracle-cluster-type", getInstanceRegistryPath("cluster-type")); // instance parameter
	
	public InstallerInstanceOracle(SetupProcess process) throws PssInternalException
	{
		super(process);
	}
	
	/**
	 * Looks up a cluster by proxy, Oracle technology and the "oracle-cluster-name" parameter, and
	 * creates it only when none exists. Instances that name the same cluster therefore share one
	 * record. A new cluster takes its type, physical id and physical name from the
	 * detected-oracle-* parameters.
	 */
	protected DbCluster dbAddCluster() throws PssInternalException{
		SetupProcessTierOracle process = (SetupProcessTierOracle) getSetupProcess();
		String clusterName = process.getParameters().getParameterValue("oracle-cluster-name", true);
		DbProxy dbProxy = process.getProxy();
		DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(dbProxy, RegisteredProductOracle.TECHNOLOGY_ORACLE, clusterName, false);
		if (dbCluster == null){
			dbCluster = new DbCluster();
			dbCluster.setTechnologyCode(RegisteredProductOracle.TECHNOLOGY_ORACLE);
			dbCluster.setName(clusterName);
			dbCluster.setProxy(dbProxy);
			dbCluster.setType(process.getParameters().getParameterValue("detected-oracle-cluster-type", true));
			dbCluster.setPhysicalId(process.getParameters().getParameterValue("detected-oracle-database-id", true));
			dbCluster.setPhysicalName(process.getParameters().getParameterValue("detected-oracle-database-name", true));
			dbCluster.add();
		}
		
		return dbCluster;
	}
	
	protected EntityInstance getEntityInstance() throws PssInternalException
	{
		EntityInstance entityInstance = super.getEntityInstance();
		
		// The cluster is resolved only in INSTALL mode; in every other mode the entity keeps
		// whatever the superclass returned.
		if(getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)){
			DbCluster cluster = dbAddCluster();
			entityInstance.setCluster(cluster);
		}
		
		return entityInstance;
	}
	
	protected DbInstance dbAdd() throws PssInternalException
	{
		DbInstance dbInstance = super.dbAdd();
		// super.dbAdd has already stored the instance, so the detected cluster instance sequence
		// is set afterwards and saved with an explicit update().
		dbInstance.setClusterData(getSetupProcess().getParameters().getParameterValue("detected-oracle-cluster-instance-sequence", true));
		dbInstance.update();
		
		// With uninstall=false, handleInterPoint still uninstalls PeopleSoft when its checkbox is
		// off, so this call can remove as well as install.
		handlePeopleSoft(false);
		
		// The same helper and parameter names are used in doEdit and dbRemove.
		SapInterPointInstance.handleFromInstaller(getSetupProcess(), "install-sap-inter-point", "oracle-sap-system-name");
		
		
		// add fixed recommendation of OA
		new RecommendOa(getSetupProcess()).add();
		new RecommendSiebel(getSetupProcess()).add();
		
		//OK lets collect our recommended OA pairs that was detected during the install
		handleRacRecommend();
		
		return dbInstance;
	}
	
	/**
	 * Adds an Oracle recommendation for each host and instance detected during the install.
	 * 
	 * @throws PssInternalException
	 */
	private void handleRacRecommend() throws PssInternalException {
		// get rac recommendations that were detected during the install.
		ComplexParameter recommends = getParameters().getParameterVerifyComplex("detected-oracle-recommendations", false);
		if (recommends == null) // we have no recommendations.
			return;
		// Each sub-parameter must carry both a "host" and an "instance" attribute (required=true),
		// and each pair becomes one Oracle recommendation.
		for (ComplexSubParameter recommend : recommends.getSubParameters()){
			String server = recommend.getAttributeValue("host", true);
			String instance = recommend.getAttributeValue("instance", true);
			new RecommendOracle(getSetupProcess(), server, instance).add();
		}
	}
	
	protected void registryAdd() throws PssInternalException
	{
		// The steps run in a fixed order: create the directory, fill it from the default file, set
		// db-type, copy the parameters, sync the whole path to the proxy, then create the pool.
		// The sync therefore carries everything written before it.
		String path = RegisteredProductOracle.getRegistryInstance(getSetupProcess());
		RegistryWrapper.createDir(path, getSetupProcess());
		
		RegistryDefaultFile defaultFile = new RegistryDefaultFile("or-col-instance.xml");
		defaultFile.setToRegistry(path, getSetupProcess().getProxy());

		RegistryWrapper.setValue(path + "/db-type", "GeneralPurpose", getSetupProcess());
		
		// Install mode with no LoadPasswords; copy() returns straight after the field copies and
		// skips the cluster-name lookup.
		copy(true, null);
		
		QuickRegistryFileSync.syncFileToProxyByPath(path, getSetupProcess().getProxy().getId(), false);
		
		createPool();
	}
	
	private void createPool() throws PssInternalException{
		SetupProcessTierOracle process = (SetupProcessTierOracle) getSetupProcess();
		DbProxy dbProxy = process.getProxy();
		String serverName = process.getInstanceServerName();
		String instanceName = process.getInstanceName();
		// For instance "ORCL" on server "dbhost1" the pool is "ORCL-dbhost1". registryRemove
		// builds the name the same way, so both methods address the same pool.
		String poolName = instanceName + "-" + serverName;
		String connectionPoolServer = getParameters().getParameterValue("oracle-connection-pool-server", true);
		String version = getParameters().getParameterValue("oracle-version", true);
		String user = getParameters().getParameterValue("oracle-i3-user", true);
		// The password is read in clear and re-encrypted with I3Encrypt before it goes into the
		// pool definition.
		String clearPassword = getParameters().getPasswordParameterValueAsClear("oracle-i3-encrypted-password", true);	
		String strongEncryptPassword = new I3Encrypt().encrypt(clearPassword);
		int port = getParameters().getParameterValueAsInteger("oracle-port", true);
		
		RegistryConnectionPool registryConnectionPool = new RegistryConnectionPool(poolName, dbProxy);
		// Any pool with this name is removed before it is defined again, so registryEdit, which
		// reruns registryAdd, rebuilds the pool instead of adding to an old one.
		registryConnectionPool.remove();
		
		try{
			ConnectionPoolsDefinition.getInstance().addPool(poolName, DBTypes.ORACLE,
				version, user,	strongEncryptPassword, connectionPoolServer, port, 
				instanceName, 20, 10000, 0, false, false, instanceName,
				null, registryConnectionPool.getPrefixForCreatePool());
			
			// After the pool is added, the pools file is synced to the proxy separately, because
			// it lies outside the instance path synced earlier.
			QuickRegistryFileSync.syncFileToProxyByPath("registry/connection-pools/jdbc/pools", dbProxy.getId(), false);
		}
		catch(PssInternalException e){
			// A pool failure is swallowed only when the global ignore-errors setting is on. Then
			// it is traced and the instance is left without a pool; otherwise the exception
			// propagates out of registryAdd.
			if (SetupRegistrySettings.getInstance().getSettingGeneralIgnore()){
				SetupLogger.trace(e, "ignoring connection pool error - due to global ignore errors. Connection pool is not created");
			}
			else{
				throw e;
			}
		}
	}
	
	/**
	 * Load mode also fills "oracle-cluster-name" from the stored instance's cluster, so the
	 * instance must already be linked to a cluster.
	 */
	public void registryLoad(LoadPasswords loadPasswords) throws PssInternalException {
		copy(false, loadPasswords);
	}
	
	private void copy(boolean installMode, LoadPasswords loadPasswords) throws PssInternalException {
		m_port.copy(getSetupProcess(), installMode);
		m_version.copy(getSetupProcess(), installMode);
		m_connectionPoolServer.copy(getSetupProcess(), installMode);
		m_user.copy(getSetupProcess(), installMode);
		// Only the encrypted password takes the LoadPasswords argument, which is null in install
		// mode.
		m_password.copy(getSetupProcess(), installMode, loadPasswords);
		m_connectAs.copy(getSetupProcess(), installMode);
		m_home.copy(getSetupProcess(), installMode);
		m_nlsLang.copy(getSetupProcess(), installMode);
		m_nlsCharset.copy(getSetupProcess(), installMode);
		m_bits.copy(getSetupProcess(), installMode);
		m_clusterType.copy(getSetupProcess(), installMode);
		// Install mode ends here. Load mode goes on to set the cluster name from the database
		// record, because that name is not among the registry-backed fields.
		if(installMode){
			return;
		}
		
		SetupProcessTierOracle appTierOracle = (SetupProcessTierOracle) getSetupProcess();
		String name = appTierOracle.getDbInstance().getCluster().getName();
		getParameters().setParameter("oracle-cluster-name", name);
	}
	
	protected void registryEdit() throws PssInternalException 
	{
		// An edit repeats the whole add sequence: directory, default file, parameter copy, sync
		// and pool rebuild.
		registryAdd();
	}
	
	protected void registryRemove() throws PssInternalException
	{
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		String serverName = process.getInstanceServerName();
		String instanceName = process.getInstanceName();
		// Same "<instance>-<server>" formula as createPool.
		String poolName = instanceName + "-" + serverName;
		new RegistryConnectionPool(poolName, process.getProxy()).remove();
		
		// An empty property name resolves to the instance registry root, so the whole instance
		// subtree is deleted.
		RegistryWrapper.delete(getInstanceRegistryPath(""), getSetupProcess()); 
	}
	
	private String getInstanceRegistryPath(String propertyName) throws PssInternalException
	{
		// Appends propertyName to the instance root with no separator, so callers pass names such
		// as "home" or "connection/user" exactly as they must appear after the root.
		return RegisteredProductOracle.getRegistryInstance(getSetupProcess()) + propertyName;
	}
	
	protected void dbRemove() throws PssInternalException
	{	
		// Extensions and the cluster link are removed first; super.dbRemove runs last, after
		// everything that refers to the instance.
		handlePeopleSoft(true);
		
		new SetupProcessTierWithCluster(getSetupProcess()).dbRemoveCluster();
		
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		DbInstance oracleInstance = process.getDbInstance();
		new PeopleSoftInstance(oracleInstance).uninstall();
	
		SapInterPointInstance.handleFromInstaller(getSetupProcess(), "install-sap-inter-point", "oracle-sap-system-name");
	
		super.dbRemove();
	}
	
	protected void doEdit() throws PssInternalException
	{
		// After the base edit, the PeopleSoft and SAP checkboxes are applied again, so switching
		// either one during an edit installs or removes that extension.
		super.doEdit();
		handlePeopleSoft(false);
		SapInterPointInstance.handleFromInstaller(getSetupProcess(), "install-sap-inter-point", "oracle-sap-system-name");
	}

	private void handlePeopleSoft(boolean uninstall) throws PssInternalException
	{
		SetupProcessTierOracle process = (SetupProcessTierOracle) getSetupProcess();
		DbInstance dbInstance = process.getDbInstance();
		
		handleInterPoint(uninstall, "install-psoft-extension", new PeopleSoftInstance(dbInstance));
	}
	
	private void handleInterPoint(boolean uninstall, String parameterName, InterPointInstance interPointInstance) throws PssInternalException
	{
		Parameters parameters = getSetupProcess().getParameters();
		// The checkbox parameter is required. The instance installs only when this is not an
		// uninstall and the box is checked; every other combination uninstalls, so clearing the
		// box during an edit removes the extension.
		boolean checked = parameters.getParameterValueAsBoolean(parameterName, true);
		if (!uninstall && checked)
		{
			SetupProcessTierOracle process = (SetupProcessTierOracle) getSetupProcess();
			DbInstance dbInstance = process.getDbInstance();
			// The install is given the process's collector database server and the Oracle
			// instance's name.
			interPointInstance.install(true, process.getCollectorDbServer(), dbInstance.getName());
		}
		else
			interPointInstance.uninstall();
	}
}
