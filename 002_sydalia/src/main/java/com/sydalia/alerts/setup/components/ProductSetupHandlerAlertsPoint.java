/*
 * Decides, for each setup process, where the alerts point goes and what comes with it. A framework
 * process gets one optional point bound to the alerts server and install-alerts parameters, plus a
 * support-matrix entry for the same pair, and then returns early. Any other process is first
 * mapped by getPointServerParameterName to the parameter naming its point's server. When that
 * parameter name is null, the process gets no point, no entries and no installer. Otherwise the
 * customized-alerts flag, which defaults to false, decides whether a point is added on that
 * server. The entries and the connection installer are given whenever the parameter name exists.
 */
package com.sydalia.alerts.setup.components;

import com.sydalia.alerts.setup.components.entries.EntryAlertsPointSupportMatrixOptional;
import com.sydalia.alerts.setup.components.entries.apptier.EntryAlertsAppTierCustomized;
import com.sydalia.alerts.setup.components.entries.apptier.EntryAlertsAppTierCustomizedValidate;
import com.sydalia.alerts.setup.components.files.PackagesSpecifierAlertsPointForBa;
import com.sydalia.alerts.setup.components.files.PackagesSpecifierAlertsPointForI3fp;
import com.sydalia.alerts.setup.components.installers.InstallerInstanceConnectionAlertsCustomized;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOther;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Alerts point setup: the point beside the alerts focal in the framework process, and the point
 * on the collector server (or the instance server of a locally monitored "other" tier) of a tier
 * that asks for customized alerts ("install-alerts-customized").
 */
public class ProductSetupHandlerAlertsPoint extends ProductSetupHandler
{
	/**
	 * A point on the server of the alerts focal is installed and removed with the framework.
	 */
	public static boolean needToUninstallAsPartOfFramework(DbInstallation point) throws PssInternalException
	{
		// True only when a focal is installed on the same server as the given point. A point on a
		// server without a focal gives false.
		return RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(point.getServer(), false);
	}

	/**
	 * @return the parameter naming the server of the tier's point, or null for a tier without one
	 */
	private static String getPointServerParameterName(SetupProcess setupProcess) throws PssInternalException
	{
		// The "other" tier check runs first, so a process that passes it returns its instance
		// server parameter even if it is also a tier with collector. The cast assumes any process
		// passing this check is a SetupProcessTier.
		if (SetupProcessTierOther.isAlertsPointSupported(setupProcess))
		{
			return ((SetupProcessTier) setupProcess).getInstanceServerNameParameterName();
		}
		if (setupProcess instanceof SetupProcessTierWithCollector)
		{
			return SetupProcessTierWithCollector.PARAMETER_SERVER_COLLECTOR;
		}
		return null;
	}

	public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException
	{
		// A BA installation and a focal installation each get their own point package specifier,
		// and any other type gets null.
		if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA))
		{
			return new PackagesSpecifierAlertsPointForBa();
		}
		else if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
		{
			return new PackagesSpecifierAlertsPointForI3fp();
		}
		return null;
	}

	public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException
	{
		ComponentsInstallations installations = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		// The framework branch returns here, so the tier logic below never adds a second point for
		// the same process.
		if (setupProcess instanceof SetupProcessFramework)
		{
			installations.addComponentInstallation(factory.produceOptionalUnique(setupProcess, RegisteredProductAlertsPoint.TYPE_POINT,
				SetupProcessFramework.PARAMETER_SERVER_ALERTS, SetupProcessFramework.PARAMETER_INSTALL_ALERTS));
			return installations;
		}
		// A null parameter name means the process has no point server, so no point is added even
		// when the customized flag is set.
		String serverParameter = getPointServerParameterName(setupProcess);
		// The tier's point serves every instance on its server, so the tier adds it and never removes it.
		if (serverParameter != null && setupProcess.getParameters().getParameterValueAsBooleanWithDefault(
			SetupProcessTierWithCollector.PARAMETER_ADDON_ALERT_CUSTOMIZED, false))
		{
			// The chosen parameter's value is a server name, which is resolved to its DbServer
			// through the process's server list.
			DbServer server = setupProcess.getServers().getServerByName(
				setupProcess.getParameters().getParameterValue(serverParameter, true), true).getDbServer();
			// Unlike the framework's unique component, which is tied to parameters, this
			// installation is tied to the resolved server.
			installations.addComponentInstallation(factory.produceOptionalInstallation(setupProcess, RegisteredProductAlertsPoint.TYPE_POINT, true, server));
		}
		return installations;
	}

	public SetupProcesses reportSetupProcesses() throws PssInternalException
	{
		return null;
	}

	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		// The installer is given whenever the process has a point server, whether or not the
		// customized flag is set.
		if (getPointServerParameterName(setupProcess) == null)
		{
			return null;
		}
		Installers installers = new Installers();
		installers.addInstaller(new InstallerInstanceConnectionAlertsCustomized(setupProcess));
		return installers;
	}

	public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException
	{
		CollectionEntries entries = new CollectionEntries();
		if (setupProcess instanceof SetupProcessFramework)
		{
			// In the framework, the support-matrix entry is built from the alerts server and
			// install-alerts parameters, the same pair the focal handler uses.
			entries.addEntry(new EntryAlertsPointSupportMatrixOptional(setupProcess,
				SetupProcessFramework.PARAMETER_SERVER_ALERTS, SetupProcessFramework.PARAMETER_INSTALL_ALERTS));
			return entries;
		}
		String serverParameter = getPointServerParameterName(setupProcess);
		if (serverParameter != null)
		{
			// The process with a point server gets three entries in this order: the
			// customized-alerts entry, its validation entry, and a support-matrix entry bound to
			// its own server parameter and the customized flag.
			entries.addEntry(new EntryAlertsAppTierCustomized(setupProcess));
			entries.addEntry(new EntryAlertsAppTierCustomizedValidate(setupProcess));
			entries.addEntry(new EntryAlertsPointSupportMatrixOptional(setupProcess,
				serverParameter, SetupProcessTierWithCollector.PARAMETER_ADDON_ALERT_CUSTOMIZED));
		}
		return entries;
	}

	/**
	 * The point loads no parameters of its own.
	 */
	public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
	{
	}
}
