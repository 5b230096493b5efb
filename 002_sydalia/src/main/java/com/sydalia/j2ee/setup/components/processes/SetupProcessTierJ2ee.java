/*
 * Drives setup of a local J2EE application-tier instance. It declares the parameter keys, the
 * ordered list of collection entries, the mandatory collector component and an extra cluster
 * uninstall installer. Loading parameters runs the base load first, then the cluster parameters,
 * the collector's registry values and the instance identifier. It then decides whether to use a
 * shared configuration from an existing major instance of the same technology. Both loading and
 * removal hand cluster handling to a fresh SetupProcessTierWithCluster built around this process,
 * so this class keeps no cluster state.
 */
package com.sydalia.j2ee.setup.components.processes;

import com.sydalia.infra.cluster.core.install.InterfaceSetupProcessWithCluster;
import com.sydalia.infra.cluster.core.install.SetupProcessTierWithCluster;
import com.sydalia.infra.cluster.core.install.entries.EntryClusterName;
import com.sydalia.infra.cluster.core.install.entries.EntryClusterNameValidate;
import com.sydalia.infra.cluster.core.install.entries.EntryInstanceIdentifier;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeAppTierSupportMatrix;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeDetectedApplicationInstance;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeForceAdvanceForSharedConfiguration;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeGetServers;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeIdentifierValidate;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeInstanceName;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeInstanceNameValidate;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeIsCluster;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeIsClusterValidate;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeJavaHome;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeSharedConfigurationInstance;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeSharedConfigurationInstanceValidate;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeType;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeTypeAndVersionValidate;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeUseSharedConfiguration;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeUseSharedConfigurationValidate;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeVersion;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeWeblogicServer;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeWeblogicStartedByNodeManager;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeWeblogicStartedByNodeManagerValidate;
import com.sydalia.j2ee.setup.components.entries.je.EntryJ2eeWebsphereServer;
import com.sydalia.j2ee.setup.components.installers.InstallerUninstallClusterActionItemJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

public class SetupProcessTierJ2ee extends SetupProcessTierLocal implements InterfaceSetupProcessWithCluster
{
	/**
	 * Keys under which this process keeps its J2EE values in getParameters(); loadSelfParameters
	 * always writes the java home and use-shared-configuration keys, and writes the
	 * shared-configuration instance id only when a same-technology major instance exists.
	 */
	public static final String PARAMETER_J2EE_TYPE									= "j2ee-type";
	public static final String PARAMETER_J2EE_VERSION								= "j2ee-version";
	public static final String PARAMETER_J2EE_DETECT_APPLICATION_INSTANCE			= "j2ee-application-instance";
	public static final String PARAMETER_J2EE_JAVA_HOME								= "j2ee-java-home";
	public static final String PARAMETER_J2EE_WEBLOGIC_STARTED_BY_NODE_MANAGER		= "j2ee-weblogic-started-by-node-manager";
	public static final String PARAMETER_J2EE_WEBLOGIC_SERVER						= "j2ee-weblogic-server";
	public static final String PARAMETER_J2EE_WEBSPHERE_SERVER						= "j2ee-websphere-server";
	public static final String PARAMETER_J2EE_USE_SHARED_CONFIGURATION				= "j2ee-use-shared-configuration";
	public static final String PARAMETER_J2EE_SHARED_CONFIGURATION_INSTANCE_ID		= "j2ee-shared-configuration-instance-id";
	
	public static final String INSTANCES_TECHNOLOGY_REGISTRY						= "j2ee";
	
