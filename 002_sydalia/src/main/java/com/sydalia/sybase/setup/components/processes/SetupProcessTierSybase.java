/*
 * Setup process for a remote tier that hosts a Sybase server collector. It names its Sybase
 * parameter keys and requires the Sybase focal process. It installs one mandatory collector of the
 * Sybase collector type. Its entry collection places the OS authentication entries before the
 * Sybase, tier and focal entries. Parameters load in a fixed order: instance name, parent
 * parameters, instance-name suffix, then registry values. The collector's service name is derived
 * from the instance name.
 */
package com.sydalia.sybase.setup.components.processes;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.services.core.setup.InterfaceSetupProcessWithOsAuthetication;
import com.sydalia.infra.services.core.setup.SetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryRemoteServerNameValidate;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalPwLimitation;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseCollectorServer;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseInstanceNameSuffix;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseInstanceNameValidate;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseInstanceServerName;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseOsConnectionVerify;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseServerPort;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseUser;
import com.sydalia.sybase.setup.components.entries.apptier.sybase.EntrySybaseVerifyInstance;

public class SetupProcessTierSybase extends SetupProcessTierRemote implements InterfaceSetupProcessWithOsAuthetication {

	/**
	 * Keys for the Sybase server values gathered by the entries below.
	 */
	public static final String PARAMETER_SYBASE_INSTANCE_NAME_SUFFIX = "sybase-instance-name";
	public static final String PARAMETER_SYBASE_PORT = "sybase-port";
	public static final String PARAMETER_SYBASE_USER = "sybase-i3-user";
	public static final String PARAMETER_SYBASE_CLEAR_PASSWORD = "sybase-i3-clear-password";
	public static final String PARAMETER_SYBASE_ENCRYPTED_PASSWORD = "sybase-i3-encrypted-password";
	
	/**
	 * The version is dropped again in removeNonUserParameters.
	 */
	public static final String PARAMETER_SYBASE_VERSION = "sybase-version";
	
	@Override
	public TechnologyCode getInstanceTechnology() {
		return RegisteredProductSybase.TECHNOLOGY_SYBASE;
	}

	/**
	 * TYPE_COLLECTOR is also used in getComponents, registryLoad and the limitation entry, keeping
	 * them on one component type.
	 */
	@Override
	public ComponentInstallationType getCollectorType()
			throws PssInternalException {
		return RegisteredProductSybase.TYPE_COLLECTOR;
	}

	 
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		CollectionEntries collectionEntries = super.getCollectionEntries();
		
		// OS authentication entries come first
		SetupProcessWithOsAuthetication setupProcessWithOsAuthetication = new SetupProcessWithOsAuthetication(this);
		setupProcessWithOsAuthetication.addCollectionEntries(collectionEntries);
		
		// The connection check with OS credentials follows the OS authentication entries it
		// depends on.
		collectionEntries.addEntry(new EntrySybaseOsConnectionVerify(this));
		collectionEntries.addEntry(new EntrySybaseCollectorServer(this));
		collectionEntries.addEntry(new EntrySybaseVerifyInstance(this));
		
		
		// Instance suffix, server name, name validation, port and user are gathered after the
		// instance is verified.
		collectionEntries.addEntry(new EntrySybaseInstanceNameSuffix(this));
		collectionEntries.addEntry(new EntrySybaseInstanceServerName(this));
		collectionEntries.addEntry(new EntrySybaseInstanceNameValidate(this));
		collectionEntries.addEntry(new EntrySybaseServerPort(this));
		collectionEntries.addEntry(new EntrySybaseUser(this));
		
