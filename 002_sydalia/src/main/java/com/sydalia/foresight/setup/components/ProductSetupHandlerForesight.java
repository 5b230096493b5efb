/*
 * Supplies the setup framework with what installing this product needs, acting only when the setup
 * process is a SetupProcessFramework and otherwise returning empty collections or doing nothing.
 * The same two keys, "foresight-server-machine-name" for the target machine and
 * "install-foresight" for the install choice, tie together the component built in getComponents,
 * the entries collected in getCollectionEntries and the parameters read in loadParameters, so
 * renaming one key means renaming it in all three places. File packages are picked by the type of
 * the component installation.
 */
package com.sydalia.foresight.setup.components;

import com.sydalia.foresight.setup.components.entries.EntryForesightFocalRequiredComponents;
import com.sydalia.foresight.setup.components.entries.EntryForesightInstall;
import com.sydalia.foresight.setup.components.entries.EntryForesightServer;
import com.sydalia.foresight.setup.components.entries.EntryForesightSupportMatrix;
import com.sydalia.foresight.setup.components.files.PackagesSpecifierForesightForBa;
import com.sydalia.foresight.setup.components.files.PackagesSpecifierForesightForI3fp;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.shared.util.exception.PssInternalException;

public class ProductSetupHandlerForesight extends ProductSetupHandler {

	/**
	 * Job:This method is used to get components installation.
	 * 
	 */
	public ComponentsInstallations getComponents(SetupProcess process) throws PssInternalException {
		// An empty collection, not null, is returned for any other process type, so callers can
		// iterate over the result without a null check.
		ComponentsInstallations installations = new ComponentsInstallations();

		if (process instanceof SetupProcessFramework) {
			FactoryComponentInstallation factory = new FactoryComponentInstallation();
	
			// The machine-name and install keys passed here must match those used in
			// getCollectionEntries and loadParameters, so that the collected answers reach this
			// component.
			ComponentInstallation installation = factory.produceOptionalUnique(
					process,
					RegisteredProductForesight.TYPE_FOCAL,
					"foresight-server-machine-name",
					"install-foresight");
		
			installations.addComponentInstallation(installation);
			
		}
	
		return installations;
	}

	/**
	 * Job: This method is used to get file handler.
	 * 
	 */
	public PackagesSpecifier getFilesHandler(ComponentInstallation installation) throws PssInternalException {
		
		// The choice is made on the infrastructure product's types, TYPE_BA and TYPE_FOCAL, not on
		// this product's own TYPE_FOCAL; any other type falls through to null.
		if (installation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA)) {
			return new PackagesSpecifierForesightForBa();
		}
		else if (installation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL)) {
			return new PackagesSpecifierForesightForI3fp();
		}
		
		return null;
	}

	/**
	 * Job: This method is used to get installer.
	 * 
	 */
	public Installers getInstallers(SetupProcess process,ComponentInstallation installation)throws PssInternalException {

		return null;
	}

	/**
	 * Job: This method is used to report setup process.
	 * 
	 */
	public SetupProcesses reportSetupProcesses() throws PssInternalException {
		return null;
	}

	/**
	 * Job: This method is used to get collection entries.
	 * 
	 */
	public CollectionEntries getCollectionEntries(SetupProcess process) throws PssInternalException {
		// Four product-specific entries come first, followed by the generic server entries keyed
		// by the same machine-name and install keys.
		CollectionEntries entries = new CollectionEntries();
		
		if (process instanceof SetupProcessFramework) {
			entries.addEntry(new EntryForesightInstall(process));
			entries.addEntry(new EntryForesightServer(process));
			entries.addEntry(new EntryForesightFocalRequiredComponents(process));
			entries.addEntry(new EntryForesightSupportMatrix(process));
		
			entries.addEntries(
					SetupProcessServer.getCollectionEntries(
							process,
							"foresight-server-machine-name",
							"install-foresight"));

		}
		
		return entries;
	}

	/**
	 * Job:This method is used to load parameters. 
	 * 
	 */
	public void loadParameters(
			SetupProcess process,
			LoadPasswords loadPasswords,
			boolean blockByServerVersion)
			throws PssInternalException {
		if (process instanceof SetupProcessFramework) {
				// Server parameters and the install flag are loaded for this product's TYPE_FOCAL
				// type, with loadPasswords and blockByServerVersion passed through unchanged.
				new ParametersLoader(
				process)
					.loadServerAndExistParameter(
						RegisteredProductForesight.TYPE_FOCAL,			
						"install-foresight",
						"foresight-server-machine-name",
						loadPasswords,
						blockByServerVersion);

		}
	}

}
