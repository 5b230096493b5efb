/*
 * Drives the setup of an Oracle tier by layering Oracle-specific behaviour on the local tier
 * process it extends. getCollectionEntries supplies the input and validation entries, and wires
 * the dependencies among them. loadSelfParameters rebuilds the parameter set of an existing
 * install from passwords, the registry and the database instance, including the addon flags.
 * getComponents later reads those flags to pick the optional components. The static
 * getSchemaScriptInput turns the same parameters into the key/value input for the schema script,
 * while removeNonUserParameters strips the detected and internal values again before the
 * parameters are kept as user input.
 */
package com.sydalia.oracle.setup.components.processes;

import com.sydalia.infra.applications.core.saperp.InterfaceSetupProcessWithSapInterpoint;
import com.sydalia.infra.applications.core.saperp.SetupProcessWithSapInterpoint;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.Summary;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalPwLimitation;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.instance.PeopleSoftInstance;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleClusterName;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleClusterType;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleClusterVerify;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleCollapseStatements;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleCollapseStatementsValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleCollectorServer;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleCollectorServerValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleConnectAs;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleConnectionPoolServer;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleConnectionPoolServerValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleCreateNewUser;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleDbaPassword;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleDbaUser;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleDbaUserText;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleDoubleInterpointBlock;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleHistorySizeDetect;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleHistorySizeValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleHome;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleI3Password;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleI3User;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleI3UserManualSchema;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleI3UserVerify;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleInstance;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleInstanceNameFix;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleInstanceNameValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOraclePeoplesoft;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOraclePeoplesoftValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOraclePort;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapAddon;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapAddonValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapApplicationServer;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapClientId;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapPassword;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapSyntax;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapSystemName;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapSystemNameFix;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapSystemNumber;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapUser;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSapVerify;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSchemaText;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleStorageType;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleStorageTypeValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSyntaxAddonPeoplesoft;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleSyntaxMandatory;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespaceFile;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespaceName;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespaceNameValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespaceTempFile;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespaceTempName;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespaceTempNameValidate;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespacesDetect;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleTablespacesFolder;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleUserFilter;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleVerifyInstance;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleVersion;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.OracleDbaUser;
import com.sydalia.oracle.setup.components.installers.InstallerInstanceOracle;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.oracle.setup.components.types.historysize.FactoryOracleHistorySize;
import com.sydalia.oracle.setup.components.types.historysize.OracleHistorySize;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageConstants;

public class SetupProcessTierOracle extends SetupProcessTierLocal implements InterfaceSetupProcessWithSapInterpoint {

	/**
	 * Sub-key name exposed as a public constant; this class does not read it itself, so any use
	 * happens through code that references the constant.
	 */
	public static final String COMPLEX_ORACLE_PORT = "port";
	// parameters names
	public static final String PARAMETER_ORACLE_HOME = "oracle-home";
	/**
	 * Parameter names are the keys into this process's Parameters. getSchemaScriptInput reads most
	 * of them back with required lookups, so renaming one changes the key that the saved values
	 * and the entries must also use.
	 */
	public static final String PARAMETER_ORACLE_VERSION = "oracle-version";
	public static final String PARAMETER_ORACLE_PORT = "oracle-port";
	public static final String PARAMETER_ORACLE_CONNECTION_POOL_SERVER = "oracle-connection-pool-server";
	public static final String PARAMETER_ORACLE_I3_USER = "oracle-i3-user";
	/**
	 * Both an encrypted and a clear key exist for each password. loadSelfParameters fills the
	 * clear DBA key, while getSchemaScriptInput sends only encrypted values, so code that writes
	 * one form must keep the other consistent.
	 */
	public static final String PARAMETER_ORACLE_I3_ENCRYPTED_PASSWORD = "oracle-i3-encrypted-password";
	public static final String PARAMETER_ORACLE_I3_CLEAR_PASSWORD = "oracle-i3-clear-password";
	public static final String PARAMETER_ORACLE_DBA_USER = "oracle-dba-user";
	public static final String PARAMETER_ORACLE_DBA_ENCRYPTED_PASSWORD = "oracle-dba-encrypted-password";
	public static final String PARAMETER_ORACLE_DBA_CLEAR_PASSWORD = "oracle-dba-clear-password";
	public static final String PARAMETER_ORACLE_CONNECT_AS = "oracle-connect-as";
	public static final String PARAMETER_ORACLE_HISTORY_SIZE = "oracle-history-size";
	public static final String PARAMETER_ORACLE_COLLAPSE_STATEMENTS = "oracle-collapse-statements";
	// cluster
	public static final String PARAMETER_ORACLE_CLUSTER_NAME = "oracle-cluster-name";

