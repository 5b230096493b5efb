package com.sydalia.sap.setup.components;

import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstanceRemoteServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.sap.setup.components.files.PackagesSpecifierSapForBa;
import com.sydalia.sap.setup.components.files.PackagesSpecifierSapForI3fp;
import com.sydalia.sap.setup.components.installers.InstallerInstanceSap;
import com.sydalia.sap.setup.components.installers.InstallerSapCollectorPerInstance;
import com.sydalia.sap.setup.components.processes.SetupProcessFocalSap;
import com.sydalia.sap.setup.components.processes.SetupProcessTierSap;
import com.sydalia.sap.setup.components.types.ComponentInstallationTypeSapCollector;
import com.sydalia.shared.util.exception.PssInternalException;

/**
* The Class ProductSetupHandlerSap.
*
*/
public class ProductSetupHandlerSap extends ProductSetupHandler {
	
	/**
	 * Gets the setup processes comprising this product.
	 *
	 * @return the setup processes
	 * @throws PssInternalException 
	 */
	public SetupProcesses reportSetupProcesses() throws PssInternalException {
		SetupProcesses processes = new SetupProcesses();
		processes.addSetupProcess(new SetupProcessFocalSap());
		processes.addSetupProcess(new SetupProcessTierSap());
		return processes;
	}

	/**
	 * Gets the installers for the product to be run during the specific setup process.
	 * @param setupProcess 
	 * @param componentInstallation 
	 *
	 * @return the installers
	 * @throws PssInternalException 
	 */
	public Installers getInstallers(
			SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
		// Installers are built only for the SAP tier process on a SAP collector installation.
		// Every other combination returns null, and callers must handle that.
		Installers installers = null;
		if (setupProcess instanceof SetupProcessTierSap) {
			if (componentInstallation.getComponentInstallationType() instanceof ComponentInstallationTypeSapCollector) {
				installers = new Installers();
				// The order is remote server, then SAP instance, then the per-instance collector.
				installers.addInstaller(new InstallerInstanceRemoteServer(setupProcess));
				installers.addInstaller(new InstallerInstanceSap(setupProcess));
				installers.addInstaller(new InstallerSapCollectorPerInstance(setupProcess, componentInstallation));				
			}
		}
		return installers;
	}

	/**
	 * Gets the collection entries for the product to be run during the specific setup process.
	 * @param setupProcess 
	 *
	 * @return the collection entries
	 * @throws PssInternalException 
	 */
	public CollectionEntries getCollectionEntries(
			SetupProcess setupProcess) throws PssInternalException {
		return null;
	}

	/**
	 * Gets the activable components comprising the product.
	 * @param setupProcess 
	 *
	 * @return the components
	 * @throws PssInternalException 
	 */
	public ComponentsInstallations getComponents(
			SetupProcess setupProcess) throws PssInternalException {
		
		return null;
	}

	/**
	 * Gets the setup files handler for the product.
	 * @param componentInstallation 
	 *
	 * @return the setup files handler
	 * @throws PssInternalException 
	 */
	public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException {
		// These checks compare against RegisteredProductInfrastructure types, not the SAP types in
		// RegisteredProductSap. Any other type gets null.
		if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA)) {
			return new PackagesSpecifierSapForBa();
		}
		if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL)) {
			return new PackagesSpecifierSapForI3fp();
		}
		return null;
	}

	/**
	 * Load parameters from command line arguments; nothing to load for this product.
	 *
	 * @param setupProcess the setup process
	 * @param lp the lp
	 * @param blockByVersion whether to block by server version
	 * @throws PssInternalException the pSS internal exception
	 */
	public void loadParameters(SetupProcess setupProcess, LoadPasswords lp, boolean blockByVersion) throws PssInternalException {

	}
}
