/*
 * Gathers the settings for one server being set up. Each setting is read from the setup Parameters
 * under a key made of a fixed prefix, the setting name, a dash and the lower-cased server name,
 * and most settings fall back to the matching DbServer record when the parameter is absent. The
 * constructor normalizes the name, writes it back into the process parameters and calls update(),
 * which may load that record for the detected proxy before filling the fields. Getters taking a
 * mandatory flag throw while their value is null; validateSyntax, validateName and
 * verifyExistForInstall check the collected values before an installation.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.entries.process.EntryProxyId;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class ServerParameters
	{
	//
	// parameters
	//
	private static final String	SERVER_PREFIX							= "server-machine-";
	/**
	 * Each key ends with this dash before the server name is appended, e.g. PORT + "web01" gives
	 * "server-machine-port-web01".
	 */
	private static final String	SUFFIX									= "-";

	/**
	 * NAME puts the dash first, so serverName + NAME gives e.g. "web01-server-machine-name";
	 * validateName uses it only as a scratch key.
	 */
	public  static final String	NAME 									= SUFFIX + SERVER_PREFIX + "name";
	public  static final String	FULL_NAME								= SERVER_PREFIX + "physical-name" 					+ SUFFIX;
	public  static final String	PORT									= SERVER_PREFIX + "port" 							+ SUFFIX;
	public  static final String	RELAY									= SERVER_PREFIX + "use-communication-relay" 		+ SUFFIX;
	public  static final String	JRE										= SERVER_PREFIX + "use-jre" 						+ SUFFIX;
	public  static final String	FOLDER									= SERVER_PREFIX + "installation-folder" 			+ SUFFIX;
	public  static final String	FLAVOR									= SERVER_PREFIX + "flavor" 							+ SUFFIX;
	public  static final String	INSTALL_USER							= SERVER_PREFIX + "install-user" 					+ SUFFIX;
	public  static final String	INSTALL_ENCRYPTED_PASSWORD				= SERVER_PREFIX + "install-encrypted-password" 		+ SUFFIX;
	public	static final String INSTALL_DOMAIN							= SERVER_PREFIX + "install-domain"					+ SUFFIX;
	public  static final String SERVICE_AUTHENTICATION_MODE				= SERVER_PREFIX + "service-authentication-mode" 	+ SUFFIX;
	public  static final String SERVICE_AUTHENTICATION_USER				= SERVER_PREFIX + "service-authentication-user" 	+ SUFFIX;
	public  static final String SERVICE_AUTHENTICATION_ENCRYPTED_PASSWORD 	= SERVER_PREFIX + "service-authentication-encrypted-password" 			+ SUFFIX;
	public  static final String SERVICE_AUTHENTICATION_CLEAR_PASSWORD 		= SERVER_PREFIX + "service-authentication-clear-password" 			+ SUFFIX;
	public  static final String SERVICE_AUTHENTICATION_DOMAIN				= SERVER_PREFIX + "service-authentication-domain" 		+ SUFFIX;
	public	static final String SERVICE_UNIQUE_ID								= SERVER_PREFIX + "service-unique-id" 		+ SUFFIX;
	public	static final String WINDOWS_AUTOMATIC								= SERVER_PREFIX + "windows-automatic" 		+ SUFFIX;
	public	static final String SECURITY_ENCRYPTED_PASSWORD						= SERVER_PREFIX + "security-encrypted-password" 	+ SUFFIX;
	public	static final String SECURED_PROTOCOL								= SERVER_PREFIX + "secured-protocol"	 			+ SUFFIX;
	public	static final String REMOTE_CRYPT_UPDATE								= SERVER_PREFIX + "remote-crypt-update"	 			+ SUFFIX;

	public 	static final String	BIND_LISTENER_ADDRESS							= SERVER_PREFIX + "bind-listener-address"			+ SUFFIX;
	public 	static final String CONSUMER_MODE									= SERVER_PREFIX + "consumer-mode"					+ SUFFIX;
	public 	static final String	CONSUME_TARGET									= SERVER_PREFIX + "consume-target"					+ SUFFIX;
	public 	static final String SSL												= SERVER_PREFIX + "ssl"								+ SUFFIX;
	public 	static final String	SSL_PORT										= SERVER_PREFIX + "ssl-port"						+ SUFFIX;
	public	static final int	DEFAULT_SSL_PORT								= 443;

	//
	// instance
	//
	private SetupProcess	m_process;

	/**
	 * Lower-cased server name; every per-server key is built by appending it.
	 */
	private String 			m_name;
	private String 			m_fullName;
	/**
	 * Boxed fields stay null when neither a parameter nor the database supplies a value, which is
	 * what checkMandatory and verifyExistsForInstall detect.
	 */
	private Integer 		m_port;
	private Boolean 		m_useRelay;
	private Boolean			m_useJre;
	private String 			m_folder;
	private OsFlavor 		m_flavor;
	private String 			m_installUser;
	private String 			m_installEncryptedPassword;
	private String			m_installDomain;
	private ServiceAuthenticationMode m_serviceAuthenticationMode;
	private String 			m_serviceAuthenticationUser;
	private String 			m_serviceAuthenticationEncryptedPassword;
	private String			m_serviceAuthenticationDomain;
	private String			m_serviceUniqueId;
	private String			m_securityPassword;
	private Boolean			m_securedProtocols;
	private Boolean			m_remoteCryptUpdate;
	private boolean			m_bindListenerAddress;
	private boolean			m_windowsAutomatic;
	private boolean			m_consumerMode;
	private String			m_consumeTarget;
	private boolean			m_ssl;
	private int				m_sslPort;

	/**
	 * The lower-cased name is written back under serverNameParameter so later readers of that
	 * parameter see the same form that the keys built here use.
	 */
	public ServerParameters(SetupProcess process, String serverNameParameter, boolean checkInfraDb) throws PssInternalException
		{
		m_process = process;

		m_name = m_process.getParameters().getParameterValue(serverNameParameter, true);

		m_name = EnhancedString.lower(m_name);

		//
		// normalize name
		//
		m_process.getParameters().setParameter(serverNameParameter, m_name);

		update(process.getParameters(), checkInfraDb);
		}

	/**
	 * Loads the record only when checkInfraDb is true, using the proxy from
	 * EntryProxyId.detectProxy and including unmonitored servers; without it every setting comes
	 * from parameters alone. Some updaters leave a field untouched when they find no value, so a
	 * repeated call can keep an earlier value: port, bind, flavor, consume target and
	 * authentication mode.
	 */
	public void update(Parameters parameters, boolean checkInfraDb) throws PssInternalException
		{
		DbServer server = null;

		if (checkInfraDb)
			{
			DbProxy dbProxy = EntryProxyId.detectProxy(parameters, true);
			server 			= DbServer.loadByProxyAndName(dbProxy, m_name, true, false);
			}

		updateFullName				(parameters, server);
		updatePort 					(parameters, server);
		updateRelay					(parameters, server);
		updateJre 					(parameters, server);
		updateFolder 				(parameters, server);
		updateFlavor 				(parameters, server);
		updateBind					(parameters, server);
		updateConsumer				(parameters, server);
		updateSsl					(parameters, server);
		updateInstallationRelated	(parameters);
		}

	/**
	 * SSL is reset to off first; a given parameter wins over the record, and with neither it stays
	 * off. updateSslPort runs afterwards because it depends on this result.
	 */
	private void updateSsl(Parameters parameters, DbServer server) throws PssInternalException
		{
		m_ssl	= false;

		Boolean ssl = parameters.getParameterValueAsBoolean(SSL + m_name, false);

		if (ssl == null)
			{
			//
			// not given, get default from DB
			//
			if (server != null)
				{
				m_ssl	= server.getSsl();
				}
			}
		else{
			//
			// given
			//
			m_ssl	= ssl.booleanValue();
			}

		updateSslPort(parameters, server);
		}

	/**
	 * Precedence: SSL off gives 0; otherwise the parameter, then a nonzero record value, then 443.
	 * Example: SSL on, no parameter, record port 0 gives 443.
	 */
	private void updateSslPort(Parameters parameters, DbServer server) throws PssInternalException
		{
		if (!m_ssl)
			{
			m_sslPort	= 0;
			return;
			}

		//
		// set default value of 443
		//
		m_sslPort	= DEFAULT_SSL_PORT;

		Integer port = parameters.getParameterValueAsInteger(SSL_PORT + m_name, false);

		if (port != null)
			{
			m_sslPort = port;
			return;
			}

		//
		// nothing was given, check the database
		//
		if (server == null)
			{
			return;
			}

		if (server.getSslPort() == 0)
			{
			return;
			}

		m_sslPort	= server.getSslPort();
		}

	/**
	 * Consumer mode is reset to false, then the parameter and then the record decide, and
	 * updateConsumeTarget runs afterwards because it depends on the result.
	 */
	private void updateConsumer(Parameters parameters, DbServer server) throws PssInternalException
		{
		m_consumerMode = false;

		Boolean consumer = parameters.getParameterValueAsBoolean(CONSUMER_MODE + m_name, false);

		if (consumer == null)
			{
			//
			// not given, get default from DB
			//
			if (server != null)
				{
				m_consumerMode	= server.getConsumer();
				}
			}
		else{
			m_consumerMode	= consumer.booleanValue();
			}

		updateConsumeTarget(parameters, server);
		}

	/**
	 * With consumer mode off, m_consumeTarget is not cleared and keeps any value set by an earlier
	 * update (null on the first one).
	 */
	private void updateConsumeTarget(Parameters parameters, DbServer server) throws PssInternalException
		{
		if (!m_consumerMode)
			{
			return;
			}

		m_consumeTarget	= parameters.getParameterValue(CONSUME_TARGET + m_name, false);
		if (m_consumeTarget != null)
			{
			return;
			}

		//
		// nothing was given, check DB
		//
		if (server == null)
			{
			return;
			}

		m_consumeTarget	= server.getConsumeTarget();
		}

	/**
	 * There is no reset here, unlike SSL and consumer mode: with neither parameter nor record the
	 * earlier value stays, false initially.
	 */
	private void updateBind(Parameters parameters, DbServer server) throws PssInternalException
		{
		Boolean bindListenerAddress = parameters.getParameterValueAsBoolean(BIND_LISTENER_ADDRESS + m_name, false);
		if (bindListenerAddress != null)
			{
			m_bindListenerAddress = bindListenerAddress.booleanValue();
			return;
			}

		if (server == null)
			{
			return;
			}

		m_bindListenerAddress = server.getBind();
		}

	/**
	 * These values come from parameters only, never from the record. Secured protocol and remote
	 * crypt update default to false, so their getters never return null; the authentication mode
	 * is replaced only when its parameter is present.
	 */
	private void updateInstallationRelated(Parameters parameters) throws PssInternalException
		{
		m_installUser					= parameters.getParameterValue		(INSTALL_USER 				 				+ m_name, false);
		m_installEncryptedPassword		= parameters.getPasswordParameterValueAsEncrypted	(INSTALL_ENCRYPTED_PASSWORD      			+ m_name, false);
		m_installDomain					= parameters.getParameterValue		(INSTALL_DOMAIN      					+ m_name, false);

		String serviceAuthenticationMode	= parameters.getParameterValue		(SERVICE_AUTHENTICATION_MODE 				+ m_name, false);
		if (serviceAuthenticationMode != null)
			{
			m_serviceAuthenticationMode	= ServiceAuthenticationMode.getEnumByName(serviceAuthenticationMode);
			}

		m_serviceAuthenticationUser				= parameters.getParameterValue		(SERVICE_AUTHENTICATION_USER   			+ m_name, false);
		m_serviceAuthenticationEncryptedPassword	= parameters.getPasswordParameterValueAsEncrypted	(SERVICE_AUTHENTICATION_ENCRYPTED_PASSWORD      + m_name, false);
		m_serviceAuthenticationDomain				= parameters.getParameterValue		(SERVICE_AUTHENTICATION_DOMAIN      	+ m_name, false);
		m_serviceUniqueId							= parameters.getParameterValue		(SERVICE_UNIQUE_ID      				     	+ m_name, false);

		m_securedProtocols							= parameters.getParameterValueAsBoolean(SECURED_PROTOCOL                   	+ m_name, false);
		if (m_securedProtocols == null)
			{
			m_securedProtocols = Boolean.valueOf(false);
			}

		m_securityPassword = parameters.getPasswordParameterValueAsEncrypted(SECURITY_ENCRYPTED_PASSWORD + m_name, false);

		m_remoteCryptUpdate = parameters.getParameterValueAsBoolean(REMOTE_CRYPT_UPDATE + m_name, false);
		if (m_remoteCryptUpdate == null)
			{
			m_remoteCryptUpdate = Boolean.valueOf(false);
			}

		m_windowsAutomatic	= parameters.getParameterValueAsBooleanWithDefault(WINDOWS_AUTOMATIC + m_name, false);
		}

	/**
	 * A given flavor is a database-style name translated by FactoryOsFlavor; otherwise the
	 * record's flavor is used, and with neither the field is left unchanged.
	 */
	private void updateFlavor(Parameters parameters, DbServer server) throws PssInternalException
		{
		String flavor = parameters.getParameterValue(FLAVOR + m_name, false);
		if (flavor != null)
			{
			m_flavor = new FactoryOsFlavor().getByDbName(flavor);
			return;
			}

		if (server == null)
			{
			return;
			}

		m_flavor = server.getOsFlavor();
		}

	/**
	 * The field is reset to null when the parameter is absent, so it ends null unless a record
	 * supplies the folder.
	 */
	private void updateFolder(Parameters parameters, DbServer server) throws PssInternalException
		{
		m_folder = parameters.getParameterValue(FOLDER + m_name, false);
		if (m_folder != null)
			{
			return;
			}

		if (server == null)
			{
			return;
			}

		m_folder = server.getInstallationFolder();
		}

	/**
	 * Parameter first, else the record's flag; null when neither exists, which getUseJre(true)
	 * rejects.
	 */
	private void updateJre(Parameters parameters, DbServer server) throws PssInternalException
		{
		m_useJre = parameters.getParameterValueAsBoolean(JRE + m_name, false);
		if (m_useJre != null)
			{
			return;
			}

		if (server == null)
			{
			return;
			}

		m_useJre = Boolean.valueOf(server.getJre());
		}

	/**
	 * Parameter first, else the record's flag; null when neither exists.
	 */
	private void updateRelay(Parameters parameters, DbServer server) throws PssInternalException
		{
		m_useRelay = parameters.getParameterValueAsBoolean(RELAY + m_name, false);

		if (m_useRelay != null)
			{
			return;
			}

		if (server == null)
			{
			return;
			}

		m_useRelay = Boolean.valueOf(server.getRelay());
		}

	/**
	 * Parameter first, else the record's port; with neither the field keeps its earlier value.
	 */
	private void updatePort(Parameters parameters, DbServer server) throws PssInternalException
		{
		Integer port = parameters.getParameterValueAsInteger(PORT + m_name, false);

		if (port != null)
			{
			m_port = port;
			return;
			}

		if (server == null)
			{
			return;
			}

		m_port = Integer.valueOf(server.getPort());
		}

	/**
	 * Falls back to the record's full name and finally to the server name itself, so m_fullName is
	 * never null after this.
	 */
	private void updateFullName(Parameters parameters, DbServer server) throws PssInternalException
		{
		m_fullName = parameters.getParameterValue(FULL_NAME + m_name, false);
		if (m_fullName != null)
			{
			return;
			}

		if (server != null)
			{
			m_fullName = server.getFullName();
			}

		if (m_fullName == null)
			{
			m_fullName = m_name;
			}
		}

	/**
	 * Checks the name rules and that the port parameter for this server, if given, is a valid
	 * port.
	 */
	public void validateSyntax() throws PssInternalException
		{
		validateName(m_name);
		m_process.getParameters().validatePort(PORT + m_name, false);
		}

	/**
	 * Rejects, in this order, any space, a length over 255 (checked through a scratch Parameters
	 * under serverName + NAME), upper-case letters (error 17657 with the name attached), and the
	 * literal names localhost and 127.0.0.1.
	 */
	public static void validateName(String serverName) throws PssInternalException
		{
		if (serverName.indexOf(" ") != -1)
			{
			throw new InfraException(null, "invalid server name (" + serverName + ")");
			}

		Parameters temp	= new Parameters();
		temp.setParameter		(serverName + NAME, serverName);
		temp.validateLength	(serverName + NAME, true, 255);

		if (! EnhancedString.lower(serverName).equals(serverName))
			{
			InfraException e = new InfraException(null, "name must be only lower case");
			e.setErrorNumber(17657);
			e.setParameter("name", serverName);
			throw e;
			}

		if (serverName.equals("localhost") ||
		    serverName.equals("127.0.0.1"))
			{
			InfraException e = new InfraException(null, "server name must not be localhost or 127.0.0.1");
			throw e;
			}
		}

	/**
	 * Lower-cases whole keys that start with the prefix, so "server-machine-port-WEB01" matches
	 * the key built from the lower-cased name; the prefix test is case-sensitive and other keys
	 * return unchanged.
	 */
	public static String fixServerParameterName(String parameterName)
		{
		if (!parameterName.startsWith(SERVER_PREFIX))
			{
			return parameterName;
			}

		return EnhancedString.lower(parameterName);
		}

	//
	// Getters
	//
	public String getName()
		{
		return m_name;
		}

	public String getFullName()
		{
		return m_fullName;
		}

	public Integer getPort(boolean mandatory) throws PssInternalException
		{
		checkMandatory(PORT, m_port, mandatory);
		return m_port;
		}

	public Boolean getUseRelay(boolean mandatory) throws PssInternalException
		{
		checkMandatory(RELAY, m_useRelay, mandatory);
		return m_useRelay;
		}

	public Boolean getUseJre(boolean mandatory) throws PssInternalException
		{
		checkMandatory(JRE, m_useJre, mandatory);
		return m_useJre;
		}

	public String getInstallationFolder(boolean mandatory) throws PssInternalException
		{
		checkMandatory(FOLDER, m_folder, mandatory);
		return m_folder;
		}

	/**
	 * The message names the full per-server key, e.g. "server-machine-port-web01 mandatory
	 * parameter is required".
	 */
	private void checkMandatory(String parameterName, Object value, boolean mandatory) throws PssInternalException
		{
		if ((value == null) &&
				mandatory)
			{
			throw new InfraException(null, parameterName + m_name + " mandatory parameter is required");
			}
		}

	public void setOsFlavor(OsFlavor flavor)
		{
		m_flavor	= flavor;
		}

	public OsFlavor getFlavor(boolean mandatory) throws PssInternalException
		{
		checkMandatory(ServerParameters.FLAVOR, m_flavor, mandatory);
		return m_flavor;
		}

	public String getInstallUser()
		{
		return m_installUser;
		}

	public String getInstallEncryptedPassword()
		{
		return m_installEncryptedPassword;
		}

	public String getInstallDomain()
		{
		return m_installDomain;
		}

	public ServiceAuthenticationMode getServiceAuthenticationMode()
		{
		return m_serviceAuthenticationMode;
		}

	public String getServiceAuthenticationUser()
		{
		return m_serviceAuthenticationUser;
		}

	public String getServiceAuthenticationEncryptedPassword()
		{
		return m_serviceAuthenticationEncryptedPassword;
		}

	public String getServiceAuthenticationDomain()
		{
		return m_serviceAuthenticationDomain;
		}

	public String getServiceUniqueId()
		{
		return m_serviceUniqueId;
		}

	public String getSecurityPassword()
		{
		return m_securityPassword;
		}

	public Boolean getSecuredProtocols()
		{
		return m_securedProtocols;
		}

	public Boolean getRemoteCryptUpdate()
		{
		return m_remoteCryptUpdate;
		}

	public boolean getBindListenerAddress()
		{
		return m_bindListenerAddress;
		}

	public boolean getConsumerMode()
		{
		return m_consumerMode;
		}

	public String getConsumeTarget()
		{
		return m_consumeTarget;
		}

	public boolean getSsl()
		{
		return m_ssl;
		}

	public int getSslPort()
		{
		return m_sslPort;
		}

	public boolean getWindowsAutomatic()
		{
		return m_windowsAutomatic;
		}

	/**
	 * Skipped entirely when windows automatic is set. The flavor null check comes before
	 * m_flavor.equals, so that call never sees null; a Windows flavor also needs an authentication
	 * mode.
	 */
	public void verifyExistForInstall() throws PssInternalException
		{
		if (getWindowsAutomatic())
			{
			return;
			}

		verifyExistsForInstall(m_port,		ServerParameters.PORT);
		verifyExistsForInstall(m_flavor,		ServerParameters.FLAVOR);
		verifyExistsForInstall(m_useRelay,	ServerParameters.RELAY);
		verifyExistsForInstall(m_useJre,		ServerParameters.JRE);
		verifyExistsForInstall(m_folder,		ServerParameters.FOLDER);
		verifyExistsForInstall(m_installUser,	ServerParameters.INSTALL_USER);

		if (m_flavor.equals(FactoryOsFlavor.WINDOWS))
			{
			verifyExistForInstallWindows();
			}
		}

	/**
	 * The mode is checked for null before equals is called on it; the USER mode additionally needs
	 * a user name.
	 */
	private void verifyExistForInstallWindows() throws PssInternalException
		{
		verifyExistsForInstall(m_serviceAuthenticationMode, ServerParameters.SERVICE_AUTHENTICATION_MODE);

		if (m_serviceAuthenticationMode.equals(ServiceAuthenticationMode.USER))
			{
			verifyExistsForInstall(m_serviceAuthenticationUser,	ServerParameters.SERVICE_AUTHENTICATION_USER);
			}
		}

	/**
	 * Example message: "parameter server-machine-flavor-web01 must be provided for web01
	 * installation".
	 */
	private void verifyExistsForInstall(Object object, String parameterName) throws PssInternalException
		{
		if (object == null)
			{
			throw new InfraException(null, "parameter " + parameterName + m_name + " must be provided for " + m_name + " installation");
			}
		}
	}
