/*
 * Describes the Oracle collector installation type. Most of its work is a set of registry
 * settings: history size, statement collapsing, and the tablespace folder, file and name values.
 * These settings are copied between the setup process and the product's registry path. On a
 * per-instance install it creates the product directory, writes the default product file, copies
 * the settings in install mode, and syncs the path to the proxy. On load it copies the same
 * settings in the other direction. It also supplies an Oracle collector package handler and four
 * installers.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.files.PackagesSpecifierOracleCollector;
import com.sydalia.oracle.setup.components.installers.InstallerInstanceOracle;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollectorActionItems;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeOracleCollector extends ComponentInstallationTypeCollector {

	/**
	 * All seven parameter fields stay null until the first copy call, and they are rebuilt on
	 * every copy for the current process's product path.
	 */
	private RegistryParameter m_historySize;
	private RegistryParameter m_collapseStatements;
	private RegistryParameter m_tablespacesFolder;
	private RegistryParameter m_tablespaceFile;
	private RegistryParameter m_tablespaceName;
	private RegistryParameter m_tablespaceTempFile;
	private RegistryParameter m_tablespaceTempName;

	public ComponentInstallationTypeOracleCollector() {
		super(RegisteredProductOracle.PRODUCT_CODE, RegisteredProductOracle.INSTALLATION_COLLECTOR);
	}

	@Override
	public boolean isServerValid(DbServer server) throws PssInternalException {
		return true;
	}

	/**
	 * Left empty: on this type, registry work happens per instance rather than per server.
	 */
	@Override
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
    }

	@Override
	public void registryAddPerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
		String path = RegisteredProductOracle.getRegistryProduct(process);
		RegistryWrapper.createDir(path, process);
		// Writes the default product file into the directory just created, so that directory must
		// exist first.
		new RegistryDefaultFile("or-col-products-oracle.xml").setToRegistry(path, process.getProxy());

		// The settings are copied after the defaults are written and before the sync, so the proxy
		// receives the defaults together with the copied values.
		copy(process, true);
		QuickRegistryFileSync.syncFileToProxyByPath(path, process.getProxy().getId(), false);
	}

	/**
	 * Uses the same seven settings as install, with installMode false.
	 */
	@Override
	public void registryLoad(SetupProcess process) throws PssInternalException {
		copy(process, false);
    }

	@Override
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
	}

	@Override
	public void registryRemovePerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
	}

	/**
	 * Maps each setup parameter name to one or more registry paths under the product path. The
	 * tablespace folder, for example, targets three paths, for tables, indexes and temp, and the
	 * file and name parameters each target two.
	 */
	private void initRegistryParameters(SetupProcess process) throws PssInternalException {
		String path = RegisteredProductOracle.getRegistryProduct(process);

		m_historySize = new RegistryParameter("oracle-history-size", path + "collector/hist-size");
		// Collapsing statements is handled as a boolean registry parameter, stored under the
		// ignore-consts-in-stmts key.
		m_collapseStatements = new RegistryParameterBoolean("oracle-collapse-statements", path + "collector/ignore-consts-in-stmts");

		m_tablespacesFolder = new RegistryParameter("oracle-tablespaces-folder", path + "installation/tbs-tables-dir", path + "installation/tbs-indexes-dir",
				path + "installation/tbs-temp-dir");
		m_tablespaceFile = new RegistryParameter("oracle-tablespace-file", path + "installation/tbs-tables-file", path + "installation/tbs-indexes-file");
		m_tablespaceName = new RegistryParameter("oracle-tablespace-name", path + "installation/tbs-tables-name", path + "installation/tbs-indexes-name");
		m_tablespaceTempFile = new RegistryParameter("oracle-tablespace-temp-file", path + "installation/tbs-temp-file");
		m_tablespaceTempName = new RegistryParameter("oracle-tablespace-temp-name", path + "installation/tbs-temp-name");
	}

	private void copy(SetupProcess process, boolean installMode) throws PssInternalException {
		// Initialisation runs first on every call, so the fields below are never null when copied
		// and always point at this process's path.
		initRegistryParameters(process);

		m_historySize.copy(process, installMode);
		m_collapseStatements.copy(process, installMode);
		m_tablespacesFolder.copy(process, installMode);
		m_tablespaceFile.copy(process, installMode);
		m_tablespaceTempFile.copy(process, installMode);
		m_tablespaceName.copy(process, installMode);
		m_tablespaceTempName.copy(process, installMode);
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		return new PackagesSpecifierOracleCollector();
	}

	/**
	 * A new list is built on each call: the collector, its action items, the Oracle instance
	 * installer, then agent control with the extra true flag.
	 */
	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
		Installers installers = new Installers();
		installers.addInstaller(new InstallerOracleCollector(process, installation));
		installers.addInstaller(new InstallerOracleCollectorActionItems(process, installation));
		installers.addInstaller(new InstallerInstanceOracle(process));
		installers.addInstaller(new AgentControl(process, installation, true));
		return installers;
	}
}