	// schema
	public static final String PARAMETER_ORACLE_TABLESPACES_FOLDER = "oracle-tablespaces-folder";
	public static final String PARAMETER_ORACLE_TABLESPACE_FILE = "oracle-tablespace-file";
	public static final String PARAMETER_ORACLE_TABLESPACE_NAME = "oracle-tablespace-name";

	public static final String PARAMETER_ORACLE_TABLESPACE_TEMP_FILE = "oracle-tablespace-temp-file";
	public static final String PARAMETER_ORACLE_TABLESPACE_TEMP_NAME = "oracle-tablespace-temp-name";

	/**
	 * Holds the installation code of the chosen storage collector, or an empty string when none is
	 * installed; getComponentStorage compares it with TYPE_CROSS_POINT's code to decide whether
	 * storage is installed.
	 */
	public static final String PARAMETER_ADDON_STORAGE_TYPE = "install-storage-type";
	/**
	 * Set during load to whether a PeopleSoftInstance exists for the process's database instance.
	 */
	public static final String PARAMETER_ADDON_PSOFT_EXTENSION = "install-psoft-extension";

	/**
	 * Reset to false on every load and stripped by removeNonUserParameters, so it never carries
	 * over between runs.
	 */
	public static final String PARAMETER_ORACLE_CREATE_NEW_USER = "oracle-create-new-user";

	// sap inter point
	public static final String PARAMETER_ADDON_SAP_INTERPOINT = "install-sap-inter-point";
	public static final String PARAMETER_ORACLE_SAP_SYSTEM = "oracle-sap-system-name";
	public static final String PARAMETER_ORACLE_SAP_APPLICATION_SERVER = "oracle-sap-default-application-server";
	public static final String PARAMETER_ORACLE_SAP_SYSTEM_NUMBER = "oracle-sap-system-number";
	public static final String PARAMETER_ORACLE_SAP_CLIENT_ID = "oracle-sap-client-id";
	public static final String PARAMETER_ORACLE_SAP_USER = "oracle-sap-user";
	public static final String PARAMETER_ORACLE_SAP_ENCRYPTED_PASSWORD = "oracle-sap-encrypted-password";
	public static final String PARAMETER_ORACLE_SAP_CLEAR_PASSWORD = "oracle-sap-clear-password";
	// detected
	public static final String PARAMETER_DETECTED_ORACLE_NLS_LANGUAGE = "detected-oracle-nls-language";
	public static final String PARAMETER_DETECTED_ORACLE_NLS_CHARSET = "detected-oracle-nls-charset";
	public static final String PARAMETER_DETECTED_ORACLE_DATABASE_ID = "detected-oracle-database-id";
	public static final String PARAMETER_DETECTED_ORACLE_DATABASE_NAME = "detected-oracle-database-name";
	public static final String PARAMETER_DETECTED_ORACLE_BITS = "detected-oracle-bits";
	public static final String PARAMETER_DETECTED_ORACLE_CLUSTER_TYPE = "detected-oracle-cluster-type";
	public static final String PARAMETER_DETECTED_ORACLE_CLUSTER_INSTANCE_SEQUENCE = "detected-oracle-cluster-instance-sequence";
	public static final String PARAMETER_DETECTED_ORACLE_WARNING_RESOURCE = "detected-oracle-warning-resource";
	public static final String PARAMETER_DETECTED_ORACLE_RECOMMEDATIONS = "detected-oracle-recommendations";

	/**
	 * Key names published for complex recommendation values; nothing in this class reads them.
	 */
	public static final String COMPLEX_RECOMMEDATIONS_HOST = "host";
	public static final String COMPLEX_RECOMMEDATIONS_INSTANCE = "instance";

	/**
	 * Used by loadSelfParameters to look up the DbInstance by server, technology and name, so it
	 * must match the technology under which the instance was registered.
	 */
	public TechnologyCode getInstanceTechnology() {
		return RegisteredProductOracle.TECHNOLOGY_ORACLE;
	}

