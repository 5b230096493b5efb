/*
 * Sets up a DB2 application tier on top of the local tier process. Its string constants are the
 * parameter keys that the entry, installer and SAP classes use through getParameters().
 * getComponents declares a mandatory collector, an optional storage mapping with a paired
 * symmetric collector, and an optional SAP inter-point on the collector's server.
 * getRequiredProcesses makes the DB2 focal process a prerequisite. loadSelfParameters fills
 * detected values and registry data. getCollectionEntries builds the entries, and the SAP getters
 * hand the shared SAP logic the DB2 key names.
 */
package com.sydalia.db2.setup.components.processes;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2Database;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2DatabaseSyntax;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2Db2Instance;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2Db2InstanceSyntax;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2GetServers;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2InstallSapInterPoint;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2InstallStorage;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2InstallStorageSyntax;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2InstanceName;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2InstanceNameValidate;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2Partition;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2PartitionSyntax;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2Password;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2Port;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2PortSyntax;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapApplicationServer;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapClientId;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapPassword;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapSyntax;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapSystem;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapSystemFix;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapSystemNumber;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapUser;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SapValidate;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SupportMatrix;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SymmetricApiPath;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2SymmetricVerify;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2Tablespace;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2TablespaceContainer;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2TablespaceContainerValidation;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2TablespaceValidation;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2User;
import com.sydalia.db2.setup.components.entries.apptier.EntryDb2UserValidation;
import com.sydalia.db2.setup.components.entries.apptier.EntryVerifyDb2Instance;
import com.sydalia.db2.setup.components.installers.InstallerInstanceDb2;
import com.sydalia.infra.applications.core.saperp.InterfaceSetupProcessWithSapInterpoint;
import com.sydalia.infra.applications.core.saperp.SetupProcessWithSapInterpoint;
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
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Implementing the SAP inter-point interface lets SetupProcessWithSapInterpoint, built in
 * getCollectionEntries with this object, find out which DB2 keys hold the SAP settings.
 */
public class SetupProcessTierDb2 extends SetupProcessTierLocal implements InterfaceSetupProcessWithSapInterpoint {

	/**
	 * Keys that begin with PARAMETER_DETECTED hold values found on the system rather than typed by
	 * the user; several of them are dropped again in removeNonUserParameters.
	 */
	public static final String PARAMETER_DB2_INSTANCE = "db2-instance";
	public static final String PARAMETER_DB2_DATABASE = "db2-database";
	public static final String PARAMETER_DB2_PARATITION = "db2-partition";
	public static final String PARAMETER_DB2_USER = "db2-user";
	public static final String PARAMETER_DB2_CLEAR_PASSWORD = "db2-clear-password";
	public static final String PARAMETER_DB2_ENCRYPTED_PASSWORD = "db2-encrypted-password";
	public static final String PARAMETER_DB2_PORT = "db2-port";
	public static final String PARAMETER_DETECTED_DB2_DEFAULT_TABLESPACE = "db2-default-tablespace";
	public static final String PARAMETER_DETECTED_DB2_CLUSTER_TYPE = "db2-cluster-type";
	public static final String PARAMETER_DETECTED_DB2_CLUSTER_PHYS_ID = "db2-cluster-phys-id";
	public static final String PARAMETER_DETECTED_DB2_TABLESPACE_EXSITS = "db2-tablespace-exists";
	public static final String PARAMETER_DETECTED_DB2_VERSION = "db2-version";
	public static final String PARAMETER_DETECTED_DB2_HOME = "db2-home";

	/**
	 * The tablespace value is also read back by updateSummary, which names it in the install
	 * summary.
	 */
	public static final String PARAMETER_DB2_TABLESPACE = "db2-tablespace";
	public static final String PARAMETER_DB2_TABLESPACE_CONTAINER = "db2-tablespace-container";

