package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.cluster.core.install.InterfaceSetupProcessWithCluster;
import com.sydalia.infra.cluster.core.install.SetupProcessTierWithCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.entries.tier.EntryTierAgentType;
import com.sydalia.infra.setup.components.entries.tier.EntryTierApplication;
import com.sydalia.infra.setup.components.entries.tier.EntryTierApplicationNameValidate;
import com.sydalia.infra.setup.components.entries.tier.EntryTierDbmsType;
import com.sydalia.infra.setup.components.entries.tier.EntryTierInstanceAlreadyInstalled;
import com.sydalia.infra.setup.components.entries.tier.EntryTierInstanceInRemovalProcess;
import com.sydalia.infra.setup.components.entries.tier.EntryTierNameValidate;
import com.sydalia.infra.setup.components.entries.tier.EntryTierPermissionsCheck;
import com.sydalia.infra.setup.components.entries.tier.EntryTierProxyValidate;
import com.sydalia.infra.setup.components.entries.tier.EntryTierRecoveredInstanceEnabled;
import com.sydalia.infra.setup.components.entries.tier.EntryTierRecoveredInstanceId;
import com.sydalia.infra.setup.components.entries.tier.EntryTierRecoveredInstanceIdEnableValidate;
import com.sydalia.infra.setup.components.entries.tier.EntryTierRecoveredInstanceIdValidate;
import com.sydalia.infra.setup.components.entries.tier.EntryTierSyntaxMandatoryInstanceServer;
import com.sydalia.infra.setup.components.entries.tier.EntryTierUninstallHistoricalDataSupported;
import com.sydalia.infra.setup.components.entries.tier.EntryTierUninstallInstanceDependencies;
import com.sydalia.infra.setup.components.entries.tier.EntryTierUninstallSetMonitoredParameters;
import com.sydalia.infra.setup.components.entries.tier.EntryTierUninstallShowHistoricalData;
import com.sydalia.infra.setup.components.installers.instance.InstallerFocalOptionalUninstallActionItem;
import com.sydalia.infra.setup.components.installers.instance.InstallerInstanceIdAllocation;
import com.sydalia.infra.setup.components.installers.instance.InstallerRemovalStateActionItemAdd;
import com.sydalia.infra.setup.components.installers.instance.InstallerRemovalStateActionItemRemove;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.recommend.EntryApptierRecommendParameters;
import com.sydalia.infra.setup.core.recommend.InstallerDeleteRecommendation;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.thin.core.server.ThinInstance;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashSet;

/**
 * Generic Setup process for application tiers.
 * <p>
 * Each process is associated with a {@link TechnologyCode} of an application and
 * handles a single {@link DbInstance} of this technology.
 */
public abstract class SetupProcessTier extends SetupProcess implements SetupProcessRenameMoveInterface {
	
	/** The process name prefix. */
	public static final String SETUP_PROCESS_NAME_PREFIX = "apptier-";
	
	/**
	 *  The instance name.
	 */
	public static final String PARAMETER_INSTANCE_NAME = "instance-name";
	
	/**
	 *  The application tier name.
	 */
	public static final String PARAMETER_APPTIER_NAME = "apptier-name";
	
	/**
	 *  The environment name.
	 */
	public static final String PARAMETER_ENVIRONMENT_NAME = "environment-name";
	
	/**
	 *  Flag that states whether a recovered instance ID is used.
	 */
	public static final String PARAMETER_RECOVERED_INSTANCE_ID_ENABLED = "recovered-instance-id-enabled";
	
	/**
	 *  The recovered instance ID.
	 */
	public static final String PARAMETER_RECOVERED_INSTANCE_ID = "recovered-instance-id";
	
	/**
	 *  The allocated instance ID.
	 */
	public static final String PARAMETER_ALLOCATED_INSTANCE_ID = "allocated-instance-id";
	
	/**
	 *  The add-on network ports.
	 */
	public static final String PARAMETER_ADDON_NETWORK_PORTS = "network-ports";
	