	@Override
	public TechnologyCode getInstanceTechnology()
	{
		return RegisteredProductJ2ee.TECHNOLOGY_J2EE;
	}
	
	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		return null;
	}
	
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		//adding entries
		CollectionEntries collectionEntries		= super.getCollectionEntries();
		// The base entries come first and the J2EE entries are appended after them in this fixed
		// sequence, each given this process; every ...Validate entry except the node-manager one
		// is added after the entry of the same name without the suffix.
		collectionEntries.addEntry(new EntryInstanceIdentifier(this));
		collectionEntries.addEntry(new EntryJ2eeIdentifierValidate(this));
		collectionEntries.addEntry(new EntryClusterName(this));
		collectionEntries.addEntry(new EntryClusterNameValidate(this));			
		collectionEntries.addEntry(new EntryJ2eeIsCluster(this));			
		collectionEntries.addEntry(new EntryJ2eeUseSharedConfiguration(this));
		collectionEntries.addEntry(new EntryJ2eeUseSharedConfigurationValidate(this));
		collectionEntries.addEntry(new EntryJ2eeSharedConfigurationInstance(this));
		collectionEntries.addEntry(new EntryJ2eeSharedConfigurationInstanceValidate(this));
		collectionEntries.addEntry(new EntryJ2eeForceAdvanceForSharedConfiguration(this));
		collectionEntries.addEntry(new EntryJ2eeIsClusterValidate(this));
		collectionEntries.addEntry(new EntryJ2eeInstanceName(this));
		collectionEntries.addEntry(new EntryJ2eeInstanceNameValidate(this));
		collectionEntries.addEntry(new EntryJ2eeAppTierSupportMatrix(this));
		collectionEntries.addEntry(new EntryJ2eeGetServers(this));
		collectionEntries.addEntry(new EntryJ2eeType(this));
		collectionEntries.addEntry(new EntryJ2eeJavaHome(this));
		collectionEntries.addEntry(new EntryJ2eeWeblogicServer(this));
		collectionEntries.addEntry(new EntryJ2eeWebsphereServer(this));
		collectionEntries.addEntry(new EntryJ2eeVersion(this));
		collectionEntries.addEntry(new EntryJ2eeTypeAndVersionValidate(this));
		collectionEntries.addEntry(new EntryTierName(this));
		collectionEntries.addEntry(new EntryJ2eeWeblogicStartedByNodeManagerValidate(this));
		// Takes the same J2EE technology code that getInstanceTechnology returns.
		collectionEntries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductJ2ee.TECHNOLOGY_J2EE));
		
		// the following 2 entries verify that the focal is up and installed
		collectionEntries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductTpm.TYPE_FOCAL));
		// Unlike EntryVerifyFocalUp, the installed check also receives the J2EE technology code.
		collectionEntries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductTpm.TYPE_FOCAL, RegisteredProductJ2ee.TECHNOLOGY_J2EE));
		
		//adding depended entries
		EntryJ2eeDetectedApplicationInstance entryJ2eeDetectedApplicationInstance = new EntryJ2eeDetectedApplicationInstance(this);
		// Kept in a local variable because the node-manager entry below must reference this same
		// object as its dependency; it is added to the collection before its dependent.
		collectionEntries.addEntry(entryJ2eeDetectedApplicationInstance);
		
		// Its link to the detected-application-instance entry is declared through addDependency,
		// not by its position in the list.
		EntryJ2eeWeblogicStartedByNodeManager entryJ2eeWeblogicStartedByNodeManager = new EntryJ2eeWeblogicStartedByNodeManager(this);
		entryJ2eeWeblogicStartedByNodeManager.addDependency(entryJ2eeDetectedApplicationInstance);
		collectionEntries.addEntry(entryJ2eeWeblogicStartedByNodeManager);

		return collectionEntries;
	}
	

	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
	{
		// The base load runs first, so the values set below overwrite anything it loaded under the
		// same keys.
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		
		// Java home is blanked on every load before the cluster and registry loads run, so any
		// value those later steps write takes precedence over the empty string.
		this.getParameters().setParameter(PARAMETER_J2EE_JAVA_HOME, "");
		
		// load cluster parameters
		SetupProcessTierWithCluster setupProcessWithCluster = new SetupProcessTierWithCluster(this);
		// A new helper wraps this process on each call; removeNonUserParameters builds its own in
		// the same way.
		setupProcessWithCluster.loadSelfParameters();
		
		// load collector parameters from the registry
		RegisteredProductJ2ee.TYPE_COLLECTOR.registryLoad(this);
		
		// Works directly on this process's Parameters rather than on the process itself.
		EntryJ2eeInstanceName.loadIdentifier(this.getParameters());
		
		// Major instances this DbInstance depends on, kept only when their technology code equals
		// this instance's own, for example J2EE majors for a J2EE instance.
		DbInstances majorInstances = this.getDbInstance().getDependentMajorInstances().getMajorInstances().filterByTechnology(this.getDbInstance().getTechnologyCode());

		// Defaults to false before the check, so the flag holds a value even when no major
		// instance matches.
		this.getParameters().setParameter(PARAMETER_J2EE_USE_SHARED_CONFIGURATION, false);
		
		if (majorInstances.size() > 0)
		{
			// The size() > 0 check keeps getFirst off an empty list; when several majors match,
			// only the first one is used.
			DbInstance majorInstance = majorInstances.getFirst();
			
			this.getParameters().setParameter(PARAMETER_J2EE_USE_SHARED_CONFIGURATION, true);
			// Stores the major's translated id, not its name; when no major matches, this key is
			// not written here.
			this.getParameters().setParameter(PARAMETER_J2EE_SHARED_CONFIGURATION_INSTANCE_ID, majorInstance.getTranslatedId());
		}
	}

	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		// Only the mandatory local collector of TYPE_COLLECTOR is installed, and the factory
		// builds it from this process.
		ComponentsInstallations components	= new ComponentsInstallations();
		
		FactoryComponentInstallation factoryComponentInstallation	= new FactoryComponentInstallation();
		
		// Add the local collector
		ComponentInstallation collectorComponentInstallation = factoryComponentInstallation.produceMandatoryCollector(this, RegisteredProductJ2ee.TYPE_COLLECTOR);
		components.addComponentInstallation(collectorComponentInstallation);
		
		return components;
	}
	
	public String getInstanceRegistryPath() throws PssInternalException
	{
		// Uses this process's collector server name and instance name; for example, server "srv1"
		// and instance "app1" give "/registry/instances/j2ee/srv1/app1/".
		return getInstanceRegistryPath(this.getCollectorServerName(), this.getInstanceName());
	}
	
	public static String getInstanceRegistryPath(DbInstance dbInstance) throws PssInternalException
	{
		// For an existing DbInstance, the name of its server is used as the collector server name.
		return getInstanceRegistryPath(dbInstance.getServer().getName(), dbInstance.getName());
	}
	
	public static String getInstanceRegistryPath(String collectorServerName, String instanceName) throws PssInternalException
	{
		// Both parts are appended as given, each followed by a slash; a null argument appears as
		// the text "null", because StringBuffer.append(String) writes that for null.
		return new StringBuffer().append("/registry/instances/j2ee/")
			.append(collectorServerName).append("/")
			.append(instanceName).append("/")
			.toString();
	}
	
	@Override
	protected Installers getSelfInstallers() throws PssInternalException
	{
		// The base installers are kept, and the cluster uninstall action item is appended after
		// them.
		Installers installers	= super.getSelfInstallers();
		
		// Add the cluster uninstall action item
		installers.addInstaller(new InstallerUninstallClusterActionItemJ2ee(this));
		
		return installers;
	}
	
	@Override
	public void removeNonUserParameters() throws PssInternalException
	{
		// The base parameters are removed first, then the cluster helper removes the
		// cluster-related ones.
		super.removeNonUserParameters();
		
		// remove cluster parameters
		SetupProcessTierWithCluster setupProcessWithCluster = new SetupProcessTierWithCluster(this);
		setupProcessWithCluster.removeNonUserParameters();
	}
}
