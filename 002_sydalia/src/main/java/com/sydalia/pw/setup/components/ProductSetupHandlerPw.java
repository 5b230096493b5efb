/*
 * Plugs one product into the generic setup framework by answering, for a given setup process,
 * which components to install, which collection entries to gather, which installers to run, which
 * package specifier handles a component's files and how to load stored parameters. The setup
 * process's runtime class selects the behaviour. A SetupProcessFramework gets the component, the
 * entries and the parameter loading. A SetupProcessTier gets the installers. Any other process
 * gets an empty collection or null. getComponents, getCollectionEntries and loadParameters all
 * pass the same two keys, "pw-server-machine-name" and "install-pw", so the three of them address
 * the same server-name and install entries.
 */
package com.sydalia.pw.setup.components;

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
import com.sydalia.pw.setup.components.entries.EntryPwDbVerify;
import com.sydalia.pw.setup.components.entries.EntryPwDbmsServiceName;
import com.sydalia.pw.setup.components.entries.EntryPwFocalServer;
import com.sydalia.pw.setup.components.entries.EntryPwFrameworkLogic;
import com.sydalia.pw.setup.components.entries.EntryPwInstall;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexLargeExtentSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexLargeInitialSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexLargeName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexLargeUniformSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexMediumExtentSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexMediumInitialSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexMediumName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexMediumUniformSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexSmallExtentSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexSmallInitialSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexSmallName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleIndexSmallUniformSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceInfraExtentSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceInfraInitialSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceInfraName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceInfraUniformSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceLargeExtentSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceLargeInitialSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceLargeName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceLargeUniformSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceMediumExtentSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceMediumInitialSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceMediumName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceMediumUniformSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceSmallExtentSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceSmallInitialSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceSmallName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceSmallUniformSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceStsExtentSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceStsInitialSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceStsName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTablespaceStsUniformSize;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTempTablespaceFile;
import com.sydalia.pw.setup.components.entries.EntryPwOracleTempTablespaceName;
import com.sydalia.pw.setup.components.entries.EntryPwOracleUseBigfileForTablespaces;
import com.sydalia.pw.setup.components.entries.EntryPwSqlOnWindows;
import com.sydalia.pw.setup.components.entries.EntryPwSqlServerCollation;
import com.sydalia.pw.setup.components.entries.EntryPwSqlServerDataGrowth;
import com.sydalia.pw.setup.components.entries.EntryPwSqlServerDataPath;
import com.sydalia.pw.setup.components.entries.EntryPwSqlServerDataSize;
import com.sydalia.pw.setup.components.entries.EntryPwSqlServerFileGroups;
import com.sydalia.pw.setup.components.entries.EntryPwSqlServerLogGrowth;
import com.sydalia.pw.setup.components.entries.EntryPwSqlServerLogPath;
import com.sydalia.pw.setup.components.entries.EntryPwSqlServerLogSize;
import com.sydalia.pw.setup.components.entries.EntryPwSqlServerUseWinAuthentication;
import com.sydalia.pw.setup.components.entries.EntryPwSupportMatrix;
import com.sydalia.pw.setup.components.files.PackagesSpecifierPwForBa;
import com.sydalia.pw.setup.components.files.PackagesSpecifierPwForI3fp;
import com.sydalia.pw.setup.components.installers.InstallerInstanceConnectionPw;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Instances are created by RegisteredProductPw.getSetupHandler, a new one on each call. The class
 * declares no fields, so every method works only from its arguments.
 */
public class ProductSetupHandlerPw extends ProductSetupHandler {
	
