/*
 * Drives setup of a remote SQL Server collector tier. It declares the focal process it depends on
 * and the ordered collection entries to ask and check. It lists the components to install: the
 * collector, an optional storage component and an optional interpoint component. Values live in
 * the inherited parameter store, so loadSelfParameters fills instance-server-machine-name,
 * install-storage-type and the add-on flags that getComponents and the authentication checks read.
 * Registry paths and the collector service name are derived from the collector server and the
 * instance name.
 */
package com.sydalia.sqlserver.setup.components.processes;

import com.sydalia.infra.applications.core.saperp.InterfaceSetupProcessWithSapInterpoint;
import com.sydalia.infra.applications.core.saperp.SetupProcessWithSapInterpoint;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.services.core.setup.InterfaceSetupProcessWithOsAuthetication;
import com.sydalia.infra.services.core.setup.SetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.process.EntryProxyId;
import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalPwLimitation;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.instance.PeopleSoftInstance;
import com.sydalia.infra.setup.core.parameter.ParametersLoader;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.util.communication.IpUtil;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapAddon;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapAddonValidate;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapApplicationServer;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapClientId;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapPassword;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapSyntax;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapSystem;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapSystemFix;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapSystemNumber;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerSapUser;
import com.sydalia.sqlserver.setup.components.entries.sap.EntrySqlServerVerifySap;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerAuthentication;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerDetectInstances;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerEncryptedPassword;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerGetServers;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerI3User;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerInstanceNameCorrection;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerInstanceNameValidate;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerListenerCredentials;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerPsoft;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerRemoteWithoutAuthentication;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerStorageType;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerStorageTypeConvert;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerStorageTypeValidate;
import com.sydalia.sqlserver.setup.components.entries.sqlserver.EntrySqlServerVerifyInstance;
import com.sydalia.sqlserver.setup.components.types.authentication.SqlServerAuthenticationNt;

public class SetupProcessTierSqlServer extends SetupProcessTierRemote  implements InterfaceSetupProcessWithOsAuthetication,InterfaceSetupProcessWithSapInterpoint
{
	/**
	 * Registry setting read through SetupRegistrySettings in isOsAuthenticationRequired; when
	 * true, a non-local instance skips OS credentials.
	 */
	public static final String REGISTRY_NO_REMOTE_AUTHENTICATION = "remote-without-authentication";
	/**
	 * Same setting expressed as a full registry path under the SQ product entry.
	 */
	public static final String REGISTRY_NO_REMOTE_AUTHENTICATION_FULL_PATH = "/registry/products/infrastructure/setup/products/SQ/remote-without-authentication";
	/**
	 * Parameter consulted by isEditBypassAfterRegistryChange outside install mode to let the OS
	 * credentials be skipped.
	 */
	public static final String PARAMETER_SQLSERVER_REMOTE_WITHOUT_AUTHENTICATION = "sqlserver-remote-without-authentication";

	
	/**
	 * Holds the chosen authentication kind; isConnectUsingOsAuthentication compares it against
	 * SqlServerAuthenticationNt.
	 */
	public static final String PARAMETER_SQLSERVER_AUTHENTICATION = "sqlserver-authentication";
	public static final String PARAMETER_SQLSERVER_I3_USER = "sqlserver-i3-user";
	public static final String PARAMETER_SQLSERVER_I3_ENCRYPTED_PASSWORD = "sqlserver-i3-encrypted-password";
	public static final String PARAMETER_SQLSERVER_I3_CLEAR_PASSWORD = "sqlserver-i3-clear-password";

