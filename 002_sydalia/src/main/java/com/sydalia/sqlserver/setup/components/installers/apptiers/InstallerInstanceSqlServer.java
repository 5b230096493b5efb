/*
 * Installs, edits and removes a SQL Server instance along with its add-ons and a registry
 * connection pool. Adding runs the base database step first, then the PeopleSoft extension, the
 * SAP InterPoint handling and a Siebel recommendation; removal runs the add-on steps first and the
 * base removal last. Both the pool name and the pool address come from the process's instance
 * name, which may end in a ",port" suffix. The pool is rebuilt by removing it and then recreating
 * it. Every helper casts the setup process to SetupProcessTierSqlServer, so it must be of that
 * type.
 */
package com.sydalia.sqlserver.setup.components.installers.apptiers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.instance.PeopleSoftInstance;
import com.sydalia.infra.setup.core.instance.SapInterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.recommend.RecommendSiebel;
import com.sydalia.infra.setup.core.registry.RegistryConnectionPool;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.connectionpool.ConnectionPoolsDefinition;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessTierSqlServer;

public class InstallerInstanceSqlServer extends InstallerInstance {

    public InstallerInstanceSqlServer(SetupProcess process) throws PssInternalException {
	super(process);
    }

    @Override
    protected DbInstance dbAdd() throws PssInternalException {
	// The base step runs before any add-on step, and the instance it returns is handed back
	// unchanged after them.
	DbInstance dbInstance = super.dbAdd();
	handlePeopleSoft(false);
	SapInterPointInstance.handleFromInstaller(getSetupProcess(), "install-sap-inter-point", "sqlserver-sap-system-name");
	RecommendSiebel recommendSiebel = new RecommendSiebel(getSetupProcess());
	recommendSiebel.add();
	return dbInstance;
    }

    private void handlePeopleSoft(boolean uninstall) throws PssInternalException {
	// The cast throws ClassCastException if the setup process is not a SetupProcessTierSqlServer.
	SetupProcessTierSqlServer process = (SetupProcessTierSqlServer) getSetupProcess();
	DbInstance dbInstance = process.getDbInstance();
	Parameters parameters = getSetupProcess().getParameters();
	boolean checked = parameters.getParameterValueAsBoolean("install-psoft-extension", true);
	// Installs only when not uninstalling and the flag is set. In every other case, including an
	// edit with the flag cleared, the extension is uninstalled.
	if (!uninstall && checked) {
	    PeopleSoftInstance peopleSoftInstance = new PeopleSoftInstance(dbInstance);
	    // The install is tied to the collector server and the instance's own name.
	    peopleSoftInstance.install(true, process.getCollectorDbServer(), dbInstance.getName());
	} else {
	    PeopleSoftInstance peopleSoftInstance = new PeopleSoftInstance(dbInstance);
	    peopleSoftInstance.uninstall();
	}
    }

    @Override
    protected void dbRemove() throws PssInternalException {
	// Add-ons are removed before the base removal, the reverse of the order in dbAdd.
	handlePeopleSoft(true);
	// This is the same call with the same parameter names as in dbAdd and doEdit; nothing passed
	// here marks it as a removal.
	SapInterPointInstance.handleFromInstaller(getSetupProcess(), "install-sap-inter-point", "sqlserver-sap-system-name");
	super.dbRemove();
    }

    @Override
    protected void doEdit() throws PssInternalException {
	super.doEdit();
	// The pool is rebuilt before the add-on steps rerun, so it is built from the current instance
	// name, version and credentials.
	createPool();
	handlePeopleSoft(false);
	SapInterPointInstance.handleFromInstaller(getSetupProcess(), "install-sap-inter-point", "sqlserver-sap-system-name");
    }

    @Override
    public void registryAdd() throws PssInternalException {
	// Only the pool is created here; registryEdit is empty, while doEdit rebuilds the pool itself.
	createPool();
    }

