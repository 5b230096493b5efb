/*
 * Describes the OA collector installation type under the Oracle product. Every registry hook is a
 * no-op and every server is accepted. No package file handler is provided. The setup work is done
 * by three installers, which it returns in a fixed order.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstanceRemoteServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.installers.InstallerInstanceOa;
import com.sydalia.oracle.setup.components.installers.InstallerOaCollector;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeOa extends ComponentInstallationTypeCollector {
	public ComponentInstallationTypeOa() {
		super(RegisteredProductOracle.PRODUCT_CODE, RegisteredProductOracle.INSTALLATION_OA);
	}

	/**
	 * Left empty, as are the other three registry hooks below, so installing or removing this type
	 * writes nothing to the registry.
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
	 * Accepts any server, including null, because the argument is never read.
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
	 * A new list is built on each call: the OA instance installer first, then the OA collector for
	 * this installation, then the remote-server instance installer.
	 */
	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
		Installers installers = new Installers();
		installers.addInstaller(new InstallerInstanceOa(process));
		installers.addInstaller(new InstallerOaCollector(process, installation));
		installers.addInstaller(new InstallerInstanceRemoteServer(process));
		return installers;
	}
}
