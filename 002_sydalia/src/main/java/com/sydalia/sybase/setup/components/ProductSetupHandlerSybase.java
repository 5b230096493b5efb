/*
 * Supplies the setup framework with the Sybase product's pieces: a packages specifier picked by an
 * installation's component type, and the list of setup processes the product reports.
 * getFilesHandler compares the type against the infrastructure's BA and FOCAL type constants, not
 * the Sybase ones, and reportSetupProcesses builds a fresh process collection on every call.
 */
package com.sydalia.sybase.setup.components;

import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.files.PackagesSpecifierSybaseForBa;
import com.sydalia.sybase.setup.components.files.PackagesSpecifierSybaseForI3fp;
import com.sydalia.sybase.setup.components.processes.SetupProcessFocalSybase;
import com.sydalia.sybase.setup.components.processes.SetupProcessTierReplication;
import com.sydalia.sybase.setup.components.processes.SetupProcessTierSybase;

public class ProductSetupHandlerSybase extends ProductSetupHandler {

	@Override
	public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
	}

	@Override
	public CollectionEntries getCollectionEntries(SetupProcess proxy)
		throws PssInternalException {
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess,
				ComponentInstallation installation) throws PssInternalException {
		return null;
	}

	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation installation)
		throws PssInternalException {
		// The BA check runs first and the FOCAL check second, each using equals on the
		// installation's type; a type that matches neither falls through to null, so callers must
		// be ready for a null specifier.
		if (installation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA))
			return new PackagesSpecifierSybaseForBa();
		if (installation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
			return new PackagesSpecifierSybaseForI3fp();
		return null;
	}

	@Override
	public ComponentsInstallations getComponents(SetupProcess setupProcess)
		throws PssInternalException {
		return null;
	}

	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException {
	      	// A new collection is built on each call, so no caller shares it with another;
	      	// processes are added in a fixed order: focal Sybase first, then the Sybase tier, then
	      	// the replication tier.
	      	SetupProcesses setupProcesses = new SetupProcesses();
		setupProcesses.addSetupProcess(new SetupProcessFocalSybase());
		setupProcesses.addSetupProcess(new SetupProcessTierSybase());
		setupProcesses.addSetupProcess(new SetupProcessTierReplication());
		return setupProcesses;
	}

}
