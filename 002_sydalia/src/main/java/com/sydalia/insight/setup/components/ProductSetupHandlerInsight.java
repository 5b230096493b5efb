/*
 * Supplies the setup framework with what the insight product adds to each setup process, chosen by
 * the process's type. The framework process gets the optional insight focal component, its
 * collection entries and its parameters, all bound to the same two parameter names,
 * insight-server-machine-name and install-insight. Each tier process gets the installer that
 * connects its instance, and other processes get null. getFilesHandler picks a package specifier
 * from the component's type, and reportSetupProcesses lists the tier processes this product
 * defines.
 */
package com.sydalia.insight.setup.components;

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
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.entries.framework.EntryInsightFocalInstall;
import com.sydalia.insight.setup.components.entries.framework.EntryInsightFocalRequiredComponents;
import com.sydalia.insight.setup.components.entries.framework.EntryInsightFocalServer;
import com.sydalia.insight.setup.components.entries.framework.EntryInsightFocalSupportMatrix;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightForBa;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightForI3fp;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInstanceConnectionInsight;
import com.sydalia.insight.setup.components.processes.SetupProcessTierMq;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOs;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOther;
import com.sydalia.insight.setup.components.processes.SetupProcessTierSdk;
import com.sydalia.insight.setup.components.processes.SetupProcessTierTuxedo;
import com.sydalia.insight.setup.components.processes.SetupProcessTierVmware;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Insight setup handler: the insight focal in the framework process, the tier processes of its
 * technologies, and the connection of tier instances to the insight focal.
 */
public class ProductSetupHandlerInsight extends ProductSetupHandler
{
	/**
	 * True for the products whose tiers insight monitors: its own and those that take the insight
	 * network add-on (Oracle, J2EE through TPM, web).
	 */
	public static boolean isInsightSupported(ProductCode focalProductCode)
	{
		// The registered constants are the receivers, so the argument is never dereferenced here;
		// any code not listed returns false.
		return RegisteredProductInsight.PRODUCT_CODE.equals(focalProductCode)
			|| RegisteredProductOracle.PRODUCT_CODE.equals(focalProductCode)
			|| RegisteredProductTpm.PRODUCT_CODE.equals(focalProductCode)
			|| RegisteredProductWeb.PRODUCT_CODE.equals(focalProductCode);
	}

	/**
	 * Chooses the package specifier from the component's installation type.
	 */
	public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException
	{
		if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA))
		{
			return new PackagesSpecifierInsightForBa();
		}
		else if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
		{
			return new PackagesSpecifierInsightForI3fp();
		}
		// Any type other than BA or focal has no insight specifier, so callers must handle null.
		return null;
	}

	/**
	 * The optional insight focal, for the framework process only.
	 */
	public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException
	{
		// Other processes get this empty collection rather than null, so callers can iterate
		// without a check.
		ComponentsInstallations installations = new ComponentsInstallations();
		if (setupProcess instanceof SetupProcessFramework)
		{
			FactoryComponentInstallation factory = new FactoryComponentInstallation();
			// These two strings are the parameter names for the focal's server and its install
			// flag. getCollectionEntries and loadParameters use the same names, so the entries
			// that collect the values, the loader and this factory all refer to the same
			// parameters.
			installations.addComponentInstallation(factory.produceOptionalUnique(setupProcess,
				RegisteredProductInsight.TYPE_FOCAL, "insight-server-machine-name", "install-insight"));
		}
		return installations;
	}

	/**
	 * The tier processes, with one SDK process for each SDK technology.
	 */
	public SetupProcesses reportSetupProcesses() throws PssInternalException
	{
		// The five fixed tier processes are added first, in this order, followed by the SDK
		// processes.
		SetupProcesses setupProcesses = new SetupProcesses();
		setupProcesses.addSetupProcess(new SetupProcessTierTuxedo());
		setupProcesses.addSetupProcess(new SetupProcessTierMq());
		setupProcesses.addSetupProcess(new SetupProcessTierOs());
		setupProcesses.addSetupProcess(new SetupProcessTierOther());
		setupProcesses.addSetupProcess(new SetupProcessTierVmware());
		// With no SDK technology registered, only the five fixed processes are returned.
		for (TechnologyCode sdkTechnology : RegisteredProductInsight.getSdkTechnologies().getAll())
		{
			setupProcesses.addSetupProcess(new SetupProcessTierSdk(sdkTechnology));
		}
		return setupProcesses;
	}

	/**
	 * A tier instance gets the installer that connects it to the insight focal.
	 */
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		// Framework and any other non-tier process get null here, not an empty Installers.
		if (!(setupProcess instanceof SetupProcessTier))
		{
			return null;
		}
		Installers installers = new Installers();
		// The installer is built from the process alone, so componentInstallation does not change
		// the result.
		installers.addInstaller(new InstallerInstanceConnectionInsight(setupProcess));
		return installers;
	}

	public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException
	{
		CollectionEntries entries = new CollectionEntries();
		// Only the framework process has insight entries; any other process gets an empty
		// collection.
		if (setupProcess instanceof SetupProcessFramework)
		{
			// The four focal entries come first, then the shared server entries bound to the same
			// two parameter names as getComponents.
			entries.addEntry(new EntryInsightFocalInstall(setupProcess));
			entries.addEntry(new EntryInsightFocalServer(setupProcess));
			entries.addEntry(new EntryInsightFocalRequiredComponents(setupProcess));
			entries.addEntry(new EntryInsightFocalSupportMatrix(setupProcess));
			entries.addEntries(SetupProcessServer.getCollectionEntries(setupProcess,
				"insight-server-machine-name", "install-insight"));
		}
		return entries;
	}

	public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
	{
		// Tier processes load nothing here; only the framework process reads the focal's server
		// and install flag.
		if (setupProcess instanceof SetupProcessFramework)
		{
			// loadPasswords and blockByServerVersion pass through to the loader unchanged.
			new ParametersLoader(setupProcess).loadServerAndExistParameter(RegisteredProductInsight.TYPE_FOCAL,
				"install-insight", "insight-server-machine-name", loadPasswords, blockByServerVersion);
		}
	}
}