	/**
	 * Holds the installation code of the selected storage type, or an empty string when none was
	 * loaded; getComponentStorage compares it with a type's code.
	 */
	public static final String PARAMETER_ADDON_STORAGE_TYPE = "install-storage-type";
	public static final String PARAMETER_ADDON_WINDOWS_STORAGE = "install-windows-storage";
	/**
	 * Set to true or false in loadAddons, depending on whether PeopleSoftInstance reports it
	 * installed for the instance.
	 */
	public static final String PARAMETER_ADDON_PSOFT_EXTENSION = "install-psoft-extension";
	/**
	 * A detected value; removeNonUserParameters removes it along with the inherited non-user
	 * parameters.
	 */
	public static final String PARAMETER_DETECTED_SQLSERVER_VERSION = "sqlserver-version";
	/**
	 * Boolean add-on flag set in loadAddons, passed by name to produceOptionalInterPoint in
	 * getComponents and returned by getParameterNameAddonInstalled.
	 */
	public static final String PARAMETER_ADDON_SAP_INTERPOINT = "install-sap-inter-point";
	/**
	 * Names of the interpoint connection parameters, returned by the getParameterName methods
	 * below that implement InterfaceSetupProcessWithSapInterpoint.
	 */
	public static final String PARAMETER_SAP_SYSTEM = "sqlserver-sap-system-name";
	public static final String PARAMETER_SAP_APPLICATION_SERVER = "sqlserver-sap-default-application-server";
	public static final String PARAMETER_SAP_SYSTEM_NUMBER = "sqlserver-sap-system-number";
	public static final String PARAMETER_SAP_CLIENT_ID = "sqlserver-sap-client-id";

	public static final String PARAMETER_SAP_USER = "sqlserver-sap-user";
	public static final String PARAMETER_SAP_CLEAR_PASSWORD = "sqlserver-sap-clear-password";
	public static final String PARAMETER_SAP_ENCRYPTED_PASSWORD = "sqlserver-sap-encrypted-password";
	
	protected boolean isUniqueInstanceName()
	{
		return true;
	}

	public TechnologyCode getInstanceTechnology()
	{
		return RegisteredProductSqlServer.TECHNOLOGY_SQL;
	}

	public ComponentInstallationType getCollectorType() throws PssInternalException
	{
		return RegisteredProductSqlServer.TYPE_COLLECTOR;
	}

	/**
	 * The tier depends on exactly one process: the focal setup process for this product.
	 */
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		SetupProcesses setupProcesses = new SetupProcesses();
		
		SetupProcessFocalSqlServer setupProcessFocalSqlServer = new SetupProcessFocalSqlServer();
		setupProcesses.addSetupProcess(setupProcessFocalSqlServer);
		