	/**
	 * Declares the one process that this tier depends on, SetupProcessFocalOracle, in a fresh
	 * SetupProcesses holder on each call.
	 */
	protected SetupProcesses getRequiredProcesses() throws PssInternalException {
		SetupProcesses dependentSetupProcesses = new SetupProcesses();
		dependentSetupProcesses.addSetupProcess(new SetupProcessFocalOracle());
		return dependentSetupProcesses;
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		// Starts from the parent's entries and only appends, so every base-tier entry keeps its
		// place before the Oracle ones.
		CollectionEntries entries = super.getCollectionEntries();
		entries.addEntry(new EntryOracleConnectionPoolServer(this));
		entries.addEntry(new EntryOracleConnectionPoolServerValidate(this));
		entries.addEntry(new EntryOracleSyntaxAddonPeoplesoft(this));
		entries.addEntry(new EntryOracleDoubleInterpointBlock(this));
		entries.addEntry(new EntryOraclePeoplesoft(this));
		entries.addEntry(new EntryOraclePeoplesoftValidate(this));
		entries.addEntry(new EntryOracleHome(this));
		entries.addEntry(new EntryOraclePort(this));
		entries.addEntry(new EntryOracleDbaUser(this));
		entries.addEntry(new EntryOracleDbaPassword(this));
		entries.addEntry(new EntryOracleCollectorServerValidate(this));
		entries.addEntry(new EntryOracleInstance(this));
		entries.addEntry(new EntryOracleInstanceNameValidate(this));
		entries.addEntry(new EntryOracleCreateNewUser(this));
		entries.addEntry(new EntryOracleCollectorServer(this));
		entries.addEntry(new EntryOracleCollapseStatements(this));
		entries.addEntry(new EntryOracleHistorySizeDetect(this));
		entries.addEntry(new EntryOracleInstanceNameFix(this));
		entries.addEntry(new EntryOracleConnectAs(this));
		entries.addEntry(new EntryOracleVersion(this));
		entries.addEntry(new EntryOracleClusterType(this));
		entries.addEntry(new EntryOracleClusterName(this));
		entries.addEntry(new EntryOracleClusterVerify(this));
		entries.addEntry(new EntryOracleTablespaceNameValidate(this));
		entries.addEntry(new EntryOracleTablespaceTempNameValidate(this));
		entries.addEntry(new EntryOracleSyntaxMandatory(this));
		entries.addEntry(new EntryOracleCollapseStatementsValidate(this));
		entries.addEntry(new EntryOracleHistorySizeValidate(this));
		entries.addEntry(new EntryOracleStorageTypeValidate(this));
		// sap inter point
		entries.addEntry(new EntryOracleSapAddon(this));
		entries.addEntry(new EntryOracleSapAddonValidate(this));
		entries.addEntry(new EntryOracleSapSyntax(this));
		entries.addEntry(new EntryOracleSapVerify(this));
		entries.addEntry(new EntryOracleSapApplicationServer(this));
		entries.addEntry(new EntryOracleSapClientId(this));
		entries.addEntry(new EntryOracleSapPassword(this));
		entries.addEntry(new EntryOracleSapSystemName(this));
		entries.addEntry(new EntryOracleSapSystemNameFix(this));
		entries.addEntry(new EntryOracleSapSystemNumber(this));
		entries.addEntry(new EntryOracleSapUser(this));
		// app tier
		entries.addEntry(new EntryTierName(this));
		// The focal checks and the framework requirement are parameterised with TYPE_FOCAL,
		// TYPE_COLLECTOR and TECHNOLOGY_ORACLE, so the shared entry classes validate against this
		// product's types.
		entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductOracle.TYPE_FOCAL));
		entries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductOracle.TYPE_FOCAL, RegisteredProductOracle.TECHNOLOGY_ORACLE));
		entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductOracle.TECHNOLOGY_ORACLE));
		entries.addEntry(new EntryFocalPwLimitation(this, RegisteredProductOracle.TYPE_COLLECTOR, new DbTypeOracle()));

		entries.addEntry(new EntryOracleI3Password(this));
		entries.addEntry(new EntryOracleI3UserManualSchema(this));
		entries.addEntry(new EntryOracleDbaUserText(this));

		// Kept in a local because many later entries declare it as a dependency through
		// addDependency; it is the shared anchor for every value that needs the instance name.
		EntryOracleVerifyInstance verifyInstance = new EntryOracleVerifyInstance(this);
		entries.addEntry(verifyInstance);

		EntryOracleUserFilter userFilter = new EntryOracleUserFilter(this);
		// user name needs instance name
		userFilter.addDependency(verifyInstance);
		entries.addEntry(userFilter);

		EntryOracleTablespacesDetect tablespacesDetect = new EntryOracleTablespacesDetect(this);
		// tablespace name needs instance name
		tablespacesDetect.addDependency(verifyInstance);
		entries.addEntry(tablespacesDetect);

		EntryOracleTablespaceName tablespaceName = new EntryOracleTablespaceName(this);
		// tablespace name needs instance name
		tablespaceName.addDependency(verifyInstance);
		entries.addEntry(tablespaceName);

		EntryOracleTablespaceTempName tablespaceTempName = new EntryOracleTablespaceTempName(this);
		// tablespace temp name needs instance name
		tablespaceTempName.addDependency(verifyInstance);
		entries.addEntry(tablespaceTempName);

		// The user entry and its verification both depend on the verified instance, since the user
		// can only be checked against a known instance.
		EntryOracleI3User i3User = new EntryOracleI3User(this);
		i3User.addDependency(verifyInstance);
		entries.addEntry(i3User);

		EntryOracleI3UserVerify i3UserVerify = new EntryOracleI3UserVerify(this);
		i3UserVerify.addDependency(verifyInstance);
		entries.addEntry(i3UserVerify);

		// Storage type and the three tablespace location entries declare no dependency of their
		// own; they are held in locals only so schemaText can depend on them.
		EntryOracleStorageType storageType = new EntryOracleStorageType(this);
		entries.addEntry(storageType);

		EntryOracleTablespacesFolder tablespacesFolder = new EntryOracleTablespacesFolder(this);
		entries.addEntry(tablespacesFolder);

		EntryOracleTablespaceFile tablespaceFile = new EntryOracleTablespaceFile(this);
		entries.addEntry(tablespaceFile);

		EntryOracleTablespaceTempFile tablespaceTempFile = new EntryOracleTablespaceTempFile(this);
		entries.addEntry(tablespaceTempFile);

		// The schema text depends on six entries: the instance, the tablespaces folder, both
		// tablespace files and both tablespace names. A new input that changes the schema should
		// be added here as well.
		EntryOracleSchemaText schemaText = new EntryOracleSchemaText(this);
		schemaText.addDependency(verifyInstance);
		schemaText.addDependency(tablespacesFolder);
		schemaText.addDependency(tablespaceFile);
		schemaText.addDependency(tablespaceTempFile);
		schemaText.addDependency(tablespaceName);
		schemaText.addDependency(tablespaceTempName);
		entries.addEntry(schemaText);

		// The helper is built with this process, through the
		// InterfaceSetupProcessWithSapInterpoint getters below, and appends its own entries to the
		// same collection after all Oracle entries are in place.
		SetupProcessWithSapInterpoint sapInterpoint = new SetupProcessWithSapInterpoint(this);
		sapInterpoint.addEntries(entries);

		return entries;
	}

	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
		// The parent loads first, so the Oracle steps below can override any value it set under
		// the same keys.
		super.loadSelfParameters(loadPasswords, blockByServerVersion);

		// The DBA clear password is loaded before the EXTRICATE check, so in that mode the
		// placeholder text below replaces whatever was just loaded.
		loadPasswords.loadPassword(getParameters(), PARAMETER_ORACLE_DBA_CLEAR_PASSWORD, null, true);
		// In EXTRICATE mode the DBA user and password are not carried over. Both get a visible
		// placeholder that the user must replace.
		if (loadPasswords.equals(LoadPasswords.EXTRICATE)) {
			String msg = "--- this field should be updated by the user ---";
			getParameters().setParameter(PARAMETER_ORACLE_DBA_USER, msg);
			getParameters().setParameter(PARAMETER_ORACLE_DBA_CLEAR_PASSWORD, msg);
		}

		// Loads the instance's registry values, then the collector's. The collector load takes no
		// password mode, unlike the instance and the TYPE_SAP loads.
		new InstallerInstanceOracle(this).registryLoad(loadPasswords);
		RegisteredProductOracle.TYPE_COLLECTOR.registryLoad(this);

		// Forced to false after the registry load so a reloaded install never asks to create a new
		// user, whatever was stored.
		getParameters().setParameter(PARAMETER_ORACLE_CREATE_NEW_USER, false);

		// detected database name and id come from the instance's cluster
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(getInstanceDbServer(), getInstanceTechnology(), getInstanceName(), true, true);
		// The name and id come from the cluster of the looked-up instance, not from the instance
		// itself. Instances that share a cluster therefore report the same values.
		getParameters().setParameter(SetupProcessTierOracle.PARAMETER_DETECTED_ORACLE_DATABASE_NAME, dbInstance.getCluster().getPhysicalName());
		getParameters().setParameter(SetupProcessTierOracle.PARAMETER_DETECTED_ORACLE_DATABASE_ID, dbInstance.getCluster().getPhysicalId());

		// Addon flags are loaded last because they need the DbInstance found above.
		loadSelfParametersAddons(dbInstance, loadPasswords);
	}

	/**
	 * Sets three addon parameters that getComponents and getComponentStorage later read: the sap
	 * inter point flag, the storage type and the PeopleSoft extension flag.
	 */
	private void loadSelfParametersAddons(DbInstance dbInstance, LoadPasswords loadPasswords) throws PssInternalException {
		// sap inter point is installed if the instance has a dependent sap inter point instance
		if (dbInstance.getDependentMinorInstances().filterByMinorTechnology(RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT).size() > 0) {
			getParameters().setParameter(SetupProcessTierOracle.PARAMETER_ADDON_SAP_INTERPOINT, true);
			RegisteredProductOracle.TYPE_SAP.registryLoad(this, loadPasswords);
		} else {
			getParameters().setParameter(SetupProcessTierOracle.PARAMETER_ADDON_SAP_INTERPOINT, false);
		}

		// Must be cleared before loadStorageParameter, which writes the parameter only when
		// storage is found. Otherwise an earlier value would survive a missing install.
		getParameters().setParameter(PARAMETER_ADDON_STORAGE_TYPE, ""); // by default no storage
		// The boolean result is not needed here, because the parameter set just above already
		// records the outcome.
		loadStorageParameter(RegisteredProductOracle.TYPE_CROSS_POINT);
		boolean psoftInstalled = false;
		// Checks through getDbInstance() rather than the dbInstance argument; both are expected to
		// refer to the same instance.
		if ((new PeopleSoftInstance(getDbInstance())).isInstalled()) {
			psoftInstalled = true;
		}
		getParameters().setParameter(PARAMETER_ADDON_PSOFT_EXTENSION, psoftInstalled);
	}

	/**
	 * 
	 * @param type
	 * @return true if the storage exists
	 * @throws PssInternalException
	 */
	private boolean loadStorageParameter(ComponentInstallationTypeCollector type) throws PssInternalException {
		// Scratch key handed to ParametersLoader so the check can run without touching a real
		// parameter name.
		final String TEMP_INSTALL_PARAMETER_NAME = "temp-install-storage";
		// The loader's boolean decides the result; on true the type's installation code becomes
		// the storage type, for example TYPE_CROSS_POINT's code.
		boolean installed = (new ParametersLoader(this)).loadExistParameter(type, TEMP_INSTALL_PARAMETER_NAME);
		if (installed) {
			getParameters().setParameter(PARAMETER_ADDON_STORAGE_TYPE, type.getInstallationCode());
		}

		// remove temp parameter
		getParameters().removeParameter(TEMP_INSTALL_PARAMETER_NAME);
		return installed;
	}

	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException {
		// Builds the component list in a fixed order: the mandatory collector, the optional
		// TYPE_SAP inter point, then the optional storage collector. Only the storage collector's
		// installed state depends on a parameter read in this class.
		ComponentsInstallations installations = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		ComponentInstallation installation;

		// mandatory
		installation = factory.produceMandatoryCollector(this, RegisteredProductOracle.TYPE_COLLECTOR);
		installations.addComponentInstallation(installation);
		// Captured because the inter point is produced against the collector's server, which is
		// why the mandatory collector has to be produced first.
		DbServer collectorServer = installation.getServer();

		// optional
		installation = factory.produceOptionalInterPoint(this, RegisteredProductOracle.TYPE_SAP, PARAMETER_ADDON_SAP_INTERPOINT, collectorServer);
		installations.addComponentInstallation(installation);

		// The storage component is always added, either marked for install or not, so the list
		// always has three entries.
		installations.addComponentInstallation(getComponentStorage(RegisteredProductOracle.TYPE_CROSS_POINT));

		return installations;
	}

	/**
	 * Returns an optional collector that is marked for install only when the stored storage type
	 * equals the type's code string.
	 */
	private ComponentInstallation getComponentStorage(ComponentInstallationTypeCollector type) throws PssInternalException {

		boolean install = false;
		// The second argument is false here, and the null check below covers a missing value. An
		// empty value, as set by default in loadSelfParametersAddons, is treated like any other
		// non-matching code.
		String storageType = getParameters().getParameterValue(PARAMETER_ADDON_STORAGE_TYPE, false);
		// Worked case: stored type equals TYPE_CROSS_POINT's code, so install is true; stored
		// empty or a different code, so install stays false and the component is still produced.
		if ((storageType != null) && (type.getInstallationCode().getCode().equals(storageType))) {
			install = true;
		}

		ComponentInstallation installation = new FactoryComponentInstallation().produceOptionalCollector(this, type, install);

		return installation;
	}

	/**
	 * Adds the Oracle advanced changes and an optional product warning after the parent's summary
	 * lines.
	 */
	public void updateSummary(Summary summary) throws PssInternalException {
		super.updateSummary(summary);

		summary.addAdvancedChange(PARAMETER_ORACLE_COLLAPSE_STATEMENTS);
		// The history size is stored by name and mapped through FactoryOracleHistorySize. The
		// summary then shows its resource text in the UI language taken from the same parameters,
		// not the raw name.
		String historySizeValue = getParameters().getParameterValue(PARAMETER_ORACLE_HISTORY_SIZE, true);
		OracleHistorySize historySize = (new FactoryOracleHistorySize()).getByName(historySizeValue);
		UiLanguage language = new UiLanguage(getParameters());
		summary.addAdvancedChange(PARAMETER_ORACLE_HISTORY_SIZE, historySize.getResourceText(language));

		// The warning is an optional integer resource id. A message is added only when the
		// detected value is present, and removeNonUserParameters drops it afterward.
		Integer warning = getParameters().getParameterValueAsInteger(PARAMETER_DETECTED_ORACLE_WARNING_RESOURCE, false);
		if (warning != null) {
			summary.addProductMessage(new UiMessage(warning.intValue()));
		}
	}

	/**
	 * Builds the script input from the process's parameters. The process must be a
	 * SetupProcessTierOracle, because it is cast without a check and the cast instance supplies
	 * the DBA user and the allocated instance id.
	 */
	public static ScriptInput getSchemaScriptInput(SetupProcess process, boolean includeInstanceId) throws PssInternalException {
		Parameters parameters = process.getParameters();
		SetupProcessTierOracle oracle = (SetupProcessTierOracle) process;
		// Registry instance path used as the prefix for the connection and installation keys. It
		// is first written on its own as a line without a value, then joined to each sub-key such
		// as home or connection/user.
		String prefix = RegisteredProductOracle.getRegistryInstance(process);
		ScriptInput input = new ScriptInput();
		// Auto input is switched off, so the script gets exactly the lines added here.
		input.setAutoInput(false);
		// Fixed flags: install_i4o is always 1 and install_savant always 0, whatever the
		// parameters hold.
		input.addLine("install_i4o", 1);
		input.addLine("install_savant", 0);
		input.addLine("connect_type", parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_CONNECT_AS, true));

		input.addLineWithoutValue(prefix);
		input.addLine(prefix + "home", parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_HOME, true));
		// The DBA user and password come from OracleDbaUser rather than from the parameters
		// directly. The passwords use addPasswordLine with encrypted values, keeping them apart
		// from plain lines.
		input.addLine(prefix + "connection/dba-user", OracleDbaUser.getDbaUser(oracle));
		input.addPasswordLine(prefix + "connection/dba-password", OracleDbaUser.getDbaEncryptedPassword(oracle));
		input.addLine(prefix + "connection/user", parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_I3_USER, true));

		input.addPasswordLine(prefix + "connection/password", parameters.getPasswordParameterValueAsEncrypted(SetupProcessTierOracle.PARAMETER_ORACLE_I3_ENCRYPTED_PASSWORD, true));

		input.addLine(prefix + "connection/version", parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_VERSION, true));
		input.addLine(prefix + "installation/tbs-tables-name",
				parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_TABLESPACE_NAME, true));
		input.addLine(prefix + "installation/tbs-tables-file",
				parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_TABLESPACE_FILE, true));
		input.addLine(prefix + "installation/tbs-tables-dir",
				parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_TABLESPACES_FOLDER, true));

		input.addLine(prefix + "installation/tbs-temp-name",
				parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_TABLESPACE_TEMP_NAME, true));
		input.addLine(prefix + "installation/tbs-temp-file",
				parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_TABLESPACE_TEMP_FILE, true));
		input.addLine(prefix + "connection/oracle-listener-port",
				parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_PORT, true));

		input.addLine("server-full-name", parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_ORACLE_CONNECTION_POOL_SERVER, true));

		input.addLine("oracle-bits", parameters.getParameterValue(SetupProcessTierOracle.PARAMETER_DETECTED_ORACLE_BITS, true));
		input.addLine("brand", (new UiMessageConstants()).getConstant("BRAND"));
		input.addLine("manual-schema", InstallerOracleCollector.isManualSchema(process));

		// set the registry FH values
		DbProxy dbProxy = process.getProxy();
		// The focal server's host and port are looked up through the process's proxy from the
		// installed TYPE_FOCAL server, not from the tier's parameters.
		DbServer i3fp = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(dbProxy);
		input.addLine("i3fp-host", i3fp.getName());
		input.addLine("i3fp-port", i3fp.getPort());
		// The installation hash is read from a fixed registry path on the same proxy and passed
		// through unchanged.
		String hash = QuickRegistry.getValue("/registry/products/infrastructure/setup/installation-hash/hash-value", dbProxy);
		input.addLine("i3fp-hash", hash);

		// The instance id is added only when the caller asks for it, through the process's
		// getAllocatedInstanceId(true).
		if (includeInstanceId) {
			input.addLine("instance-id", oracle.getAllocatedInstanceId(true));
		}

		input.addLine("manual-schema", InstallerOracleCollector.isManualSchema(process));

		return input;
	}
	
	/**
	 * Prepares a server's registry for the storage collector. It first ensures the product
	 * directory exists, then the server's own directory, then loads the storage defaults file into
	 * the server's storage subdirectory.
	 */
	public void registryDefaultsForStorage(DbServer server) throws PssInternalException {

		String path = RegisteredProductOracle.getRegistryProduct(this);

		RegistryWrapper.createDir(path, server.getProxy());

		// The path variable is reused here; the product path above is only created and not written
		// to afterwards.
		path = "/registry/servers/" + server.getName();

		RegistryWrapper.createDir(path, server.getProxy());

		// The defaults go under /registry/servers/<server name>/storage, so the server directory
		// created just before must already exist.
		RegistryDefaultFile storageDefaults = new RegistryDefaultFile("or-col-storage.xml");
		storageDefaults.setToRegistry(path + "/storage", server.getProxy());

	}

	@Override
	public void removeNonUserParameters() throws PssInternalException {
		// Runs the parent's cleanup first, then removes the flag and the detected values that are
		// rebuilt on each run. PARAMETER_DETECTED_ORACLE_RECOMMEDATIONS is not among the keys
		// removed here.
		super.removeNonUserParameters();

		getParameters().removeParameter(PARAMETER_ORACLE_CREATE_NEW_USER);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_BITS);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_CLUSTER_INSTANCE_SEQUENCE);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_CLUSTER_TYPE);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_DATABASE_ID);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_DATABASE_NAME);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_NLS_CHARSET);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_NLS_LANGUAGE);
		getParameters().removeParameter(PARAMETER_DETECTED_ORACLE_WARNING_RESOURCE);
	}

	// sap interpoint
	@Override
	public String getParameterNameClientId() {
		return PARAMETER_ORACLE_SAP_CLIENT_ID;
	}

	@Override
	public String getParameterNameSystemNumber() {
		return PARAMETER_ORACLE_SAP_SYSTEM_NUMBER;
	}

	@Override
	public String getParameterNameSystemName() {
		return PARAMETER_ORACLE_SAP_SYSTEM;
	}

	@Override
	public String getParameterNameSapUser() {
		return PARAMETER_ORACLE_SAP_USER;
	}

	@Override
	public String getParameterNameSapEncryptedPassword() {
		return PARAMETER_ORACLE_SAP_ENCRYPTED_PASSWORD;
	}

	@Override
	public String getParameterNameApplicationServer() {
		return PARAMETER_ORACLE_SAP_APPLICATION_SERVER;
	}

	@Override
	public String getParameterNameAddonInstalled() throws PssInternalException {
		// change if criteria of addon is changed
		return PARAMETER_ADDON_SAP_INTERPOINT;
	}
}
