/*
 * Describes the Oracle focal installation type. When it is added, it creates a fixed focal
 * directory in the registry and writes the default Oracle focal file into it. Removal writes
 * nothing. It supplies the Oracle focal package handler and three installers in a fixed order.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.files.PackagesSpecifierOracleFocal;
import com.sydalia.oracle.setup.components.installers.InstallerOracleFocal;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;

public class ComponentInstallationTypeOracleFocal extends ComponentInstallationTypeFocal {
	public ComponentInstallationTypeOracleFocal() {
		super(RegisteredProductOracle.PRODUCT_CODE);
	}

	/**
	 * The path is a fixed constant and does not depend on the process, unlike the collector type's
	 * product path. The default file is looked up under an oracle subfolder, joined with the
	 * platform file separator.
	 */
	@Override
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
		String path = "/registry/products/indepth-oracle/focalpoint";
		RegistryWrapper.createDir(path, process);
		new RegistryDefaultFile("oracle" + File.separator + "focalpoint.xml").setToRegistry(path, process.getProxy());
      }

	/**
	 * Left empty, so removing the focal installation leaves the registry entries in place.
	 */
	@Override
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
    }

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		return new PackagesSpecifierOracleFocal();
	}

	/**
	 * A new list is built on each call: the Oracle focal installer, then the focal informer, then
	 * agent control.
	 */
	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
		Installers installers = new Installers();
		installers.addInstaller(new InstallerOracleFocal(process, installation));
		installers.addInstaller(new InstallerFocalInformer(process, installation));
		installers.addInstaller(new AgentControl(process, installation));
		return installers;
	}
}
