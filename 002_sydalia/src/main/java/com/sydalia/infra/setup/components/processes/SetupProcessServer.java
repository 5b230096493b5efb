/*
 * Drives setup of a single server machine: it gathers the server's input entries, loads its stored
 * settings into the process parameters and plans what gets installed on it. Stored settings are
 * copied from the DbServer record, and from the Windows setup file for service accounts, into
 * parameters whose names end with the server name. Planning adds one mandatory TYPE_BA
 * installation and four optional remote collector installations, all gated by that server's
 * consumer-mode parameter. loadSelfParameters must run before getComponents and before anything
 * that reads "detected-proxy-id", because it is the step that writes the server parameters. The
 * static helpers take a SetupProcess or a Parameters object so other processes can reuse the same
 * loading, entry and cleanup logic.
 */
package com.sydalia.infra.setup.components.processes;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.entries.server.EntryServerAuthenticationValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerAutomaticWaitForStartup;
import com.sydalia.infra.setup.components.entries.server.EntryServerBindSpecificAddress;
import com.sydalia.infra.setup.components.entries.server.EntryServerBindSpecificAddressValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerConsumeTarget;
import com.sydalia.infra.setup.components.entries.server.EntryServerConsumeTargetValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerConsumerMode;
import com.sydalia.infra.setup.components.entries.server.EntryServerConsumerModeValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerConsumerModeValidateUninstall;
import com.sydalia.infra.setup.components.entries.server.EntryServerForceAdvanced;
import com.sydalia.infra.setup.components.entries.server.EntryServerInstallPassword;
import com.sydalia.infra.setup.components.entries.server.EntryServerInstallUser;
import com.sydalia.infra.setup.components.entries.server.EntryServerInstallationFolder;
import com.sydalia.infra.setup.components.entries.server.EntryServerInstallationFolderValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerJre;
import com.sydalia.infra.setup.components.entries.server.EntryServerJreValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerNameFix;
import com.sydalia.infra.setup.components.entries.server.EntryServerNameVerify;
import com.sydalia.infra.setup.components.entries.server.EntryServerNameVerifySyntax;
import com.sydalia.infra.setup.components.entries.server.EntryServerOsFlavor;
import com.sydalia.infra.setup.components.entries.server.EntryServerOsFlavorForCli;
import com.sydalia.infra.setup.components.entries.server.EntryServerOsType;
import com.sydalia.infra.setup.components.entries.server.EntryServerPermissionsCheck;
import com.sydalia.infra.setup.components.entries.server.EntryServerPing;
import com.sydalia.infra.setup.components.entries.server.EntryServerPort;
import com.sydalia.infra.setup.components.entries.server.EntryServerPortValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerRelay;
import com.sydalia.infra.setup.components.entries.server.EntryServerRelayValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerSecuredProtocol;
import com.sydalia.infra.setup.components.entries.server.EntryServerSecuredProtocolValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerSecurityPassword;
import com.sydalia.infra.setup.components.entries.server.EntryServerSecurityPasswordValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerServiceDomain;
import com.sydalia.infra.setup.components.entries.server.EntryServerServiceDomainValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerServiceMode;
import com.sydalia.infra.setup.components.entries.server.EntryServerServiceModeValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerServicePassword;
import com.sydalia.infra.setup.components.entries.server.EntryServerServiceUser;
import com.sydalia.infra.setup.components.entries.server.EntryServerServiceUserValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerSetupXml;
import com.sydalia.infra.setup.components.entries.server.EntryServerSsl;
import com.sydalia.infra.setup.components.entries.server.EntryServerSslPort;
import com.sydalia.infra.setup.components.entries.server.EntryServerSslPortValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerSslValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerSyntax;
import com.sydalia.infra.setup.components.entries.server.EntryServerUninstallAllowed;
import com.sydalia.infra.setup.components.entries.server.EntryServerUniqueId;
import com.sydalia.infra.setup.components.entries.server.EntryServerUniqueIdValidate;
import com.sydalia.infra.setup.components.entries.server.EntryServerVerifyConnectionWindowsAutomatic;
import com.sydalia.infra.setup.components.entries.server.EntryServerVerifyConnectionWithUser;
import com.sydalia.infra.setup.components.entries.server.EntryServerVerifyConnectionWithoutUser;
import com.sydalia.infra.setup.components.entries.server.EntryServerVerifyWindowsAutomatic;
import com.sydalia.infra.setup.components.entries.server.EntryServerVersionValidate;
import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessPriority;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.server.ServiceAuthenticationMode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.HashSet;

