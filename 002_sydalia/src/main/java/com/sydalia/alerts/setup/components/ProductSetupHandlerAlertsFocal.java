/*
 * Tells the setup framework what the alerts focal needs in each kind of setup process: its
 * packages, its component, its installers, its collection entries and its parameters. A framework
 * process gets the focal component, the focal's collection entries and its loaded parameters. All
 * three are bound to the same pair of framework parameters: the alerts server and the
 * install-alerts flag. A tier process instead gets an installer that connects its instance, but
 * only once the focal is installed on the process's proxy. Other processes get an empty
 * collection, null or no action from these methods.
 */
package com.sydalia.alerts.setup.components;

import com.sydalia.alerts.setup.components.entries.framework.EntryAlertsFocalInstall;
import com.sydalia.alerts.setup.components.entries.framework.EntryAlertsFocalRequiredComponents;
import com.sydalia.alerts.setup.components.entries.framework.EntryAlertsFocalServer;
import com.sydalia.alerts.setup.components.entries.framework.EntryAlertsFocalSupportMatrix;
import com.sydalia.alerts.setup.components.files.PackagesSpecifierAlertsFocalForI3fp;
import com.sydalia.alerts.setup.components.installers.InstallerInstanceConnectionAlerts;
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
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Alerts focal setup: the optional focal of the framework process, its collection entries and
 * parameters, and the connection of tier instances to an installed focal.
 */
public class ProductSetupHandlerAlertsFocal extends ProductSetupHandler
{
	public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException
	{
		// Only a focal-type installation gets the focal package specifier. Any other installation
		// type gets null, so this product supplies no packages for it.
		if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
		{
			return new PackagesSpecifierAlertsFocalForI3fp();
		}
		return null;
	}

	public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException
	{
		ComponentsInstallations installations = new ComponentsInstallations();
		// produceOptionalUnique binds the one focal component to the server parameter and the
		// install flag, the same pair used by getCollectionEntries and loadParameters. A
		// non-framework process falls through and gets the empty collection.
		if (setupProcess instanceof SetupProcessFramework)
		{
			installations.addComponentInstallation(new FactoryComponentInstallation().produceOptionalUnique(setupProcess,
				RegisteredProductAlertsFocal.TYPE_FOCAL, SetupProcessFramework.PARAMETER_SERVER_ALERTS, SetupProcessFramework.PARAMETER_INSTALL_ALERTS));
		}
		return installations;
	}

	public SetupProcesses reportSetupProcesses() throws PssInternalException
	{
		return null;
	}

	/**
	 * A tier instance is connected to the alerts focal when the proxy has one.
	 */
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		// Both conditions must hold. A non-tier process, or a tier whose proxy has no focal
		// installed, gets null and no connection installer.
		if (!(setupProcess instanceof SetupProcessTier) || !RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(setupProcess.getProxy()))
		{
			return null;
		}
		Installers installers = new Installers();
		installers.addInstaller(new InstallerInstanceConnectionAlerts(setupProcess));
		return installers;
	}

	public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException
	{
		CollectionEntries entries = new CollectionEntries();
		if (setupProcess instanceof SetupProcessFramework)
		{
			// The four focal-specific entries are added first, then the server entries built by
			// SetupProcessServer from the same server and install parameters.
			entries.addEntry(new EntryAlertsFocalInstall(setupProcess));
			entries.addEntry(new EntryAlertsFocalServer(setupProcess));
			entries.addEntry(new EntryAlertsFocalRequiredComponents(setupProcess));
			entries.addEntry(new EntryAlertsFocalSupportMatrix(setupProcess));
			entries.addEntries(SetupProcessServer.getCollectionEntries(setupProcess,
				SetupProcessFramework.PARAMETER_SERVER_ALERTS, SetupProcessFramework.PARAMETER_INSTALL_ALERTS));
		}
		return entries;
	}

	public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
	{
		if (setupProcess instanceof SetupProcessFramework)
		{
			// Here the install flag is passed before the server parameter, the reverse of the
			// factory call in getComponents. Keep that order when editing either call.
			new ParametersLoader(setupProcess).loadServerAndExistParameter(RegisteredProductAlertsFocal.TYPE_FOCAL,
				SetupProcessFramework.PARAMETER_INSTALL_ALERTS, SetupProcessFramework.PARAMETER_SERVER_ALERTS, loadPasswords, blockByServerVersion);
		}
	}
}