    /**
     * Derives the pool name by turning each backslash and comma of the instance name into "$", so
     * "HOST\SQL1,1444" becomes "HOST$SQL1$1444".
     */
    private String getPoolName() throws PssInternalException {
	SetupProcessTierSqlServer process = (SetupProcessTierSqlServer) getSetupProcess();
	String poolName = process.getInstanceName();
	poolName = new EnhancedString(poolName).replaceAll("\\", "$");
	poolName = new EnhancedString(poolName).replaceAll(",", "$");
	return poolName;
    }

    private void createPool() throws PssInternalException {
	SetupProcessTierSqlServer process = (SetupProcessTierSqlServer) getSetupProcess();
	DbProxy dbProxy = process.getProxy();
	String serverName = process.getInstanceServerName();
	String instanceName = process.getInstanceName();
	String poolName = getPoolName();
	// The port is read before fixInstanceName strips the suffix, because both look for the last
	// comma in the unmodified name.
	int port = getPort(instanceName);
	instanceName = fixInstanceName(instanceName);
	String version = getParameters().getParameterValue("sqlserver-version", true);
	String user = getParameters().getParameterValueWithDefault("sqlserver-i3-user", "");
	I3Encrypt encrypt = new I3Encrypt();
	String encryptedPassword = getParameters().getParameterValue("sqlserver-i3-encrypted-password", false);
	if (encryptedPassword == null) {
	    // no stored password: use an encrypted empty one
	    encryptedPassword = encrypt.encrypt("");
	} else {
	    // decrypt the stored password and encrypt it again
	    String clearPassword = encrypt.decrypt(encryptedPassword);
	    encryptedPassword = encrypt.encrypt(clearPassword);
	}

	RegistryConnectionPool registryConnectionPool = new RegistryConnectionPool(poolName, dbProxy);
	// Any pool of this name is removed first, so repeated calls from registryAdd and doEdit each
	// start with no entry for it.
	registryConnectionPool.remove();

	try {
	    // The pool targets the "master" database at serverName and the parsed port, and receives
	    // the instance name without its suffix. The numeric and boolean arguments are the same for
	    // every pool built here.
	    ConnectionPoolsDefinition.getInstance().addPoolWithOutConnection(poolName, DBTypes.MSSQLSERVER, version, user, encryptedPassword, serverName, port, "master", 20, 10000, 0, false, false, instanceName, null, registryConnectionPool.getPrefixForCreatePool());
	    // Once the pool is defined, the pools registry path is synced to the proxy identified by
	    // its id.
	    QuickRegistryFileSync.syncFileToProxyByPath("registry/connection-pools/jdbc/pools", dbProxy.getId(), false);
	} catch (PssInternalException e) {
	    // The error is rethrown unless the global ignore setting is on. In that case it is only
	    // traced, and setup continues with no pool created.
	    if (!SetupRegistrySettings.getInstance().getSettingGeneralIgnore()) {
		throw e;
	    }
	    SetupLogger.trace(e, "ignoring connection pool error - due to global ignore errors. Connection pool is not created");
	}
    }

    private String fixInstanceName(String instanceName) {
	// The split is at the last comma, so "HOST\SQL1,1444" gives "HOST\SQL1", and a name without a
	// comma is returned unchanged.
	int position = instanceName.lastIndexOf(",");
	if (position == -1) {
	    return instanceName;
	}
	return instanceName.substring(0, position);
    }

    private int getPort(String instanceName) {
	int position = instanceName.lastIndexOf(",");
	if (position == -1) {
	    // A name without a comma uses SQL Server's default port, 1433.
	    return 1433;
	}

	String port = instanceName.substring(position + 1);
	// The text after the last comma must parse as an int. Otherwise, for example "HOST,abc" or a
	// trailing comma, NumberFormatException propagates out of createPool.
	return Integer.parseInt(port);
    }

    @Override
    protected void registryEdit() throws PssInternalException {
    }

    @Override
    protected void registryRemove() throws PssInternalException {
	// Recomputes the pool name the same way as createPool, so the entry removed is the one that
	// was created.
	new RegistryConnectionPool(getPoolName(), getSetupProcess().getProxy()).remove();
    }
}