/**
 * Setup process for one server, keyed by the value of PARAMETER_SERVER_NAME; its priority is
 * SetupProcessPriority.SERVER and it names no required processes.
 */
public class SetupProcessServer extends SetupProcess 
{
	public static final String PROCESS_NAME = "server";
	public static final String PARAMETER_DISABLE_SERVER_ACTION_ITEMS = "disable-server-action-items";
	public static final String PARAMETER_CLUSTER_ID = "cluster-id";
	public static final String PARAMETER_PACKAGES_AS_ZIP = "packages-as-zip";
	public static final String PARAMETER_KEEP_SERVER = "keep-server";
	public static final String SERVER_NAME_PREFIX = "handle";
	
	/**
	 * Ends with "-server-machine-name", so the static getCollectionEntries strips those 20
	 * characters and gets the prefix "handle", which equals SERVER_NAME_PREFIX.
	 */
	public static final String PARAMETER_SERVER_NAME = "handle-server-machine-name";
	/**
	 * Written by loadSelfParameters with the full name of the TYPE_FOCAL server installed under
	 * the same proxy.
	 */
	public static final String PARAMETER_I3FP_NAME = "i3fp-server-machine-name";

	public static final String PARAMETER_LISTENER_RUNNING = "listener-running";
	
	public SetupProcessServer() 
	{
		super();
	}
	
	@Override
	public String getName() 
	{
		return PROCESS_NAME;
	}
	
	/**
	 * the name with the machine name. 
	 */
	@Override
	public String getNiceName() throws PssInternalException 
	{
		// Builds "[mode ]server[ name][ on node alias]". For example, with no mode, server name
		// "HostA" and no detected proxy id, the result is "server hosta", because getServerName
		// lowercases the name.
		StringBuffer result = new StringBuffer();
		
		if(getMode() != null)
			result.append(getMode() + " ");
		result.append(PROCESS_NAME);
		if(getParameters().getParameterValue(PARAMETER_SERVER_NAME, true) != null)
			result.append(" " + getServerName());
		// "detected-proxy-id" is only written by loadSelfParameters, so before parameters are
		// loaded the node part is left out and getProxy is not called.
		if(getParameters().getParameterValue("detected-proxy-id", false) != null)
			result.append(" on node " + getProxy().getAlias());
		
		return result.toString();
	}

	/**
	 * the server machine name in lower case.
	 * @throws PssInternalException
	 */
	public String getServerName() throws PssInternalException
	{
		// Reads the raw parameter. Any later comparison against stored names should use this
		// lowercased form, not the raw value.
		String name = getParameters().getParameterValue(PARAMETER_SERVER_NAME, true);

		name = EnhancedString.lower(name);
		
		return name;
	}

