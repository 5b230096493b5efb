/*
 * Describes the Oracle PeopleSoft installation type. It accepts every server, and its registry
 * hooks do nothing. It returns null for both the package file handler and the installers.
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
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeOraclePeopleSoft extends ComponentInstallationTypeCollector {
	public ComponentInstallationTypeOraclePeopleSoft() {
		super(RegisteredProductOracle.PRODUCT_CODE, RegisteredProductOracle.INSTALLATION_PEOPLESOFT);
	}

	/**
	 * Accepts any server, because the argument is never read.
	 */
	@Override
	public boolean isServerValid(DbServer server) throws PssInternalException {
		return true;
    }

	/**
	 * This and the three hooks after it are empty, so no registry entries are written or removed
	 * for this type.
	 */
	@Override
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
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
	 * Returns null, so this type supplies no package file handler.
	 */
	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		return null;
	}

	/**
	 * Returns null rather than an empty list, so a caller that iterates the result must check for
	 * null first.
	 */
	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
		return null;
	}
}