	/**
	 * Chooses the specifier by comparing the component's installation type with equals against
	 * RegisteredProductInfrastructure's constants. TYPE_BA yields PackagesSpecifierPwForBa and
	 * TYPE_FOCAL yields PackagesSpecifierPwForI3fp. A new specifier is built on every call.
	 */
	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException {
		
		if (componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA)) {
			return new PackagesSpecifierPwForBa();
		} else if(componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL)){
			return new PackagesSpecifierPwForI3fp();
		}
		// Reached for any installation type other than the two tested above, so the caller
		// receives null instead of a specifier.
		return null;
	}

	/**
	 * Always returns a new ComponentsInstallations. It stays empty unless the process is a
	 * SetupProcessFramework, in which case it holds exactly the one component produced below.
	 */
	public ComponentsInstallations getComponents(SetupProcess setupProcess)
			throws PssInternalException {
		ComponentsInstallations componentsInstallations = new ComponentsInstallations();

		// Add this product types (PWFP) components to be installed...
		if (setupProcess instanceof SetupProcessFramework) {
			FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();
			// Produces the component of type RegisteredProductPw.TYPE_FOCAL, tied to the
			// server-name key and the install key. getCollectionEntries and loadParameters use the
			// same pair, so a renamed key must change in all three places to keep them pointing at
			// the same entries.
			ComponentInstallation PwfpInstallation = factoryComponentInstallation.produceOptionalUnique(setupProcess,
					RegisteredProductPw.TYPE_FOCAL,
					"pw-server-machine-name", "install-pw");
			componentsInstallations.addComponentInstallation(PwfpInstallation);
		}
		return componentsInstallations;
	}

	/**
	 * This product contributes no setup processes of its own, and it signals that with null rather
	 * than an empty SetupProcesses.
	 */
	public SetupProcesses reportSetupProcesses() throws PssInternalException {
		return null;
	}

	/**
	 * Only a SetupProcessTier gets installers. Every other process type, SetupProcessFramework
	 * included, gets null.
	 */
	public Installers getInstallers(SetupProcess setupProcess,
			ComponentInstallation componentInstallation)
			throws PssInternalException {

		if (setupProcess instanceof SetupProcessTier)
			return getInstallersForAppTier(setupProcess, componentInstallation);

		return null;
	}

	/**
	 * Builds a fresh Installers holding a single InstallerInstanceConnectionPw, which is bound to
	 * the given setup process.
	 */
	private Installers getInstallersForAppTier(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
		Installers installers = new Installers();
		installers.addInstaller(new InstallerInstanceConnectionPw(setupProcess));

		return installers;
	}

	/**
	 * For a SetupProcessFramework, adds entries in a fixed sequence: the product's general
	 * entries, then the shared server entries, the Oracle sizing groups, the Oracle global entries
	 * and finally the SQL Server entries. Every entry is constructed with the same setupProcess.
	 * Other process types get an empty CollectionEntries.
	 */
	public CollectionEntries getCollectionEntries(SetupProcess setupProcess)
			throws PssInternalException {
		CollectionEntries collectionEntries = new CollectionEntries();

		// Add this product's (PWFP) collection entries...
		if (setupProcess instanceof SetupProcessFramework) {

			collectionEntries.addEntry(new EntryPwInstall(setupProcess));
			
			collectionEntries.addEntry(new EntryPwFrameworkLogic(setupProcess));
			collectionEntries.addEntry(new EntryPwSqlOnWindows(setupProcess));

			collectionEntries.addEntry(new EntryPwDbVerify(setupProcess));

			collectionEntries.addEntry(new EntryPwFocalServer(setupProcess));
			collectionEntries.addEntry(new EntryPwDbmsServiceName(setupProcess));
			collectionEntries.addEntry(new EntryPwSupportMatrix(setupProcess));

			// The server-level entries are built by SetupProcessServer from the same server-name
			// and install keys that getComponents and loadParameters use. They arrive as a
			// ready-made group and are merged with addEntries rather than added one at a time.
			collectionEntries.addEntries(SetupProcessServer.getCollectionEntries(setupProcess,
					"pw-server-machine-name", "install-pw"));
			
			// Oracle Index Tablespace Sizing Parameters Large
			collectionEntries.addEntry(new EntryPwOracleIndexLargeName(setupProcess));
			// Every Oracle sizing group, whether index (large, medium, small) or tablespace
			// (large, medium, small, infra, sts), adds four entries in the same order: name,
			// extent size, initial size and uniform size.
			collectionEntries.addEntry(new EntryPwOracleIndexLargeExtentSize(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleIndexLargeInitialSize(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleIndexLargeUniformSize(setupProcess));
			// Oracle Index Tablespace Sizing Parameters Med	
			collectionEntries.addEntry(new EntryPwOracleIndexMediumName(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleIndexMediumExtentSize(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleIndexMediumInitialSize(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleIndexMediumUniformSize(setupProcess));
			// Oracle Index Tablespace Sizing Parameters small
			collectionEntries.addEntry(new EntryPwOracleIndexSmallName(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleIndexSmallExtentSize(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleIndexSmallInitialSize(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleIndexSmallUniformSize(setupProcess));
			
			//Oracle Tablespace Sizing Parameters Large
			collectionEntries.addEntry(new EntryPwOracleTablespaceLargeName(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleTablespaceLargeExtentSize(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleTablespaceLargeInitialSize(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleTablespaceLargeUniformSize(setupProcess));

			// Oracle Tablespace Sizing Parameters Medium
			collectionEntries.addEntry(new EntryPwOracleTablespaceMediumName(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleTablespaceMediumExtentSize(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleTablespaceMediumInitialSize(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleTablespaceMediumUniformSize(setupProcess));

			// Oracle Tablespace Sizing Parameters small
			collectionEntries.addEntry(new EntryPwOracleTablespaceSmallName(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleTablespaceSmallExtentSize(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleTablespaceSmallInitialSize(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleTablespaceSmallUniformSize(setupProcess));

			// Oracle  InfraServer Tablespace Sizing Parameters
			collectionEntries.addEntry(new EntryPwOracleTablespaceInfraName(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleTablespaceInfraExtentSize(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleTablespaceInfraInitialSize(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleTablespaceInfraUniformSize(setupProcess));
			
			// Oracle  STS Tablespace Sizing Parameters
			collectionEntries.addEntry(new EntryPwOracleTablespaceStsName(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleTablespaceStsExtentSize(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleTablespaceStsInitialSize(setupProcess));		
			collectionEntries.addEntry(new EntryPwOracleTablespaceStsUniformSize(setupProcess));
		
			// Global Parameters For all Oracle Tablespaces
			collectionEntries.addEntry(new EntryPwOracleTempTablespaceName(setupProcess));
			collectionEntries.addEntry(new EntryPwOracleUseBigfileForTablespaces(setupProcess));
			collectionEntries.addEntry(new  EntryPwOracleTempTablespaceFile(setupProcess));
			

			//SQL Server Filegroup parameters
			collectionEntries.addEntry(new EntryPwSqlServerFileGroups(setupProcess));
			
			//SQL Server Authentication
			collectionEntries.addEntry(new EntryPwSqlServerUseWinAuthentication(setupProcess));
			
			//SQL Server Collation
			collectionEntries.addEntry(new EntryPwSqlServerCollation(setupProcess));
			
			//SQL Server DATA Filestream Parameters
			collectionEntries.addEntry(new EntryPwSqlServerDataPath(setupProcess));
			// The data settings here, like the log settings that follow, are added as path, size
			// and growth in that order.
			collectionEntries.addEntry(new EntryPwSqlServerDataSize(setupProcess));
			collectionEntries.addEntry(new EntryPwSqlServerDataGrowth(setupProcess));		
		
			//SQL Server LOG Filestream Parameters
			collectionEntries.addEntry(new EntryPwSqlServerLogPath(setupProcess));
			collectionEntries.addEntry(new EntryPwSqlServerLogSize(setupProcess));
			collectionEntries.addEntry(new EntryPwSqlServerLogGrowth(setupProcess));
			
			
		}
		// Empty when the process is not a SetupProcessFramework, since no entry is added in that
		// case.
		return collectionEntries;
	}
	
	

	/**
	 * Does nothing unless the process is a SetupProcessFramework. allLoad is passed straight to
	 * the loader, and loadPasswords is forwarded to both loading steps.
	 */
	public void loadParameters(SetupProcess setupProcess,
			LoadPasswords loadPasswords, boolean allLoad)
			throws PssInternalException {

		// Load this product parameters...
		if (setupProcess instanceof SetupProcessFramework) {
			// Loads the server and install parameters for the TYPE_FOCAL component under the
			// shared key pair. The boolean it returns, held in loadAll, decides whether the DBMS
			// step below runs at all.
			boolean loadAll = new ParametersLoader(setupProcess).loadServerAndExistParameter(RegisteredProductPw.TYPE_FOCAL,
					"install-pw", "pw-server-machine-name", loadPasswords, allLoad);

			if (loadAll) {
				
				// Built for this process with its flag set to true, then filled from the same
				// password source used by the first step.
				DbmsParameters dbmsParameters = new DbmsParameters(setupProcess, true);
				dbmsParameters.loadParameters(setupProcess, loadPasswords);
			}
		}
	}
	
}