		// Tier name and focal checks come after the Sybase values.
		collectionEntries.addEntry(new EntryTierName(this));
		collectionEntries.addEntry(new EntryVerifyFocalUp(this,RegisteredProductSybase.TYPE_FOCAL));
		collectionEntries.addEntry(new EntryAppTierRequiresFramework(this,RegisteredProductSybase.TECHNOLOGY_SYBASE));
		collectionEntries.addEntry(new EntryVerifyFocalInstalled(this,RegisteredProductSybase.TYPE_FOCAL,RegisteredProductSybase.TECHNOLOGY_SYBASE));
		// Limitation entry for the Sybase collector type against a SQL Server database type.
		EntryFocalPwLimitation entryServerLimitation = new EntryFocalPwLimitation(this,RegisteredProductSybase.TYPE_COLLECTOR,new DbTypeSqlServer());
		collectionEntries.addEntry(entryServerLimitation);
		
		// Remote server name validation is the last entry.
		collectionEntries.addEntry(new EntryRemoteServerNameValidate(this));
		return collectionEntries;
	}
	
	@Override
	protected SetupProcesses getRequiredProcesses()
			throws PssInternalException {
		// The Sybase focal process is the only prerequisite.
		SetupProcesses setupProcesses = new SetupProcesses();
		setupProcesses.addSetupProcess(new SetupProcessFocalSybase());
		return setupProcesses;
	}
	
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords,boolean blockByServerVersion)
			throws PssInternalException {
		// The false flag lets a missing instance-id come back as null, which selects the branch
		// below.
		Integer instanceId = getParameters().getParameterValueAsInteger("instance-id", false);
		if (instanceId == null) {
			// Runs only without an instance-id, setting the instance name from the Sybase suffix
			// key before the parent load.
			setInstanceName(getParameters(),null,PARAMETER_SYBASE_INSTANCE_NAME_SUFFIX);
		}
		/* load self parameters first */
		super.loadSelfParameters(loadPasswords,blockByServerVersion);
		/* instance-name-suffix is loaded only after the self parameters */
		loadInstanceNameSuffix(getParameters(), PARAMETER_SYBASE_INSTANCE_NAME_SUFFIX);
		
		// Registry values for the collector type load last, after the suffix is known.
		RegisteredProductSybase.TYPE_COLLECTOR.registryLoad(this,loadPasswords);
	}

	@Override
	protected ComponentsInstallations getComponents()
			throws PssInternalException {
		ComponentsInstallations installations = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		// A single mandatory collector built from this process and TYPE_COLLECTOR.
		ComponentInstallation sybaseCollector = factory.produceMandatoryCollector(this,RegisteredProductSybase.TYPE_COLLECTOR);
		installations.addComponentInstallation(sybaseCollector);
		return installations;
	}
	
	/**
	 * Adds the Sybase version and the derived "instance-name" to the parent's removals.
	 */
	public void removeNonUserParameters() throws PssInternalException {
		super.removeNonUserParameters();
		getParameters().removeParameter(PARAMETER_SYBASE_VERSION);
		getParameters().removeParameter("instance-name");
	}

	@Override
	public boolean isOsAuthenticationRequired(boolean isFieldEnableCheck)
			throws PssInternalException {
		// True only when the DBMS parameters read through the proxy report Windows authentication.
		DbProxy proxy = getProxy();
		DbmsParameters params = new DbmsParameters(proxy);
		if (params.isUsingWindowsAuthentication()) {
			return true;
		}
		
		return false;
	}
	

	@Override
	public String getCollectorServiceName()
			throws PssInternalException {
		String instanceName = getInstanceName();
		// A backslash becomes "$" and the result is upper-cased, e.g. "host\syb1" becomes
		// "HOST$SYB1".
		instanceName = new EnhancedString(instanceName).replaceAll("\\", "$");
		instanceName =EnhancedString.upper(instanceName);
		
		// Result is "PssSybase" + name + "80", e.g. "PssSybaseHOST$SYB180".
		String collectorServerName = new StringBuffer().append("PssSybase").append(instanceName).append("80").toString();
		return collectorServerName;
	}

	@Override
	public boolean isAdditionalScopeRequiredForOsEntries()
			throws PssInternalException {
		// No extra scope is requested for the OS entries of this tier.
		return false;
	}
	
	
}