	/**
	 *  The instance ID.
	 */
	public static final String PARAMETER_INSTANCE_ID = "instance-id";
	
	
	/**
	 *  Temporary flag to indicate whether to ignore uninstallation
	 */
	public static final String PARAMETER_UNINSTALL_IGNORE = "uninstall-ignore";
	
	
	/**
	 *  Parameter that contains the detected kernel device name of the local machine's network
	 */
	public static final String PARAMETER_DETECTED_NETWORK_KERNEL_DEVICE = "detected-network-kernel-device";
	
	/**
	 * Parameter that states whether the given technology is using a distributed network environment.
	 */
	public static final String PARAMETER_DETECTED_DISTRIBUTED_NETWORK = "detected-distributed-network";
	
	/**
	 * Parameter that indicates that the detection was done using physical server object (not a node). 
	 */
	public static final String PARAMETER_DETECTED_PHYSICAL_SERVER = "detected-physical-server";
	
	
	/**
	 *  Parameter that contains the detected IPs of the local machine
	 */
	public static final String PARAMETER_DETECTED_NETWORK_IPS = "detected-network-ips";
	
	
	/** Parameter indicates that we should run the scripts during uninstalling. */
	public static final String PARAMETER_UNINSTALL_RUN_SCRIPTS = "uninstall-run-scripts";
	
	/** parameter that indicates whether to show historical database content during uninstall */
	public static final String PARAMETER_SHOW_HISTORICAL_DATA = "show-historical-data";
	
	/** parameter that indicates that historical data is supported during uninstall */
	public static final String PARAMETER_HISTORICAL_DATA_SUPPORTED = "historical-data-supported";
	
	/** parameter that indicates whether to allow handling unmonitored instances */
	public static final String PARAMETER_ALLOW_UNMONITORED_HANDLING = "allow-umonitored-handling";
	
	/**
	 * Filter parameter that indicates the type of the applications to handle.
	 */
	public static final String PARAMETER_APPLICATION_TYPE_FILTER = "application-type-filter";
	
	/** 
	 * The criteria for filtering recommendations.
	 */
	public static final String PARAMETER_RECOMMEND_ID = "recommend-id";
	

	/** The Name of the port complex sub parameter used for defining ports. */
	public static final String COMPLEX_SUB_PARAMETER_ADDON_NETWORK_PORTS = "port";

	
	/**
	 * Returns the instance technology code.
	 *
	 * @return the instance technology.
	 */
	public abstract TechnologyCode getInstanceTechnology();


	/**
	 * Returns the name of the server parameter that contains the server name for the tier.
	 *
	 * @return the parameter name
	 * @throws PssInternalException -- infrastructure error
	 */
	public abstract String getInstanceServerNameParameterName() throws PssInternalException;
	
	
	/**
	 * The process name is the prefix plus the technology, so a technology "t" yields "apptier-t";
	 * produce uses the same form.
	 */
	@Override
	public String getName() {
		TechnologyCode technology;
		
		technology = getInstanceTechnology();
		
		return SETUP_PROCESS_NAME_PREFIX + technology;
	}
	

	/**
	 * Returns whether the name of the instances in this installation is unique, so the
	 * instance can be found by its name on the proxy.
	 * <p>
	 * By default return false (no unique  names).
	 * 
	 * @return <code>true</code> if the instance names are unique for the technology.
	 */
	protected boolean isUniqueInstanceName() {
		return false;
	}
	
	
	@Override
	public final String getNiceName() throws PssInternalException {
		TechnologyCode technology;
		StringBuffer result;
		
		technology = getInstanceTechnology();
 		result = new StringBuffer();
		if(getMode() != null) {
			result.append(getMode() + " ");
		}
		result.append(technology.getResourceText() + " " + getEntityName());
		String serverName = getParameters().getParameterValue(getInstanceServerNameParameterName(), false);
		if(serverName != null) {
			result.append(" on server " + serverName);			
		}
		if(getParameters().getParameterValue("detected-proxy-id", false) != null) {
			result.append(" on node " + getProxy().getAlias());
		}
		return result.toString();
	}