	@Override
	protected SetupProcessPriority getPriority() 
	{
		return SetupProcessPriority.SERVER;
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException 
	{
		// Keeps the entries from the base process and adds the server entries for this process's
		// own name parameter. A null exists-parameter name is passed on to every prefixed entry.
		CollectionEntries entries = super.getCollectionEntries();
		
		entries.addEntries(getCollectionEntries(this, PARAMETER_SERVER_NAME, null));
		
		return entries;
	}
	
	/**
	 * Shared entry builder. serverNameParameter must end with "-server-machine-name", because the
	 * prefix is taken by cutting off that many characters without checking them. A name shorter
	 * than 20 characters makes substring throw StringIndexOutOfBoundsException.
	 */
	public static CollectionEntries getCollectionEntries(SetupProcess process, String serverNameParameter, String existsParameterName) throws PssInternalException 
	{
		final int SERVER_MACHINE_NAME_SUFFIX_LENGTH = "-server-machine-name".length();
		
		CollectionEntries entries = new CollectionEntries();
		// Example: "handle-server-machine-name" (26 characters) gives substring(0, 6) = "handle".
		// "i3fp-server-machine-name" gives "i3fp".
		String prefix = serverNameParameter.substring(0, serverNameParameter.length() - SERVER_MACHINE_NAME_SUFFIX_LENGTH);
		entries.addEntry(new EntryServerServiceDomain(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerServiceDomainValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerServiceMode(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerServiceModeValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerServicePassword(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerServiceUser(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerServiceUserValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerUninstallAllowed(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerUniqueId(process, prefix, existsParameterName));
		// The OS type and flavor entries take only the process, so they ignore both the prefix and
		// existsParameterName.
		entries.addEntry(new EntryServerOsType(process)); // no prefix
		entries.addEntry(new EntryServerOsFlavor(process)); // no prefix
		entries.addEntry(new EntryServerSyntax(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerUniqueIdValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerInstallationFolder(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerInstallationFolderValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerOsFlavorForCli(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerInstallUser(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerInstallPassword(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerRelay(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerRelayValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerJre(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerJreValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerSecuredProtocol(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerSecuredProtocolValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerBindSpecificAddress(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerBindSpecificAddressValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerConsumerMode(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerConsumerModeValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerConsumerModeValidateUninstall(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerConsumeTarget(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerConsumeTargetValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerSsl(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerSslValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerSslPort(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerSslPortValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerSecurityPasswordValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerSecurityPassword(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerPort(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerPortValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerNameFix(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerPing(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerAutomaticWaitForStartup(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerVerifyWindowsAutomatic(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerVerifyConnectionWithUser(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerVerifyConnectionWithoutUser(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerVerifyConnectionWindowsAutomatic(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerSetupXml(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerForceAdvanced(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerNameVerify(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerNameVerifySyntax(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerVersionValidate(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerPermissionsCheck(process, prefix, existsParameterName));
		entries.addEntry(new EntryServerAuthenticationValidate(process, prefix, existsParameterName));
		
		return entries;
	}

	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		// Returns null, not an empty SetupProcesses, so this process names no other process it
		// depends on.
		return null;
	}
	
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
	{
		// The base parameters are loaded first. PARAMETER_SERVER_NAME must already be present,
		// since getServerName and the lookup below depend on it.
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		
		String serverName = getServerName();
		DbProxy dbProxy = getProxy();
		// Looks the server up by proxy and the lowercased name. The two boolean arguments are
		// passed as given.
		DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, true, true);
		// A second record is fetched for the TYPE_FOCAL product under the same proxy. Its name and
		// port are stored below, alongside this server's own values.
		DbServer i3fpServer = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(dbProxy);
		
		// The flavor and installation-folder keys use the lowercased parameter value. The keys
		// written by loadServerParameters use dbServer.getName().
		getParameters().setParameter("server-machine-flavor-" + serverName, dbServer.getOsFlavor());
		// Writing the proxy id here is what enables the " on node" suffix in getNiceName and the
		// lookup in isInstalledOnServer.
		getParameters().setParameter("detected-proxy-id", dbProxy.getId());
		getParameters().setParameter("server-machine-installation-folder-" + serverName, dbServer.getInstallationFolder());
		getParameters().setParameter(PARAMETER_I3FP_NAME, i3fpServer.getFullName());
		getParameters().setParameter("server-machine-port-" + i3fpServer.getFullName(), i3fpServer.getPort());
		
		// load all parameters
		SetupProcessServer.loadServerParameters(dbServer, getParameters(), blockByServerVersion, true, loadPasswords);
	}
	
	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException 
	{
		ComponentsInstallations components = new ComponentsInstallations();
		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		
		// The mandatory installation is produced first because its server object is needed to key
		// the remote collectors' consumer-mode lookup.
		ComponentInstallation baInstallation = factory.produceMandatoryUnique(this, RegisteredProductInfrastructure.TYPE_BA, PARAMETER_SERVER_NAME);
		components.addComponentInstallation(baInstallation);
		SetupProcessServer.addRemoteCollectors(components, this, baInstallation.getServer());
		
		return components;
	}
	
	/**
	 * Adds one optional installation for each of four remote collector types: J2EE, Web, .NET and
	 * Insight. All four read the same consumer-mode flag, so they share one install decision per
	 * server.
	 */
	public static void addRemoteCollectors(ComponentsInstallations components, SetupProcess process, DbServer server) throws PssInternalException
	{
		components.addComponentInstallation(SetupProcessServer.getRemoteCollectorComponent(process, server, RegisteredProductJ2ee.TYPE_REMOTE_COLLECTOR));
		components.addComponentInstallation(SetupProcessServer.getRemoteCollectorComponent(process, server, RegisteredProductWeb.TYPE_REMOTE));
		components.addComponentInstallation(SetupProcessServer.getRemoteCollectorComponent(process, server, RegisteredProductDotNet.TYPE_REMOTE));
		components.addComponentInstallation(SetupProcessServer.getRemoteCollectorComponent(process, server, RegisteredProductInsight.TYPE_REMOTE));		
	}
	
	private static ComponentInstallation getRemoteCollectorComponent(SetupProcess process, DbServer server, ComponentInstallationType remoteCollectorType) throws PssInternalException
	{
		FactoryComponentInstallation factory = new FactoryComponentInstallation();
		// The key matches the one loadSsl writes from the same DbServer. For example, a server
		// named "hosta" is read from "server-machine-consumer-mode-hosta".
		String consumerParameterName = "server-machine-consumer-mode-" + server.getName();
		// The value is read as a boolean, and that value is passed as the willInstall argument of
		// produceOptionalInstallation.
		boolean willInstall = process.getParameters().getParameterValueAsBoolean(consumerParameterName, true);
		ComponentInstallation remoteCollectorInstallation = factory.produceOptionalInstallation(process, remoteCollectorType, willInstall, server);
		return remoteCollectorInstallation;
	}
	
	/**
	 * common install parameters.
	 * @param dbServer
	 * @param parameters
	 * @throws PssInternalException
	 */
	public static void loadServerParameters(DbServer dbServer, Parameters parameters, boolean blockByServerVersion, boolean loadServices, LoadPasswords loadPasswords) throws PssInternalException
	{
		// The version check runs before any parameter is written, so whatever it does on an
		// unsupported version happens ahead of the copies below.
		if(blockByServerVersion)
			EntryServerVersionValidate.validateServerVersion(dbServer, false);
		// Every key is the setting name plus dbServer.getName(). This lets several servers'
		// settings sit in one Parameters object without clashing.
		parameters.setParameter("server-machine-port-" + dbServer.getName(), dbServer.getPort());
		parameters.setParameter("server-machine-use-communication-relay-" + dbServer.getName(), dbServer.getRelay());
		parameters.setParameter("server-machine-use-jre-" + dbServer.getName(), dbServer.getJre());
		parameters.setParameter("server-machine-bind-listener-address-" + dbServer.getName(), dbServer.getBind());
		SetupProcessServer.loadSsl(dbServer, parameters);
		SetupProcessServer.loadServices(dbServer, parameters, loadPasswords, loadServices);
	}

	/**
	 * Despite its name, this also copies the consumer mode and consume target along with the SSL
	 * settings.
	 */
	private static void loadSsl(DbServer dbServer, Parameters parameters) throws PssInternalException
	{
		parameters.setParameter("server-machine-consumer-mode-" + dbServer.getName(), dbServer.getConsumer());
		// The consume target is written only when the record has one. Otherwise any value already
		// in the parameters is left unchanged.
		if(dbServer.getConsumeTarget() != null) parameters.setParameter("server-machine-consume-target-" + dbServer.getName(), dbServer.getConsumeTarget());
		parameters.setParameter("server-machine-ssl-" + dbServer.getName(), dbServer.getSsl());
		// The SSL port is written only when SSL is enabled. With SSL off, no port key is added for
		// this server.
		if(dbServer.getSsl())
			parameters.setParameter("server-machine-ssl-port-" + dbServer.getName(), dbServer.getSslPort());
	}

	/**
	 * Copies the Windows service account settings from the server's SetupFile.
	 */
	private static void loadServices(DbServer dbServer, Parameters parameters, LoadPasswords loadPasswords, boolean loadServices) throws PssInternalException
	{
		// There are three early exits before the setup file is opened: the caller asked for no
		// services, the server is not Windows, or the setup mode equals
		// FactorySetupMode.UNINSTALL.
		if(!loadServices)
			return;
		
		if(!dbServer.getOsFlavor().equals(FactoryOsFlavor.WINDOWS))
			return;
		
		// A missing "setup-mode" parameter returns null and counts as not uninstall, so loading
		// goes on.
		String setupMode = parameters.getParameterValue("setup-mode", false);
		if(setupMode != null && FactorySetupMode.UNINSTALL.equals(setupMode))
			return;
		
		SetupFile setup = new SetupFile(dbServer);
		
		ServiceAuthenticationMode mode = setup.getServiceAuthenticationMode();
		// The mode is always recorded, even for LOCAL_SYSTEM, so later steps can tell that no
		// account details follow.
		parameters.setParameter("server-machine-service-authentication-mode-" + dbServer.getName(), mode.toString());
		
		// A LOCAL_SYSTEM service stops here, and none of the user, domain or password parameters
		// are written for it.
		if(mode.equals(ServiceAuthenticationMode.LOCAL_SYSTEM))
			return;

		parameters.setParameter("server-machine-service-authentication-user-" + dbServer.getName(), setup.getServiceAuthenticationUser());
		parameters.setParameter("server-machine-service-authentication-domain-" + dbServer.getName(), setup.getServiceAuthenticationDomain());
		// The encrypted password from the setup file is handed to LoadPasswords, which writes it
		// under the given key. The final argument is passed as false.
		loadPasswords.loadPassword(parameters, "server-machine-service-authentication-encrypted-password-" + dbServer.getName(), setup.getServiceAuthenticationEncryptedPassword(), false);
	}
	
	
	@Override
	public boolean isSameEntity(SetupProcess anotherEntity) throws PssInternalException
	{
		// Two processes are the same entity only when the base check passes and both carry the
		// same PARAMETER_SERVER_NAME.
		if((false == super.isSameEntity(anotherEntity)))
			return false;
		
		// This compares the raw values with String.equals, so it is case-sensitive: "HostA" and
		// "hosta" count as different, even though getServerName lowercases both.
		if(false == getParameters().getParameterValue(PARAMETER_SERVER_NAME, true).equals(anotherEntity.getParameters().getParameterValue(PARAMETER_SERVER_NAME, true)))
			return false;
		
		return true;
	}

	/**
	 * whether the infrastructure is installed on the server.
	 * always true when the PMDB is not ready.
	 * @throws PssInternalException 
	 */
	public static boolean isInstalledOnServer(Parameters parameters, String prefix) throws PssInternalException 
	{
		// If the PMDB is not ready, the method answers true without querying.
		if(!PmdbManager.getInstance().isReady())
			return true;
		
		// The key is rebuilt from the prefix. For example, the prefix "handle" gives
		// "handle-server-machine-name", which is PARAMETER_SERVER_NAME.
		String serverName = parameters.getParameterValue(prefix + "-" + "server-machine-name", true);
		// Reads "detected-proxy-id", which loadSelfParameters writes, so parameters must be loaded
		// before this call.
		int proxyId = parameters.getParameterValueAsInteger("detected-proxy-id", true);
				
		Parameters queryParameters = new Parameters();
		queryParameters.setParameter("server_name", serverName);
		queryParameters.setParameter("proxy_id", proxyId);
		
		// Runs the "IsInfraInstalledOnServer" query from in_setup.xml, bound to server_name and
		// proxy_id.
		I3DbResultSetQuery query = new I3DbResultSetQuery("IsInfraInstalledOnServer", "in_setup.xml", queryParameters, null);
		
		try
		{
			// Any returned row means installed; an empty result means not installed.
			if(query.getNext() == null)
				return false;
			else
				return true;
		} 
		finally 
		{
			// The query is freed in finally, so it is released on both return paths and when
			// getNext throws.
			query.free();
		}		
	}

	public void removeNonUserParameters() throws PssInternalException
	{
		// The base cleanup runs first, then at most one JRE parameter is removed.
		super.removeNonUserParameters();
		
		String parameterName = null;
		for (Parameter parameter : getParameters().getParameters().values()) 
		{
			// Only the first name found with the "server-machine-use-jre-" prefix is taken, and
			// break stops the search. If several servers have such a key, the others stay.
			if (parameter.getName().startsWith("server-machine-use-jre-"))
			{
				parameterName = parameter.getName();
				break;
			}
		}
		// The removal happens after the loop, so the parameter map is not changed while its values
		// are being iterated.
		if (parameterName != null)
			getParameters().removeParameter(parameterName);
	}

	/**
	 * Removes the port, relay and JRE parameters for every server in the given Parameters.
	 * Consumer, SSL, bind and service parameters are kept.
	 */
	public static void removeServerNonUserParameters(Parameters parameters) throws PssInternalException 
	{
		// Names are collected into a set first and removed in a second loop, so the map is never
		// changed while its values are being iterated.
		HashSet<String> keysToRemove = new HashSet<String>();
		for (Parameter parameter : parameters.getParameters().values()) 
		{
			String parameterName = parameter.getName();
			if (parameterName.startsWith("server-machine-port-") ||
				parameterName.startsWith("server-machine-use-communication-relay-") ||
				parameterName.startsWith("server-machine-use-jre-"))
				keysToRemove.add(parameterName);
		}
		
		for (String keyToRemove : keysToRemove)
			parameters.removeParameter(keyToRemove);
	}
}