	/**
	 * The same key serves three purposes: it is the optional flag for the inter-point component,
	 * it is read as a boolean in loadSelfParameters, and it is returned by
	 * getParameterNameAddonInstalled.
	 */
	public static final String PARAMETER_DB2_ADDON_SAP_INTER_POINT = "install-sap-inter-point";
	public static final String PARAMETER_DB2_SAP_SYSTEM = "db2-sap-system-name";
	public static final String PARAMETER_DB2_SAP_APPLICATION_SERVER = "db2-sap-default-application-server";
	public static final String PARAMETER_DB2_SAP_SYSTEM_NUMBER = "db2-sap-system-number";
	public static final String PARAMETER_DB2_SAP_CLIENT_ID = "db2-sap-client-id";
	public static final String PARAMETER_DB2_SAP_USER = "db2-sap-user";
	public static final String PARAMETER_DB2_SAP_ENCRYPTED_PASSWORD = "db2-sap-encrypted-password";
	public static final String PARAMETER_ADDON_SYMMETRIC_API_PATH = "symmetric-api-path";
	/**
	 * Flag for the storage add-on. It decides whether the symmetric mapping component is produced
	 * and whether the symmetric collector's registry data is loaded.
	 */
	public static final String PARAMETER_DB2_ADDON_INSTALL_STORAGE = "install-storage";
	public static final String PARAMETER_DETECTED_DB2_BITS = "db2-bits";

	/**
	 * Filled in loadSelfParameters from the cluster's physical name and removed again with the
	 * other detected keys.
	 */
	public static final String PARAMETER_DETECTED_DB2_CLUSTER_NAME = "db2-cluster-name";