	/**
	 * Returns the entity name (instance or cluster) for the UI.
	 *
	 * @return the entity
	 * @throws PssInternalException -- infrastructure error
	 */
	private String getEntityName() throws PssInternalException {
		String entity;
		
		// The cluster name is shown only for the first instance of a cluster; other cluster
		// members are shown as plain instances.
		if(isEntityCluster()) {
			String clusterName;
			
			// The cluster name parameter is required once the entity is a cluster.
			clusterName = getParameters().getParameterValue("cluster-name", true);
			
			entity = "cluster " + clusterName;
		}
		else {
			entity = "instance";

			String instanceName = getParameters().getParameterValue(PARAMETER_INSTANCE_NAME, false);
			if(instanceName != null) {
				entity = entity + " " + instanceName;
			}
		}
		
		return entity;
	}


	/**
	 * Returns whether the current entity for the current technology is a cluster or not.
	 *
	 * @return <code>true</code> for cluster, <code>false</code> for a regular standalone instance
	 * @throws PssInternalException -- infrastructure error
	 */
	private boolean isEntityCluster() throws PssInternalException {
		// Only processes that implement the cluster interface can handle clusters; all others are
		// always standalone.
		if(this instanceof InterfaceSetupProcessWithCluster == false) {
			// Not a process for handling clusters/instances
			return false;
		}
		
		// A missing "is-cluster" parameter counts as false.
		if(getParameters().getParameterValueAsBooleanWithDefault("is-cluster", false) == false) {
			// Standalone instance, not a cluster server
			return false;
		}
		
		if(SetupProcessTierWithCluster.isFirstClusterInstance(getParameters(), getInstanceTechnology()) == false) {
			// Not the first cluster instance
			return false;
		}
		
		return true;
	}


	@Override
	protected SetupProcessPriority getPriority() {
		return SetupProcessPriority.APPTIER;
	}
	
	
	/**
	 * Returns the instance name of the tier.
	 *
	 * @return the instance name
	 * @throws PssInternalException -- infrastructure error
	 */
	public String getInstanceName() throws PssInternalException {
		String instanceName;
		
		instanceName = getParameters().getParameterValue(PARAMETER_INSTANCE_NAME, true);
		
		return instanceName;
	}
	
	
	/**
	 * Returns the allocated instance ID of the tier.
	 *
	 * @param translated -- translate the instance ID according to the existing instance
	 *                      (not applied in install mode)
	 * @return the allocated instance ID
	 * @throws PssInternalException -- infrastructure error
	 */
	public int getAllocatedInstanceId(boolean translated) throws PssInternalException {
		int instanceId;
		
		// Determine instance id
		
		instanceId = getParameters().getParameterValueAsInteger(PARAMETER_ALLOCATED_INSTANCE_ID, true);
		// In install mode the allocated ID is returned as given; in edit and uninstall the stored
		// instance must exist and its translated ID is returned instead.
		if(translated == true) {
			if(getMode() instanceof SetupModeInstall) {
				// no translation for install - simply use the given one
			}
			else {
				// edit/uninstall must use the existing one
				
				DbInstance dbInstance = DbInstance.loadById(instanceId, true);
				
				// Use the translated instance id of the loaded instance
				
				instanceId = dbInstance.getTranslatedId();
			}
		}
		
		return instanceId;
	}
	
	
	/**
	 * Returns the instance server database entity.
	 *  
	 * @return the server (must exist)
	 * @throws PssInternalException -- infrastructure error
	 */
	public DbServer getInstanceDbServer() throws PssInternalException {
		DbServer dbServer;
		
		// The last arguments require that the server exists; a missing server is not returned as
		// null.
		dbServer = DbServer.loadByProxyAndName(getProxy(), getInstanceServerName(), true, true);
		
		return dbServer;
	}
	
	
	/**
	 * Returns the instance database entity.
	 *  
	 * @return the instance (must exist)
	 * @throws PssInternalException -- infrastructure error
	 */
	public DbInstance getDbInstance() throws PssInternalException {
		DbServer dbServer;
		DbInstance dbInstance;
		
		dbServer = getInstanceDbServer();
		
		// Load the instance by technology and server members
		
		dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, getInstanceTechnology(), getInstanceName(), true, true);
		