		return setupProcesses;
	}

	/**
	 * Builds script input with auto input turned off and a single line, added through
	 * addLineWithoutValue, from the instance name.
	 */
	public ScriptInput getSqlServerScriptInput() throws PssInternalException
	{
		ScriptInput scriptInput = new ScriptInput();
		scriptInput.setAutoInput(false);

		scriptInput.addLineWithoutValue(getInstanceName());

		return scriptInput;
	}

	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		// Entries are appended in this order: the inherited ones, the OS authentication entries,
		// the SQL Server entries, the interpoint entries, and finally those from
		// SetupProcessWithSapInterpoint.
		CollectionEntries collectionEntries = super.getCollectionEntries();
			
		SetupProcessWithOsAuthetication  osAuthentication = new SetupProcessWithOsAuthetication(this);
		osAuthentication.addCollectionEntries(collectionEntries);
		
		collectionEntries.addEntry(new EntrySqlServerRemoteWithoutAuthentication(this));
		
		collectionEntries.addEntry(new EntrySqlServerStorageTypeConvert(this));
		collectionEntries.addEntry(new EntrySqlServerDetectInstances(this));
		collectionEntries.addEntry(new EntrySqlServerGetServers(this));
		collectionEntries.addEntry(new EntrySqlServerAuthentication(this));
		collectionEntries.addEntry(new EntrySqlServerInstanceNameCorrection(this));
		EntrySqlServerVerifyInstance entrySqlServerVerifyInstance = new EntrySqlServerVerifyInstance(this);
		collectionEntries.addEntry(entrySqlServerVerifyInstance);
		collectionEntries.addEntry(new EntrySqlServerInstanceNameValidate(this));
		collectionEntries.addEntry(new EntrySqlServerEncryptedPassword(this));
		collectionEntries.addEntry(new EntrySqlServerI3User(this));
		collectionEntries.addEntry(new EntrySqlServerListenerCredentials(this));
		EntrySqlServerStorageType entrySqlServerStorageType = new EntrySqlServerStorageType(this);
		collectionEntries.addEntry(entrySqlServerStorageType);
		collectionEntries.addEntry(new EntrySqlServerStorageTypeValidate(this));
		collectionEntries.addEntry(new EntrySqlServerPsoft(this));
		collectionEntries.addEntry(new EntryTierName(this));
		// The focal checks take the focal type, so they refer to the component that
		// SetupProcessFocalSqlServer declares.
		collectionEntries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductSqlServer.TYPE_FOCAL));
		collectionEntries.addEntry(new EntryVerifyFocalInstalled(this, RegisteredProductSqlServer.TYPE_FOCAL, RegisteredProductSqlServer.TECHNOLOGY_SQL));
		collectionEntries.addEntry(new EntryAppTierRequiresFramework(this,RegisteredProductSqlServer.TECHNOLOGY_SQL));
		// The same limitation entry as the focal process adds, here built with the collector type.
		collectionEntries.addEntry(new EntryFocalPwLimitation(this,RegisteredProductSqlServer.TYPE_COLLECTOR, new DbTypeSqlServer()));

		collectionEntries.addEntry(new EntrySqlServerSapAddon(this));
		collectionEntries.addEntry(new EntrySqlServerSapAddonValidate(this));
		collectionEntries.addEntry(new EntrySqlServerSapApplicationServer(this));
		collectionEntries.addEntry(new EntrySqlServerSapClientId(this));
		collectionEntries.addEntry(new EntrySqlServerSapPassword(this));
		collectionEntries.addEntry(new EntrySqlServerSapSyntax(this));
		collectionEntries.addEntry(new EntrySqlServerSapSystem(this));
		collectionEntries.addEntry(new EntrySqlServerSapSystemFix(this));
	    collectionEntries.addEntry(new EntrySqlServerSapSystemNumber(this));
		collectionEntries.addEntry(new EntrySqlServerSapUser(this));
		collectionEntries.addEntry(new EntrySqlServerVerifySap(this));
		// Adds the shared interpoint entries after this product's own interpoint entries.
		SetupProcessWithSapInterpoint sapInterpoint = new SetupProcessWithSapInterpoint(this);
		sapInterpoint.addEntries(collectionEntries);

		return collectionEntries;
	}

	/**
	 * Resolves instance-server-machine-name first, then runs the inherited load, then loads the
	 * collector type's registry values, and finally derives the storage and add-on parameters.
	 */
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean isRegisteryOverride) throws PssInternalException
	{
		// Does nothing when instance-name is absent.
		loadInstanceServerIfPossible();
		
		super.loadSelfParameters(loadPasswords, isRegisteryOverride);
		
		RegisteredProductSqlServer.TYPE_COLLECTOR.registryLoad(this, loadPasswords);
		
		loadSelfParametersStorage();
		loadAddons(loadPasswords);
	}

	/**
	 * Sets both add-on flags on each call, so each holds an explicit true or false after loading.
	 * The TYPE_SAP registry values are loaded only when the instance has a dependent minor
	 * instance of the interpoint technology.
	 */
	private void loadAddons(LoadPasswords loadPasswords) throws PssInternalException
	{
		boolean psoftAddonIsInstalled = false;
		PeopleSoftInstance peopleSoftInstance = new PeopleSoftInstance(getDbInstance());
		if (peopleSoftInstance.isInstalled())
		{
			psoftAddonIsInstalled = true;
		}
		getParameters().setParameter(PARAMETER_ADDON_PSOFT_EXTENSION, psoftAddonIsInstalled);

		//SAP
		DbInstance dbInstance = getDbInstance();
		// Example: one dependent minor instance of TECHNOLOGY_SAP_INTERPOINT gives size 1, so the
		// flag becomes true and the TYPE_SAP values are loaded; a null instance or size 0 sets the
		// flag to false.
		if (dbInstance != null && dbInstance.getDependentMinorInstances().filterByMinorTechnology(RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT).size() > 0)
		{
			getParameters().setParameter(PARAMETER_ADDON_SAP_INTERPOINT, true);
			RegisteredProductSqlServer.TYPE_SAP.registryLoad(this, loadPasswords);
		} else
		{
			getParameters().setParameter(PARAMETER_ADDON_SAP_INTERPOINT, false);
		}
	}

	/**
	 * Upper-cases the stored instance name, finds the collector server through the detected proxy,
	 * and loads the instance through that server's proxy. It then stores the name of the machine
	 * hosting the instance as instance-server-machine-name.
	 */
	private void loadInstanceServerIfPossible() throws PssInternalException
	{
		String instanceName = getParameters().getParameterValue("instance-name", false);
		if (instanceName == null)
		{
			return;
		}

		String collectorServerName = getParameters().getParameterValue("collector-server-machine-name", true);
		// The name is normalized to upper case and written back, so later reads and the lookup
		// below use that form; for example, host\inst becomes HOST\INST.
		instanceName = EnhancedString.upper(instanceName);
		getParameters().setParameter("instance-name", instanceName);

		DbProxy proxy = EntryProxyId.detectProxy(getParameters(), true);

		DbServer collectorDbServer = DbServer.loadByProxyAndName(proxy, collectorServerName, true, true);
		// The instance is looked up through the collector server's proxy rather than the proxy
		// detected above.
		DbInstance dbInstance = DbInstance.loadByProxyAndName(collectorDbServer.getProxy(), RegisteredProductSqlServer.TECHNOLOGY_SQL, instanceName, true, true);
		// isAppTierRemote compares this value with collector-server-machine-name.
		getParameters().setParameter("instance-server-machine-name", dbInstance.getServer().getName());
	}

	/**
	 * Resets install-storage-type to empty before checking the windows storage type, so the value
	 * stays empty unless that component is found installed.
	 */
	private void loadSelfParametersStorage() throws PssInternalException
	{
		getParameters().setParameter(PARAMETER_ADDON_STORAGE_TYPE, "");
		
		loadStorageParameter(RegisteredProductSqlServer.TYPE_WINDOWS);
	}

	/**
	 * Loads the component type's saved data into a temporary parameter. When loadExistParameter
	 * reports the type installed, it records the type's installation code as install-storage-type.
	 * It returns that installed result.
	 */
	private boolean loadStorageParameter(ComponentInstallationTypeCollector componentType) throws PssInternalException
	{
		String tempInstallParameterName = "temp-install-storage";

		boolean installed = new ParametersLoader(this).loadExistParameter(componentType, tempInstallParameterName);

		if (installed)
		{
			getParameters().setParameter(PARAMETER_ADDON_STORAGE_TYPE, componentType.getInstallationCode());
		}

		// The temporary parameter is removed whether or not the type was installed, so it does not
		// stay among the process parameters.
		getParameters().removeParameter(tempInstallParameterName);

		return installed;
	}

	/**
	 * Builds an optional collector component that is marked for install only when
	 * install-storage-type equals this type's code; a missing value, an empty value or another
	 * type's code gives install false.
	 */
	private ComponentInstallation getComponentStorage(ComponentInstallationTypeCollector componentInstallationType) throws PssInternalException
	{
		boolean install = false;
		String selectedStorage = getParameters().getParameterValue(PARAMETER_ADDON_STORAGE_TYPE, false);
		if (selectedStorage != null)
		{
			if (componentInstallationType.getInstallationCode().getCode().equals(selectedStorage))
			{
				install = true;
			}
		}

		FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();

		ComponentInstallation componentInstallation = factoryComponentInstallation.produceOptionalCollector(this, componentInstallationType, install);

		return componentInstallation;

	}

	/**
	 * Adds three components: the mandatory collector, the windows storage component, and the
	 * interpoint component, the last two being optional.
	 */
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		ComponentsInstallations componentsInstallations = new ComponentsInstallations();
		FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();

		
		ComponentInstallation sqlServerCollector = factoryComponentInstallation.produceMandatoryCollector(this, RegisteredProductSqlServer.TYPE_COLLECTOR);
		componentsInstallations.addComponentInstallation(sqlServerCollector);
		
		ComponentInstallation windowsStorage=getComponentStorage(RegisteredProductSqlServer.TYPE_WINDOWS);
		componentsInstallations.addComponentInstallation(windowsStorage);
				
		// The interpoint component is tied to the collector's server and to the
		// PARAMETER_ADDON_SAP_INTERPOINT flag, so the collector must be built first.
		ComponentInstallation sapInterpoint = factoryComponentInstallation.produceOptionalInterPoint(this,RegisteredProductSqlServer.TYPE_SAP,PARAMETER_ADDON_SAP_INTERPOINT,sqlServerCollector.getServer());
		componentsInstallations.addComponentInstallation(sapInterpoint);
		
		return componentsInstallations;
	}

	/**
	 * Compares instance-server-machine-name, set in loadInstanceServerIfPossible, with
	 * collector-server-machine-name, ignoring case. Example: SQLHOST vs sqlhost gives false (same
	 * machine); SQLHOST vs COLL1 gives true.
	 */
	public boolean isAppTierRemote() throws PssInternalException
	{
		String instanceServer=getParameters().getParameterValue("instance-server-machine-name", true);
		String collectorServer=getParameters().getParameterValue("collector-server-machine-name", true);
		if (instanceServer.equalsIgnoreCase(collectorServer))
		{
			return false;
		}
	
		return true;
	}
	
	public void removeNonUserParameters() throws PssInternalException
	{
		super.removeNonUserParameters();
		
		getParameters().removeParameter(PARAMETER_DETECTED_SQLSERVER_VERSION);
	}
	
	/**
	 * Checks run in a fixed order and the first match decides. DBMS windows authentication gives
	 * true. Local monitoring, or the REGISTRY_NO_REMOTE_AUTHENTICATION setting, gives false. A
	 * chosen NT authentication gives true. A bypass after a registry change gives false. Otherwise
	 * the result is true.
	 */
	public boolean isOsAuthenticationRequired(boolean isCheckForIgnorleMode) throws PssInternalException{
		
		DbProxy proxy = getProxy();
		DbmsParameters dbmsParameters = new DbmsParameters(proxy);
		if(dbmsParameters.isUsingWindowsAuthentication())
		{
			return true;
		}
		
		//When the collector server is local, we do not need the user name or the password.
		if(isLocalMonitoring())
		{
			return false;
		}
		
		if(SetupRegistrySettings.getInstance().getProductSettingBoolean(RegisteredProductSqlServer.PRODUCT_CODE, REGISTRY_NO_REMOTE_AUTHENTICATION))
		{
			return false;
		}
		
		if (isConnectUsingOsAuthentication())
		{
			return true;
		}
		
		if(isEditBypassAfterRegistryChange(isCheckForIgnorleMode) )
		{
			return false; 
		}
		
		return true;
	}
	
	/**
	 * True only when the authentication parameter is set and a SqlServerAuthenticationNt reports
	 * itself equal to that string; a null parameter gives false.
	 */
	private boolean isConnectUsingOsAuthentication() throws PssInternalException
	{
		String sqlServerAuthentication = getParameters().getParameterValue(PARAMETER_SQLSERVER_AUTHENTICATION, false);
		if (sqlServerAuthentication == null)
		{
			return false;
		}
		
		if(!new SqlServerAuthenticationNt().equals(sqlServerAuthentication))
		{
			return false;
		}
		
		return true;
	}
	/**
	 * The bypass applies only when isCheckForIgnorleMode is false, the mode is not
	 * SetupModeInstall, and the remote-without-authentication parameter is true.
	 */
	private boolean isEditBypassAfterRegistryChange(boolean isCheckForIgnorleMode) throws PssInternalException
	{
		if(isCheckForIgnorleMode)
		{
			return false;
		}
		
		if(getMode() instanceof SetupModeInstall)
		{
			return false;
		}
		
	
		if(getParameters().getParameterValueAsBoolean(PARAMETER_SQLSERVER_REMOTE_WITHOUT_AUTHENTICATION, true)  )
		{
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Decides locality from the host part of the instance name. The name is lower-cased, cut by
	 * getPrefixUpTo at the backslash and then at the comma, and compared with the collector
	 * server's full name; for example, MyHost\Inst,1433 gives myhost. When the names differ, the
	 * resolved IP addresses are compared. A resolution failure is logged and treated as not local.
	 */
	private boolean isLocalMonitoring() throws PssInternalException
	
	{
		String instanceName=getInstanceName();
		instanceName=EnhancedString.lower(instanceName);
		
		String instanceServer=new EnhancedString(instanceName).getPrefixUpTo("\\");
		instanceServer=new EnhancedString(instanceServer).getPrefixUpTo(",");
		String collectorServer=EnhancedString.lower(getCollectorDbServer().getFullName());

		if (instanceServer.equals(collectorServer))
		{
			return true;
		}
		
		try
		{
	    	String instanceIp=IpUtil.getIpFromName(instanceServer);
			String collectorIp=IpUtil.getIpFromName(collectorServer);
			if(!instanceIp.equals(collectorIp))
			{
				return false;
			}
		}
		catch(Exception e)
		{
			SetupLogger.trace(e,"cannot resolve host, ignoring, and assuming not local");
			return false;
		}
		
		return true;
	}
	

	/**
	 * Replaces backslashes in the instance name with $, upper-cases it and wraps it in fixed text;
	 * for example, host\inst gives PssMSSqlHOST$INST80.
	 */
	public String getCollectorServiceName() throws PssInternalException
	{
		String instanceName = getInstanceName();
		instanceName = new EnhancedString(instanceName).replaceAll("\\", "$");
		instanceName = EnhancedString.upper(instanceName);
		String serviceName = "PssMSSql" + instanceName + "80";
		return serviceName;
	}
	@Override
	public boolean isAdditionalScopeRequiredForOsEntries() throws PssInternalException
	{
		return true;
	}
	
	public String getInstanceRegistryPath() throws PssInternalException
	{
		return produceRegistryPath("/registry/instances/sql-server/");
	}
	
	public String getProductRegistryPath() throws PssInternalException
	{
		return produceRegistryPath("/registry/products/indepth-sql-server/hosts/");
	}
	
	/**
	 * Appends the collector server name to the prefix, then the instance name as one segment, or
	 * as two segments split at its first backslash. Example: prefix
	 * /registry/instances/sql-server/, collector C1 and instance H1\I1 give
	 * /registry/instances/sql-server/C1/H1/I1.
	 */
	private String produceRegistryPath(String prefixPath) throws PssInternalException
	{
		String path=prefixPath+getCollectorServerName();
		
		int backslashIndex=getInstanceName().indexOf('\\');
		if (backslashIndex!=-1)
		{
			String instanceLeft=getInstanceName().substring(0,backslashIndex);
			String instanceRight=getInstanceName().substring(backslashIndex+1);

			path=path+"/"+instanceLeft;
			path=path+"/"+instanceRight;
		}
		else
		{
			path=path+"/"+getInstanceName();
		}

		return path;
	}
	

	public String getParameterNameClientId() throws PssInternalException
	{
		return PARAMETER_SAP_CLIENT_ID;
	}

	public String getParameterNameApplicationServer() throws PssInternalException
	{
		return PARAMETER_SAP_APPLICATION_SERVER;
	}

	public String getParameterNameSystemNumber() throws PssInternalException
	{
		return PARAMETER_SAP_SYSTEM_NUMBER;
	}

	public String getParameterNameSystemName() throws PssInternalException
	{
		return PARAMETER_SAP_SYSTEM;
	}

	public String getParameterNameSapUser() throws PssInternalException
	{
		return PARAMETER_SAP_USER;
	}

	public String getParameterNameSapEncryptedPassword() throws PssInternalException
	{
		return PARAMETER_SAP_ENCRYPTED_PASSWORD;
	}

	/**
	 * Lets the shared interpoint code read the same flag that loadAddons sets.
	 */
	public String getParameterNameAddonInstalled() throws PssInternalException
	{
		return PARAMETER_ADDON_SAP_INTERPOINT;
	}
}