	@Override
	public TechnologyCode getInstanceTechnology() {
		return RegisteredProductDb2.TECHNOLOGY_DB2;
	}

	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException {
		// The order of additions is mandatory collector, storage mapping, paired symmetric
		// collector, then SAP inter-point.
		ComponentsInstallations componentsInstallations = new ComponentsInstallations();
		FactoryComponentInstallation componentsFactory = new FactoryComponentInstallation();
		ComponentInstallation componentInstallation = componentsFactory.produceMandatoryCollector(this,
				RegisteredProductDb2.TYPE_COLLECTOR);
		componentsInstallations.addComponentInstallation(componentInstallation);
		
		// The optional mapping is tied to the install-storage parameter, and the null check below
		// shows the factory can return null for it.
		ComponentInstallation componentSymmetricMapping = componentsFactory.produceOptionalCollector(this,
				RegisteredProductDb2.TYPE_SYMMETRIC_MAPPING, PARAMETER_DB2_ADDON_INSTALL_STORAGE);
		componentsInstallations.addComponentInstallation(componentSymmetricMapping);
		
		// A symmetric collector is added only with the mapping. It is created on the mapping's
		// server and copies its mode, so the two always share server and mode. For example, if the
		// mapping is in install mode on a given server, the collector gets that same mode and
		// server.
		if (componentSymmetricMapping!=null){
			ComponentInstallation componentInstallationSymertic = new ComponentInstallation(
					RegisteredProductDb2.TYPE_SYMMETRIC_COLLECTOR, componentSymmetricMapping.getServer());
			componentInstallationSymertic.setMode(componentSymmetricMapping.getMode());
			componentsInstallations.addComponentInstallation(componentInstallationSymertic);
		}

		// The inter-point goes on the mandatory collector's server, which is read through
		// componentInstallation here. A null collector would therefore throw at this call.
		ComponentInstallation componentSapInterPoint = componentsFactory.produceOptionalInterPoint(this,
				RegisteredProductDb2.TYPE_SAP_INTER_POINT, PARAMETER_DB2_ADDON_SAP_INTER_POINT,
				componentInstallation.getServer());
		componentsInstallations.addComponentInstallation(componentSapInterPoint);
		return componentsInstallations;
	}

	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException {
		// The DB2 focal process is the single prerequisite, so the focal setup comes before this
		// tier.
		SetupProcesses setupProcesses = new SetupProcesses();
		setupProcesses.addSetupProcess(new SetupProcessFocalDb2());
		return setupProcesses;
	}

	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion)
			throws PssInternalException {
		// When no instance-id value is found, the instance name is set from the parameters. This
		// happens before the inherited load runs.
		Integer instanceId = getParameters().getParameterValueAsInteger("instance-id", false);
		if (instanceId == null) {
			EntryVerifyDb2Instance.setInstanceName(getParameters());
		}
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		// The cluster name and physical id are taken from the DB instance's cluster after the
		// inherited load has run, and are stored under the detected keys.
		getParameters().setParameter(PARAMETER_DETECTED_DB2_CLUSTER_NAME, getDbInstance().getCluster().getPhysicalName());
		getParameters().setParameter(PARAMETER_DETECTED_DB2_CLUSTER_PHYS_ID, getDbInstance().getCluster().getPhysicalId());
		
		(new InstallerInstanceDb2(this)).registryLoad(loadPasswords);
		boolean installStorage = getParameters().getParameterValueAsBoolean(PARAMETER_DB2_ADDON_INSTALL_STORAGE, true);
		// When the storage flag is true, the symmetric collector's registry data is loaded. That
		// call takes no password argument.
		if (installStorage) {
			RegisteredProductDb2.TYPE_SYMMETRIC_COLLECTOR.registryLoad(this);
		}
		
		boolean installSapInterPoint = getParameters().getParameterValueAsBoolean(PARAMETER_DB2_ADDON_SAP_INTER_POINT, true);
		// The SAP inter-point registry load is gated by its add-on flag and, unlike the storage
		// load, receives loadPasswords.
		if (installSapInterPoint) {
			RegisteredProductDb2.TYPE_SAP_INTER_POINT.registryLoad(this, loadPasswords);
		}
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		// The DB2 entries are appended after the inherited ones. Related entries sit next to each
		// other: each value entry is followed by its syntax or validation entry.
		CollectionEntries collectionEntries = super.getCollectionEntries();
		collectionEntries.addEntry(new EntryDb2SupportMatrix(this));
		collectionEntries.addEntry(new EntryDb2GetServers(this));
		collectionEntries.addEntry(new EntryDb2InstanceName(this));
		collectionEntries.addEntry(new EntryDb2InstanceNameValidate(this));
		collectionEntries.addEntry(new EntryVerifyDb2Instance(this));
		collectionEntries.addEntry(new EntryTierName(this));

		collectionEntries.addEntry(new EntryDb2Db2Instance(this));
		collectionEntries.addEntry(new EntryDb2Db2InstanceSyntax(this));

		collectionEntries.addEntry(new EntryDb2Database(this));
		collectionEntries.addEntry(new EntryDb2DatabaseSyntax(this));
		
		collectionEntries.addEntry(new EntryDb2User(this));
		
		collectionEntries.addEntry(new EntryDb2Partition(this));
		collectionEntries.addEntry(new EntryDb2PartitionSyntax(this));
		collectionEntries.addEntry(new EntryDb2Tablespace(this));
		collectionEntries.addEntry(new EntryDb2TablespaceContainer(this));
		collectionEntries.addEntry(new EntryDb2TablespaceValidation(this));
		collectionEntries.addEntry(new EntryDb2TablespaceContainerValidation(this));
		collectionEntries.addEntry(new EntryDb2Password(this));
		collectionEntries.addEntry(new EntryDb2Port(this));
		
		collectionEntries.addEntry(new EntryDb2InstallSapInterPoint(this));
		collectionEntries.addEntry(new EntryDb2SapSystem(this));
		
		collectionEntries.addEntry(new EntryDb2SapSystemFix(this));
		collectionEntries.addEntry(new EntryDb2SapApplicationServer(this));
		collectionEntries.addEntry(new EntryDb2SapSystemNumber(this));
		collectionEntries.addEntry(new EntryDb2SapUser(this));
		collectionEntries.addEntry(new EntryDb2SapPassword(this));
		collectionEntries.addEntry(new EntryDb2SapClientId(this));
		collectionEntries.addEntry(new EntryDb2SapSyntax(this));
		collectionEntries.addEntry(new EntryDb2SapValidate(this));
		// The storage entry is kept in a local variable so that the API path entry below can name
		// it as a dependency.
		EntryDb2InstallStorage entryDb2InstallStorage = new EntryDb2InstallStorage(this);
		collectionEntries.addEntry(entryDb2InstallStorage);
		EntryDb2SymmetricApiPath entryDb2SymmetricApiPath = new EntryDb2SymmetricApiPath(this);
		// This is the only explicit dependency set in this method: the symmetric API path entry
		// depends on the install-storage entry.
		entryDb2SymmetricApiPath.addDependency(entryDb2InstallStorage);
		collectionEntries.addEntry(entryDb2SymmetricApiPath);
		collectionEntries.addEntry(new EntryDb2SymmetricVerify(this));		
		collectionEntries.addEntry(new EntryDb2InstallStorageSyntax(this));
		collectionEntries.addEntry(new EntryDb2PortSyntax(this));
		collectionEntries.addEntry(new EntryDb2UserValidation(this));
		
		// These focal checks use the DB2 focal type and the DB2 technology, which ties the tier to
		// the focal process required in getRequiredProcesses.
		collectionEntries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductDb2.TYPE_FOCAL));
		collectionEntries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductDb2.TYPE_FOCAL,
				RegisteredProductDb2.TECHNOLOGY_DB2));
		collectionEntries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductDb2.TECHNOLOGY_DB2));
		// Here the limitation entry is keyed to TYPE_COLLECTOR, whereas the focal process uses
		// TYPE_FOCAL.
		collectionEntries.addEntry(new EntryFocalPwLimitation(this, RegisteredProductDb2.TYPE_COLLECTOR, new DbTypeOracle()));
		
		// The shared SAP helper receives this process, which supplies the DB2 key names through
		// the interface getters, and it appends its own entries last.
		SetupProcessWithSapInterpoint sapInterPoint = new SetupProcessWithSapInterpoint(this);
		sapInterPoint.addEntries(collectionEntries);
		return collectionEntries;
	}

	@Override
	public void updateSummary(Summary summary) throws PssInternalException {
		super.updateSummary(summary);
		// Outside INSTALL mode the summary keeps only what the base class added.
		if (!getMode().equals(FactorySetupMode.INSTALL))
			return;
		String tablespace = getParameters().getParameterValue(PARAMETER_DB2_TABLESPACE, true);
		// Message 11295 is filled with the tablespace name under the "name" parameter and added as
		// a product message.
		UiMessage uiMessage = new UiMessage(11295, "tablespace used");
		uiMessage.setParameter("name", tablespace);
		summary.addProductMessage(uiMessage);
	}
	
	@Override
	public void removeNonUserParameters() throws PssInternalException {
		// After the base cleanup, seven detected keys are removed so that only user-supplied
		// values remain.
		super.removeNonUserParameters();
		getParameters().removeParameter(PARAMETER_DETECTED_DB2_CLUSTER_TYPE);
		getParameters().removeParameter(PARAMETER_DETECTED_DB2_CLUSTER_PHYS_ID);
		getParameters().removeParameter(PARAMETER_DETECTED_DB2_TABLESPACE_EXSITS);
		getParameters().removeParameter(PARAMETER_DETECTED_DB2_VERSION);
		getParameters().removeParameter(PARAMETER_DETECTED_DB2_HOME);
		getParameters().removeParameter(PARAMETER_DETECTED_DB2_BITS);
		getParameters().removeParameter(PARAMETER_DETECTED_DB2_CLUSTER_NAME);
	}

	/**
	 * Each of these getters maps an interface method to one DB2 constant, so the shared SAP code
	 * reads and writes db2-sap-* keys. For example, the client id is stored under
	 * "db2-sap-client-id".
	 */
	@Override
	public String getParameterNameClientId() throws PssInternalException {
		return PARAMETER_DB2_SAP_CLIENT_ID;
	}

	@Override
	public String getParameterNameApplicationServer() throws PssInternalException {
		return PARAMETER_DB2_SAP_APPLICATION_SERVER;
	}

	@Override
	public String getParameterNameSystemNumber() throws PssInternalException {
		return PARAMETER_DB2_SAP_SYSTEM_NUMBER;
	}

	@Override
	public String getParameterNameSystemName() throws PssInternalException {
		return PARAMETER_DB2_SAP_SYSTEM;
	}

	@Override
	public String getParameterNameSapUser() throws PssInternalException {
		return PARAMETER_DB2_SAP_USER;
	}

	@Override
	public String getParameterNameSapEncryptedPassword() throws PssInternalException {
		return PARAMETER_DB2_SAP_ENCRYPTED_PASSWORD;
	}

	/**
	 * The addon-installed name is the same install-sap-inter-point flag that gates the inter-point
	 * component and its registry load.
	 */
	@Override
	public String getParameterNameAddonInstalled() throws PssInternalException {
		return PARAMETER_DB2_ADDON_SAP_INTER_POINT;
	}

}
