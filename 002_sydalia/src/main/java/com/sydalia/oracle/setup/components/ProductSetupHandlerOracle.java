/*
 * Supplies the Oracle product's setup behaviour to the generic setup framework: which components,
 * file packages, setup processes, parameters and collection entries apply to a given setup
 * process. Most branches fire only for a Siebel tier process. The components and stored parameters
 * depend on the proxy configuration reporting an Oracle environment, but the collection entries do
 * not. Every method builds fresh objects on each call and keeps no state between calls.
 */
package com.sydalia.oracle.setup.components;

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
import com.sydalia.oracle.setup.components.entries.apptier.siebel.EntryOracleSiebelGetDatabases;
import com.sydalia.oracle.setup.components.entries.apptier.siebel.EntryOracleSiebelGetServers;
import com.sydalia.oracle.setup.components.entries.apptier.siebel.EntryOracleSiebelGetSystemDetails;
import com.sydalia.oracle.setup.components.entries.apptier.siebel.EntryOracleSiebelVerifyDbInstanceInstalled;
import com.sydalia.oracle.setup.components.entries.apptier.siebel.EntryOracleSiebelVerifyInstance;
import com.sydalia.oracle.setup.components.files.PackagesSpecifierOracleForBa;
import com.sydalia.oracle.setup.components.files.PackagesSpecifierOracleForI3fp;
import com.sydalia.oracle.setup.components.installers.InstallerInstanceOracleSiebel;
import com.sydalia.oracle.setup.components.processes.SetupProcessFocalOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOa;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetInstanceName;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetPath;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

public class ProductSetupHandlerOracle extends ProductSetupHandler
{
	public ComponentsInstallations getComponents( SetupProcess setupProcess )
			throws PssInternalException
	{
		// An empty collection is returned for every process except a Siebel tier in an Oracle
		// environment.
		ComponentsInstallations componentsInstallations = new ComponentsInstallations();
		
		if ( setupProcess instanceof SetupProcessTierSiebel )
		{
			if ( new ProxyConfiguration( setupProcess.getProxy() ).isOracleEnvironment() )
			{
				// For a Siebel tier on Oracle, one mandatory collector component of the Oracle
				// Siebel type is produced for this process.
				FactoryComponentInstallation factory = new FactoryComponentInstallation();
				ComponentInstallation component = factory.produceMandatoryCollector( setupProcess , RegisteredProductOracle.TYPE_SIEBEL );
				componentsInstallations.addComponentInstallation( component );
			}
		}
		
		return componentsInstallations;
	}
	
	
	public PackagesSpecifier getFilesHandler( ComponentInstallation component ) throws PssInternalException
	{
		// The match uses the infrastructure product's BA and focal types, not the Oracle product's
		// own types.
		if ( component.getComponentInstallationType().equals( RegisteredProductInfrastructure.TYPE_BA ) )
		{
			return new PackagesSpecifierOracleForBa();
		}
		
		if ( component.getComponentInstallationType().equals( RegisteredProductInfrastructure.TYPE_FOCAL ) )
		{
			return new PackagesSpecifierOracleForI3fp();
		}
		
		// For any other component type there is no Oracle package specifier, and null is returned.
		return null;
	}
	
	
	public Installers getInstallers( SetupProcess setupProcess , ComponentInstallation component )
			throws PssInternalException
	{
		// Returns null for every process and component.
		return null;
	}
	
	
	public SetupProcesses reportSetupProcesses() throws PssInternalException
	{
		// The three Oracle processes are registered in this order: focal, Oracle tier, OA tier.
		SetupProcesses setupProcesses = new SetupProcesses();
		
		setupProcesses.addSetupProcess( new SetupProcessFocalOracle() );
		setupProcesses.addSetupProcess( new SetupProcessTierOracle() );
		setupProcesses.addSetupProcess( new SetupProcessTierOa() );
		
		return setupProcesses;
	}
	
	
	public void loadParameters( SetupProcess setupProcess , LoadPasswords loadPasswords ,
			boolean loadingForParametersValidation ) throws PssInternalException
	{
		// The proxy configuration is read for every process, even though it only matters for
		// Siebel tiers.
		boolean isOracle = new ProxyConfiguration( setupProcess.getProxy() ).isOracleEnvironment();
		
		if ( setupProcess instanceof SetupProcessTierSiebel )
		{
			if ( isOracle )
			{
				// Loads the stored Oracle Siebel instance settings from the registry, with
				// passwords handled as loadPasswords directs.
				new InstallerInstanceOracleSiebel( setupProcess ).registryLoad( loadPasswords );
			}
		}
	}
	
	
	public CollectionEntries getCollectionEntries( SetupProcess setupProcess ) throws PssInternalException
	{
		CollectionEntries collectionEntries = new CollectionEntries();
		
		// These entries are added for any Siebel tier, whether or not the environment is Oracle.
		if ( setupProcess instanceof SetupProcessTierSiebel )
		{
			collectionEntries.addEntry( new EntryOracleSiebelGetDatabases( setupProcess ) );
			collectionEntries.addEntry( new EntryOracleSiebelGetServers( setupProcess ) );
			collectionEntries.addEntry( new EntryOracleSiebelVerifyInstance( setupProcess ) );
			collectionEntries.addEntry( new EntryOracleSiebelVerifyDbInstanceInstalled( setupProcess ) );
			
			EntryOracleSiebelGetSystemDetails entrySystemDetails = new EntryOracleSiebelGetSystemDetails( setupProcess );
			EntrySiebelGetPath siebelPath = new EntrySiebelGetPath( setupProcess , true );
			EntrySiebelGetInstanceName siebelInstanceName = new EntrySiebelGetInstanceName( setupProcess , true );
			// The Siebel path and instance-name entries both depend on the system-details entry,
			// so the dependency is wired before all three are added.
			siebelPath.addDependency( entrySystemDetails );
			siebelInstanceName.addDependency( entrySystemDetails );
			
			collectionEntries.addEntry( entrySystemDetails );
			collectionEntries.addEntry( siebelPath );
			collectionEntries.addEntry( siebelInstanceName );
			
			// Checks that the Oracle focal component is installed for the Oracle technology and
			// then that it is up. The remaining arguments are passed as null and true.
			collectionEntries.addEntry( new EntryVerifyFocalInstalled( setupProcess , RegisteredProductOracle.TYPE_FOCAL , RegisteredProductOracle.TECHNOLOGY_ORACLE ,
					null , true ) );
			collectionEntries.addEntry( new EntryVerifyFocalUp( setupProcess , RegisteredProductOracle.TYPE_FOCAL , null , true ) );
		}
		
		return collectionEntries;
	}
}