		return dbInstance;
	}
	
	
	/**
	 * Returns the instance server name. 
	 * 
	 * @return the server name of the instance
	 * @throws PssInternalException -- infrastructure error
	 */
	public String getInstanceServerName() throws PssInternalException {
		String serverName;
		
		// Load instance server name (using the parameter name by the specific technology) 
		serverName = getParameters().getParameterValue(getInstanceServerNameParameterName(), true);
		
		return serverName;
	}
	

	/**
	 * Retrieves the instance if the instance id exists in the parameters.
	 * <p>
	 * If the parameter is missing, null is returned.
	 *
	 * @return the instance or null
	 * @throws PssInternalException -- infrastructure error
	 */
	private DbInstance getInstanceByIdAndVerifyExists() throws PssInternalException {
		// Returns null when no instance ID parameter exists, which lets loadSelfParameters fall
		// back to the name lookup.
		boolean isAllowUnmonitored;
		boolean isValidateMonitored;
		
		// Load the database instance according to the instance id parameter
		
		Integer instanceId = getParameters().getParameterValueAsInteger(PARAMETER_INSTANCE_ID, false);
		if(instanceId == null) {
			// No instance id - ignore
			return null;
		}
		
		isValidateMonitored = false;
		// Only edit mode checks that the instance is monitored, and only if handling unmonitored
		// instances was not allowed; install and uninstall never check it.
		if(getMode() instanceof SetupModeEdit) {
			// In edit mode the instance must be monitored unless handling unmonitored instances is allowed
			isAllowUnmonitored = getParameters().getParameterValueAsBooleanWithDefault(
					SetupProcessTier.PARAMETER_ALLOW_UNMONITORED_HANDLING,
					false
				);
			if(isAllowUnmonitored == false) {
				isValidateMonitored = true;
			}
		}
		
		return EntityInstance.verifyInstanceExists(instanceId, false, isValidateMonitored);
	}
	
	
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		// Find the instance according to its id or according to its name
		DbInstance dbInstance = null;
		dbInstance = getInstanceByIdAndVerifyExists();
		// With unique names a found name overrides the instance found by ID, because the lookup by
		// name then replaces the earlier result.
		if(isUniqueInstanceName()) {
			// Find instance object without using the server or instance id
			
			String instanceName = getParameters().getParameterValue(PARAMETER_INSTANCE_NAME, false);
			if(instanceName != null) {
				dbInstance = DbInstance.loadByProxyAndName(
						getProxy(),
						getInstanceTechnology(),
						instanceName,
						true,
						false
					);
			}
		}
		
		// The name, server and proxy are copied from the stored instance so later steps use the
		// stored values instead of the user's.
		if(dbInstance != null) {
			// Set the instance name, server and proxy from the found instance
			
			getParameters().setParameter(SetupProcessTier.PARAMETER_INSTANCE_NAME, dbInstance.getName());
			getParameters().setParameter(getInstanceServerNameParameterName(), dbInstance.getServer().getName());
			getParameters().setParameter("detected-proxy-id", dbInstance.getProxy().getId());
		}
	}
	
	
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		CollectionEntries entries = super.getCollectionEntries();
		
		// add the needed entries
		entries.addEntry(new EntryTierUninstallSetMonitoredParameters(this));
		entries.addEntry(new EntryTierRecoveredInstanceIdValidate(this));
		entries.addEntry(new EntryTierRecoveredInstanceId(this));
		entries.addEntry(new EntryTierRecoveredInstanceIdEnableValidate(this));
		entries.addEntry(new EntryTierRecoveredInstanceEnabled(this));
		entries.addEntry(new EntryTierSyntaxMandatoryInstanceServer(this));
		
		// Entries are collected in this order, so an entry may depend on the parameters set by
		// those added before it.
		entries.addEntry(new EntryTierApplicationNameValidate(this));
		
		entries.addEntry(new EntryTierNameValidate(this));
		entries.addEntry(new EntryTierProxyValidate(this));
		entries.addEntry(new EntryTierInstanceAlreadyInstalled(this));
		entries.addEntry(new EntryTierApplication(this));
		entries.addEntry(new EntryTierDbmsType(this));
		entries.addEntry(new EntryTierAgentType(this));
		
		entries.addEntry(new EntryTierUninstallInstanceDependencies(this));
		entries.addEntry(new EntryTierUninstallHistoricalDataSupported(this));
		entries.addEntry(new EntryTierUninstallShowHistoricalData(this));		
		
		entries.addEntry(new EntryTierPermissionsCheck(this));
		
		entries.addEntry(new EntryTierInstanceInRemovalProcess(this));
		
		entries.addEntry(new EntryApptierRecommendParameters(this));
		
		// return the entries
		
		return entries;
	}
	
	
	@Override
	protected Installers getSelfInstallers() throws PssInternalException {
		Installers installers = super.getSelfInstallers();
		
		// The instance ID is allocated first so the installers after it can use it.
		installers.addInstaller(new InstallerInstanceIdAllocation(this));
		
		installers.addInstaller(new InstallerRemovalStateActionItemAdd(this));
		installers.addInstaller(new InstallerRemovalStateActionItemRemove(this));		
	
		installers.addInstaller(new InstallerFocalOptionalUninstallActionItem(this));
		
		installers.addInstaller(new InstallerDeleteRecommendation(this));		
		
		return installers;
	}
	
	
	@Override
	public boolean isSameEntity(SetupProcess other) throws PssInternalException {
		// Same entity also requires the same instance ID; both processes must have this parameter
		// or an error is thrown.
		if(super.isSameEntity(other) == false) {
			return false;
		}
		
		// Check instance
		
		if(getParameters().getParameterValue(PARAMETER_INSTANCE_ID, true) .equals( 
				other.getParameters().getParameterValue(PARAMETER_INSTANCE_ID, true) ) == false) {
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Returns the tier process for the given instance and mode.
	 *
	 * @param dbInstance -- the given instance to handle
	 * @param userId -- the login user id. If <code>null</code>, no login user is set
	 * @param mode -- the mode to use
	 * @return the process to use (or null if the instance is not handled by a tier process)
	 * @throws PssInternalException -- infrastructure error
	 */
	public static SetupProcessTier produce(DbInstance dbInstance, Integer userId, SetupMode mode) throws PssInternalException {
		Parameters parameters;
		TechnologyCode technology;
		SetupProcess process;
		
		parameters = new Parameters();
		
		technology = dbInstance.getTechnologyCode();
		
		// Automatically added instances are never installed by setup, so null is returned in every
		// mode.
		if(technology.isAutoAdded()) {
			// Automatically added instance is never installed
			
			return null;
		}
		
		// Uninstall skips the install-support and remote checks so instances can still be removed
		// even if setup cannot install them.
		if( mode.equals(FactorySetupMode.UNINSTALL) ) {

			// Do nothing
		}
		else { 
			// Not uninstall mode

			if(technology.isSetupInstall() == false) {
				return null;
			}

			if(ThinInstance.isRemote(dbInstance)) {
				// No remote installer -> no setup support
				
				return null;
			}
		}
		
		parameters.setParameter("setup-process", SetupProcessTier.SETUP_PROCESS_NAME_PREFIX + technology);
		parameters.setParameter(SetupProcessTier.PARAMETER_INSTANCE_ID, dbInstance.getId());
		parameters.setParameter("setup-mode", mode);
		
		// Without a user ID no login user is set, and passwords are handled without one.
		if(userId != null) {
			// Set user id for handling passwords in the tier process
			
			parameters.setParameter("login-user-id", userId.intValue());
		}
		
		process = new FactorySetupProcess().produce(parameters, null);
		
		return (SetupProcessTier)process;
	}
	
	
	@Override
	public void removeNonUserParameters() throws PssInternalException {
		super.removeNonUserParameters();
		
		// Names are gathered first and removed in a second loop, since removing inside the loop
		// would change the map while it is being walked.
		HashSet<String> removedNames = new HashSet<>();
		for(Parameter parameter : getParameters().getParameters().values()) {
			String name = parameter.getName();
			
			// A prefix match also removes numbered or suffixed forms of the detected network
			// parameters.
			if( name.startsWith(SetupProcessTier.PARAMETER_DETECTED_NETWORK_IPS) || 
					name.startsWith(SetupProcessTier.PARAMETER_DETECTED_NETWORK_KERNEL_DEVICE)) {
				// Detected network parameters are not user parameters
				removedNames.add(name);
			}
		}
		for(String name : removedNames) {
			getParameters().removeParameter(name);
		}
	}
	
}
