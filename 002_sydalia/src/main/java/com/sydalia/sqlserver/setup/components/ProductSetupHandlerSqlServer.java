/*
 * Setup handler for the SQL Server product, giving Siebel tier processes their SQL Server-specific
 * behaviour. For a Siebel tier process it supplies verification and discovery entries and a
 * mandatory collector component, the latter only on SQL Server proxies. It also loads stored
 * Siebel instance parameters through InstallerInstanceSqlServerSiebel. Other processes receive
 * empty collections. It reports the focal and tier SQL Server processes and picks a file package
 * by component type.
 */
package com.sydalia.sqlserver.setup.components;

import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetInstanceName;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetPath;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;
import com.sydalia.sqlserver.setup.components.entries.siebel.EntrySqlServerSiebelGetDatabases;
import com.sydalia.sqlserver.setup.components.entries.siebel.EntrySqlServerSiebelGetServers;
import com.sydalia.sqlserver.setup.components.entries.siebel.EntrySqlServerSiebelGetSystemDetails;
import com.sydalia.sqlserver.setup.components.entries.siebel.EntrySqlServerSiebelVerifyDbInstanceInstalled;
import com.sydalia.sqlserver.setup.components.entries.siebel.EntrySqlServerSiebelVerifyInstance;
import com.sydalia.sqlserver.setup.components.files.PackagesSpecifierSqlServerForBa;
import com.sydalia.sqlserver.setup.components.files.PackagesSpecifierSqlServerForI3fp;
import com.sydalia.sqlserver.setup.components.installers.apptiers.InstallerInstanceSqlServerSiebel;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessFocalSqlServer;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessTierSqlServer;

/**
 * This class aggregates all parameters that effect the setup of
 * SqlServer product in the setup interface.
 */
public class ProductSetupHandlerSqlServer extends ProductSetupHandler
{

	@Override
	public CollectionEntries getCollectionEntries(SetupProcess fi_setupProcess) throws PssInternalException {
		// A fresh collection is returned, so any process that is not a Siebel tier gets an empty
		// one rather than null.
		CollectionEntries entries = new CollectionEntries();
		
		if(fi_setupProcess instanceof SetupProcessTierSiebel)
		{
			entries.addEntry(new EntrySqlServerSiebelGetDatabases(fi_setupProcess));
			entries.addEntry(new EntrySqlServerSiebelGetServers(fi_setupProcess));
			entries.addEntry(new EntrySqlServerSiebelVerifyInstance(fi_setupProcess));
			entries.addEntry(new EntrySqlServerSiebelVerifyDbInstanceInstalled(fi_setupProcess));
		
			// The system-details entry is created first, and the path and instance-name entries
			// are made to depend on it before all three are added, details first.
			EntrySqlServerSiebelGetSystemDetails entrySystemDetails = new EntrySqlServerSiebelGetSystemDetails(fi_setupProcess);
			EntrySiebelGetPath siebelPath = new EntrySiebelGetPath(fi_setupProcess, false);
			EntrySiebelGetInstanceName siebelInstanceName = new EntrySiebelGetInstanceName(fi_setupProcess, false);
			
			siebelPath.addDependency(entrySystemDetails);
			siebelInstanceName.addDependency(entrySystemDetails);
			
			entries.addEntry(entrySystemDetails);
			entries.addEntry(siebelPath);
			entries.addEntry(siebelInstanceName);
			
			// These two entries check that the focal SQL Server component is installed and running
			// for this process.
			entries.addEntry(new EntryVerifyFocalInstalled(fi_setupProcess, RegisteredProductSqlServer.TYPE_FOCAL, RegisteredProductSqlServer.TECHNOLOGY_SQL, null, Boolean.valueOf(false)));
			entries.addEntry(new EntryVerifyFocalUp(fi_setupProcess, RegisteredProductSqlServer.TYPE_FOCAL,null, Boolean.valueOf(false)));
		}
		
		
		return entries;
	}

	@Override
	public ComponentsInstallations getComponents(SetupProcess fi_setupProcess) throws PssInternalException {
		ComponentsInstallations installations = new ComponentsInstallations();
		// Both conditions are needed: a Siebel tier process and a proxy configured as a SQL Server
		// environment; otherwise the collection stays empty.
		if (fi_setupProcess instanceof SetupProcessTierSiebel && new ProxyConfiguration(fi_setupProcess.getProxy()).isSqlServerEnvironment())
		{
			FactoryComponentInstallation factory = new FactoryComponentInstallation();
			// The factory builds a mandatory collector of the SQL Server Siebel type, the only
			// component added here.
			ComponentInstallation installation = factory.produceMandatoryCollector(fi_setupProcess, RegisteredProductSqlServer.TYPE_SIEBEL);
			installations.addComponentInstallation(installation);
		}
		return installations;
	}

	@Override
	public Installers getInstallers(SetupProcess fi_setupProcess, ComponentInstallation fi_componentInstallation) throws PssInternalException {
		// Returns null, so no installers are offered through this handler.
		return null;
	}

	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException {
		// Two processes are reported, focal then tier, each newly created per call.
		SetupProcesses processes = new SetupProcesses();
		processes.addSetupProcess(new SetupProcessFocalSqlServer());
		processes.addSetupProcess(new SetupProcessTierSqlServer());
		return processes;
	}

	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation fi_componentInstallation) throws PssInternalException {

		// The type is compared with equals against the infrastructure constants: BA yields the BA
		// package and FOCAL the I3fp package; any other type returns null, which callers must
		// handle.
		if(fi_componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA))
			return new PackagesSpecifierSqlServerForBa();
		else if(fi_componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
			return new PackagesSpecifierSqlServerForI3fp();
		else
			return null;
	}
	
	@Override
	public void loadParameters(SetupProcess fi_setupProcess, LoadPasswords fi_loadPasswords, boolean fi_blockByServerVersion) throws PssInternalException
	{
		// Nothing is loaded unless the proxy is a SQL Server environment.
		if (!new ProxyConfiguration(fi_setupProcess.getProxy()).isSqlServerEnvironment())
			return;	
		
		if(fi_setupProcess instanceof SetupProcessTierSiebel)
			new InstallerInstanceSqlServerSiebel(fi_setupProcess).registryLoad(fi_loadPasswords);
	}

}
