/*
 * Describes the Oracle cross-point installation type. Its only registry work is per server: it
 * asks the Oracle tier process to write its storage defaults. Every other registry hook is a no-op
 * and every server is accepted. No package file handler is provided. Its one installer is the
 * Oracle storage installer.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.installers.InstallerOracleStorage;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeOracleCrossPoint extends ComponentInstallationTypeCollector {
	public ComponentInstallationTypeOracleCrossPoint() {
		super(RegisteredProductOracle.PRODUCT_CODE, RegisteredProductOracle.INSTALLATION_CROSS_POINT);
	}

	/**
	 * The cast requires the caller to pass a SetupProcessTierOracle. Any other process type throws
	 * ClassCastException before any defaults are written.
	 */
	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer server) throws PssInternalException {
		SetupProcessTierOracle process = (SetupProcessTierOracle) setupProcess;
		process.registryDefaultsForStorage(server);
    }

	@Override
	public void registryAddPerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
    }

	@Override
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
    }

	@Override
	public void registryRemovePerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
    }

	/**
	 * Accepts any server, because the argument is never read.
	 */
	@Override
	public boolean isServerValid(DbServer server) throws PssInternalException {
		return true;
    }

	/**
	 * Returns null, so this type supplies no package file handler.
	 */
	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		return null;
	}

	/**
	 * A new list holding only the storage installer for this installation is built on each call.
	 */
	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
		Installers installers = new Installers();
		installers.addInstaller(new InstallerOracleStorage(process, installation));
		return installers;
	}
}
