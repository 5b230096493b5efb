/*
 * Defines the setup process for one SAP instance tier. It collects connection and system details
 * through collection entries, with detection entries wired as dependencies of later entries. It
 * requires the SAP focal process and loads its own parameters from the stored instance, the
 * collector type and the instance installer. When no collector server is set, the collector server
 * defaults to the focal's database server. The process declares one mandatory collector component.
 * Static helpers decide whether the connection uses a routing string or a default application
 * server. removeNonUserParameters clears every detection-result key.
 */
package com.sydalia.sap.setup.components.processes;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryRemoteServerNameValidate;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapClientId;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapConnectionType;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapConnectionTypeSyntax;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapDefaultApplicationServer;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapDetectApplicationServers;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapDetectClients;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapDetectSystem;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapGetServers;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapInstanceName;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapInstanceNameValidate;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapLogonGroup;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapLogonGroupDefault;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapLogonGroupDetectScript;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapLogonGroupValidate;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapRoutingString;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSetCollectorServerMachineName;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSetParameters;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSyntaxMandatory;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSystem;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSystemFix;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSystemName;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSystemNumber;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapSystemValidate;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapUser;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapUserPassword;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapUserPasswordValidate;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapVerifyApplicationServers;
import com.sydalia.sap.setup.components.entries.apptier.EntrySapVerifySystem;
import com.sydalia.sap.setup.components.installers.InstallerInstanceSap;
import com.sydalia.sap.setup.components.types.ComponentInstallationTypeSapCollector;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class SetupProcessTierSap
	extends SetupProcessTierRemote
{
	/**
	 * These keys hold user-supplied connection settings and are not cleared by
	 * removeNonUserParameters.
	 */
	public static final String PARAMETER_CLIENT_ID								= "client-id";
	public static final String PARAMETER_DEFAULT_APP_SERVER						= "default-app-server";
	public static final String PARAMETER_APPLICATION_ROUTING_STRING			= "app-rout-string";
	public static final String PARAMETER_DB_SYSTEM_NUMBER						= "db-system-number";
	public static final String PARAMETER_SAP_SYSTEM								= "sap-system";
	public static final String PARAMETER_SAP_USER								= "sap-user";
	public static final String PARAMETER_SAP_USER_ENCRYPTED_PASSWORD			= "sap-encrypted-password";
	public static final String PARAMETER_SAP_USER_CLEAR_PASSWORD				= "sap-clear-password";
	public static final String PARAMETER_SAP_CONNECTION_TYPE					= "sap-connection-type";
	public static final String PARAMETER_SAP_LOGON_GROUP						= "sap-logon-group";

	/**
	 * Every key from here through the detected application server host name is removed by
	 * removeNonUserParameters.
	 */
	public static final String PARAMETER_DETECTED_APP_SERVERS					= "app-servers";
	public static final String PARAMETER_DB_SERVER								= "db-server";
	public static final String PARAMETER_DETECTED_SYSTEM_NUMBER				= "detected-system-number";
	public static final String PARAMETER_DETECTED_PASSTHROUGH_SYSTEM_NUMBER	= "detected-passthru-sysno";
	public static final String PARAMETER_DETECTED_PASSTHROUGH_HOST				= "detected-passthru-host";
	public static final String PARAMETER_DETECTED_SID							= "detected-sid";
	public static final String PARAMETER_DETECTED_USE_SAP_ROUTER				= "detected-use-saprouter";
	public static final String PARAMETER_DETECTED_IS_SA						= "detected-is-sa";
	public static final String PARAMETER_DETECTED_DB_TYPE						= "detected-db-type";
	public static final String PARAMETER_DETECTED_DB_SERVER					= "detected-db-server";
	public static final String PARAMETER_DETECTED_SAP_VERSION					= "detected-sap-ver";
	public static final String PARAMETER_DETECTED_RFC_DESTINATION				= "detected-rfc-destination";
	public static final String PARAMETER_DETECTED_APPLICATION_SERVER_HOST_NAME	= "detected-application-server-host-name";

	/**
	 * The clients key is not in the removal list, so it survives removeNonUserParameters.
	 */
	public static final String PARAMETER_CLIENTS								= "clients";

	@Override
	public TechnologyCode getInstanceTechnology()
	{
		return RegisteredProductSap.TECHNOLOGY_SAP;
	}

	/**
	 * The base tier process reads the collector type from here, and getComponents produces a
	 * collector of this same type.
	 */
	@Override
	public ComponentInstallationType getCollectorType()
		throws PssInternalException
	{
		return RegisteredProductSap.TYPE_COLLECTOR;
	}

	@Override
	public CollectionEntries getCollectionEntries()
		throws PssInternalException
	{
		// The SAP entries are appended after the entries inherited from the remote tier process.
		CollectionEntries collectionEntries = super.getCollectionEntries();

		EntrySapVerifySystem entryVerifySystem = new EntrySapVerifySystem(this);
		collectionEntries.addEntry(entryVerifySystem);

		// Application server detection and client detection both depend on system detection, so
		// system detection is created first and each dependency is attached before its entry is
		// added.
		EntrySapDetectSystem entryDetectSystem = new EntrySapDetectSystem(this);
		EntrySapDetectApplicationServers entryDetectApplicationServers = new EntrySapDetectApplicationServers(this);
		entryDetectApplicationServers.addDependency(entryDetectSystem);

		EntrySapDetectClients entryDetectClients = new EntrySapDetectClients(this);
		entryDetectClients.addDependency(entryDetectSystem);

		collectionEntries.addEntry(entryDetectSystem);
		collectionEntries.addEntry(entryDetectApplicationServers);
		collectionEntries.addEntry(entryDetectClients);

		// The entries from here through the logon-group entries rely on the detection entries
		// added earlier in this list.
		EntrySapGetServers entryGetServers = new EntrySapGetServers(this);
		collectionEntries.addEntry(entryGetServers);

		EntrySapSetParameters entrySetParameters = new EntrySapSetParameters(this);
		collectionEntries.addEntry(entrySetParameters);

		EntrySapSyntaxMandatory entryMandatorySyntax = new EntrySapSyntaxMandatory(this);
		collectionEntries.addEntry(entryMandatorySyntax);

		EntrySapVerifyApplicationServers entryVerifyApplicationServers = new EntrySapVerifyApplicationServers(this);
		// This completes the chain from system detection to application server detection to
		// verification.
		entryVerifyApplicationServers.addDependency(entryDetectApplicationServers);
		collectionEntries.addEntry(entryVerifyApplicationServers);

		// The logon group entry depends on the logon-group detection script, and both are added
		// together with the script first.
		EntrySapLogonGroupDetectScript entryLogonGroupDetect = new EntrySapLogonGroupDetectScript(this);
		EntrySapLogonGroup entryLogonGroup = new EntrySapLogonGroup(this);
		entryLogonGroup.addDependency(entryLogonGroupDetect);

		collectionEntries.addEntry(entryLogonGroupDetect);
		collectionEntries.addEntry(entryLogonGroup);

		// Defaulting and validation of the logon group follow the logon group entry in list order.
		EntrySapLogonGroupDefault entryLogonGroupDefault = new EntrySapLogonGroupDefault(this);
		collectionEntries.addEntry(entryLogonGroupDefault);

		EntrySapLogonGroupValidate entryLogonGroupValidate = new EntrySapLogonGroupValidate(this);
		collectionEntries.addEntry(entryLogonGroupValidate);

		// Setting the collector server machine name as an entry lets the user override the default
		// that loadSelfParameters fills in.
		EntrySapSetCollectorServerMachineName entrySetCollector = new EntrySapSetCollectorServerMachineName(this);
		collectionEntries.addEntry(entrySetCollector);

		EntrySapClientId entrySetClients = new EntrySapClientId(this);
		collectionEntries.addEntry(entrySetClients);

		EntrySapConnectionType entrySetConnectionType = new EntrySapConnectionType(this);
		collectionEntries.addEntry(entrySetConnectionType);

		EntrySapConnectionTypeSyntax entrySetConnectionTypeSyntax = new EntrySapConnectionTypeSyntax(this);
		collectionEntries.addEntry(entrySetConnectionTypeSyntax);

		// The default application server and the routing string both have entries, and
		// getRoutingParameterName later picks which of the two is used.
		EntrySapDefaultApplicationServer entrySetDefaultApplicationServer = new EntrySapDefaultApplicationServer(this);
		collectionEntries.addEntry(entrySetDefaultApplicationServer);

		EntrySapRoutingString entrySetRoutingString = new EntrySapRoutingString(this);
		collectionEntries.addEntry(entrySetRoutingString);

		EntrySapSystem entrySetSystem = new EntrySapSystem(this);
		collectionEntries.addEntry(entrySetSystem);

		EntrySapSystemFix entrySetSystemFix = new EntrySapSystemFix(this);
		collectionEntries.addEntry(entrySetSystemFix);

		// Each value with a validation entry has that validator added directly after it: system
		// name, user password and instance name.
		EntrySapSystemName entrySystemName = new EntrySapSystemName(this);
		collectionEntries.addEntry(entrySystemName);

		EntrySapSystemValidate entrySystemValidate = new EntrySapSystemValidate(this);
		collectionEntries.addEntry(entrySystemValidate);

		EntrySapSystemNumber entrySystemNumber = new EntrySapSystemNumber(this);
		collectionEntries.addEntry(entrySystemNumber);

		EntrySapUser entrySetUser = new EntrySapUser(this);
		collectionEntries.addEntry(entrySetUser);

		EntrySapUserPassword entrySetUserPassword = new EntrySapUserPassword(this);
		collectionEntries.addEntry(entrySetUserPassword);

		EntrySapUserPasswordValidate entrySapUserPasswordValidate = new EntrySapUserPasswordValidate(this);
		collectionEntries.addEntry(entrySapUserPasswordValidate);

		EntrySapInstanceName entrySapInstanceName = new EntrySapInstanceName(this);
		collectionEntries.addEntry(entrySapInstanceName);

		EntrySapInstanceNameValidate entrySapInstanceNameValidate = new EntrySapInstanceNameValidate(this);
		collectionEntries.addEntry(entrySapInstanceNameValidate);

		EntryTierName entryTiername = new EntryTierName(this);
		collectionEntries.addEntry(entryTiername);

		// The focal health check targets the SAP focal type, with both trailing arguments null.
		EntryVerifyFocalUp entryVerifyFocalUp =
			new EntryVerifyFocalUp(this, RegisteredProductSap.TYPE_FOCAL, null, null);
		collectionEntries.addEntry(entryVerifyFocalUp);

		// This check is narrowed to the SAP focal type and SAP technology, with the last two
		// arguments null.
		EntryVerifyFocalInstalled entryVerifyFocalInstalled =
			new EntryVerifyFocalInstalled(this, RegisteredProductSap.TYPE_FOCAL, RegisteredProductSap.TECHNOLOGY_SAP, null, null);
		collectionEntries.addEntry(entryVerifyFocalInstalled);

		// The framework requirement is checked for SAP technology.
		EntryAppTierRequiresFramework entryRequiresFramework = new EntryAppTierRequiresFramework(this, RegisteredProductSap.TECHNOLOGY_SAP);
		collectionEntries.addEntry(entryRequiresFramework);

		EntryRemoteServerNameValidate entryRemoteServerNameValidate = new EntryRemoteServerNameValidate(this);
		collectionEntries.addEntry(entryRemoteServerNameValidate);

		return collectionEntries;
	}

	@Override
	protected SetupProcesses getRequiredProcesses()
		throws PssInternalException
	{
		SetupProcesses setupProcesses = new SetupProcesses();
		// A new focal process is built on each call, so the tier setup always brings in the SAP
		// focal process.
		setupProcesses.addSetupProcess(new SetupProcessFocalSap());
		return setupProcesses;
	}

	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion)
		throws PssInternalException
	{
		// Base parameters load first so that getProxy and getInstanceName are available to the
		// loads below.
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		// The stored SAP instance is looked up by proxy, SAP technology and instance name.
		DbInstance.loadByProxyAndName(getProxy(), RegisteredProductSap.TECHNOLOGY_SAP, getInstanceName(), true, true);
		// The collector type and the instance installer then load their own registry values into
		// this process; the installer also receives loadPasswords.
		new ComponentInstallationTypeSapCollector().registryLoad(this);
		new InstallerInstanceSap(this).registryLoad(loadPasswords);

		Parameters parameters = getParameters();

		// Default the collector server to the focal's server when none was set
		String serverCollector = parameters.getParameterValue("collector-server-machine-name", false);
		// Only a null value triggers the default. If the parameter is missing and the focal's
		// database server is named dbhost, collector-server-machine-name becomes dbhost.
		if (serverCollector == null)
		{
			DbServer server = RegisteredProductSap.TYPE_FOCAL.getInstalledDbServer(getProxy());
			parameters.setParameter("collector-server-machine-name", server.getName());
		}
	}

	@Override
	protected boolean isUniqueInstanceName()
	{
		// Returning true marks each SAP tier instance name as required to be unique.
		return true;
	}

	@Override
	protected ComponentsInstallations getComponents()
		throws PssInternalException
	{
		ComponentsInstallations componentsInstallations = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();

		// Unlike the focal process, this process has a single component, produced as a mandatory
		// collector rather than a unique one with a server parameter.
		ComponentInstallation collector = factory.produceMandatoryCollector(this, RegisteredProductSap.TYPE_COLLECTOR);
		componentsInstallations.addComponentInstallation(collector);

		return componentsInstallations;
	}

	/**
	 * The instance server name is read from this fixed key.
	 */
	public String getInstanceServerNameParameterName()
		throws PssInternalException
	{
		return "instance-server-machine-name";
	}

	/**
	 * A non-empty routing string makes app-rout-string the key in use. If the routing string is
	 * empty or absent, the key falls back to default-app-server. For example, any non-blank
	 * app-rout-string value selects the routing-string key even when a default application server
	 * is also set.
	 */
	public static String getRoutingParameterName(SetupProcess setupProcess)
		throws PssInternalException
	{
		String routingString = setupProcess.getParameters().getParameterValue(PARAMETER_APPLICATION_ROUTING_STRING, false);
		if (!new EnhancedString(routingString).isEmptyOrNull()) return PARAMETER_APPLICATION_ROUTING_STRING;
		else return PARAMETER_DEFAULT_APP_SERVER;
	}

	public static boolean isRoutingString(SetupProcess setupProcess)
		throws PssInternalException
	{
		// Exactly one of this method and isRoutingApplicationServer returns true, because
		// getRoutingParameterName returns one of only two constants.
		return getRoutingParameterName(setupProcess).equals(PARAMETER_APPLICATION_ROUTING_STRING);
	}

	public static boolean isRoutingApplicationServer(SetupProcess setupProcess)
		throws PssInternalException
	{
		return getRoutingParameterName(setupProcess).equals(PARAMETER_DEFAULT_APP_SERVER);
	}

	@Override
	public void removeNonUserParameters()
		throws PssInternalException
	{
		// Inherited cleanup runs first, and then every SAP detection key is dropped; user keys and
		// the clients key stay.
		super.removeNonUserParameters();
		getParameters().removeParameter(PARAMETER_DETECTED_APP_SERVERS);
		getParameters().removeParameter(PARAMETER_DB_SERVER);
		getParameters().removeParameter(PARAMETER_DETECTED_SYSTEM_NUMBER);
		getParameters().removeParameter(PARAMETER_DETECTED_PASSTHROUGH_SYSTEM_NUMBER);
		getParameters().removeParameter(PARAMETER_DETECTED_PASSTHROUGH_HOST);
		getParameters().removeParameter(PARAMETER_DETECTED_SID);
		getParameters().removeParameter(PARAMETER_DETECTED_USE_SAP_ROUTER);
		getParameters().removeParameter(PARAMETER_DETECTED_IS_SA);
		getParameters().removeParameter(PARAMETER_DETECTED_DB_TYPE);
		getParameters().removeParameter(PARAMETER_DETECTED_DB_SERVER);
		getParameters().removeParameter(PARAMETER_DETECTED_SAP_VERSION);
		getParameters().removeParameter(PARAMETER_DETECTED_RFC_DESTINATION);
		getParameters().removeParameter(PARAMETER_DETECTED_APPLICATION_SERVER_HOST_NAME);
	}
}
