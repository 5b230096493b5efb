package com.sydalia.pw.setup.components;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryConnectionPool;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.pw.setup.components.types.dbtype.FactoryDbType;
import com.sydalia.shared.connectionpool.ConnectionPoolsDefinition;
import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.InvalidDbmsTypeException;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The database of the performance warehouse (PW): its type, server, port, instance and the user
 * that the products connect with. The values come from the framework setup parameters ("dbms-*")
 * or from the registry of a proxy, where setToRegistry keeps them under the names that the schema
 * installer reads. The "pw" connection pool is built from them.
 */
public class DbmsParameters
{
	/**
	 * Ends with "/" because every registry name is appended to it directly.
	 */
	public static final String REGISTRY_PATH = "registry/products/pw/focalpoint/database/";

	private static final String TYPE = "dbms-type";
	private static final String SERVER = "dbms-server";
	private static final String PORT = "dbms-port";
	private static final String INSTANCE = "dbms-instance";
	private static final String SERVICE = "dbms-service";
	private static final String DATABASE = "dbms-database";
	private static final String USER = "dbms-i3-user";
	private static final String PASSWORD = "dbms-i3-encrypted-password";
	private static final String VERSION = "dbms-version";
	private static final String WIN_AUTHENTICATION = "dbms-use-win-authentication";
	private static final String PARTITIONED = "is-partitioned";
	private static final String MANUAL_SCHEMA = "manual-schema";

	/** setup parameter name, and its name in the registry */
	private static final String[][] NAMES = {
		{TYPE, "dbms"}, {SERVER, "pw_server"}, {PORT, "port"}, {INSTANCE, "instance"}, {SERVICE, "service_name"},
		{DATABASE, "database"}, {USER, "userid"}, {VERSION, "version"}, {WIN_AUTHENTICATION, "use_win_authentication"},
		{PARTITIONED, "partitioned"}, {MANUAL_SCHEMA, "manual-schema"}};

	/** the storage of the schema: Oracle tablespaces, SQL Server files */
	private static final String[][] STORAGE_NAMES = {
		{"dbms-tablespaces-folder", "tablespaces_folder"}, {"dbms-use-bigfile-for-tablespaces", "use_bigfile_for_tablespaces"},
		{"dbms-tablespace-temp-name", "temp_tbs_name"}, {"dbms-tablespace-temp-file", "temp_tbs_file"},
		{"dbms-tablespace-large-name", "tab_large_tbs_name"}, {"dbms-tablespace-medium-name", "tab_medium_tbs_name"},
		{"dbms-tablespace-small-name", "tab_small_tbs_name"}, {"dbms-tablespace-infra-name", "tab_infra_tbs_name"},
		{"dbms-tablespace-sts-name", "tab_sts_tbs_name"},
		{"dbms-tablespace-large-initial-size", "tab_large_initial_size"}, {"dbms-tablespace-medium-initial-size", "tab_medium_initial_size"},
		{"dbms-tablespace-small-initial-size", "tab_small_initial_size"}, {"dbms-tablespace-infra-initial-size", "tab_infra_initial_size"},
		{"dbms-tablespace-sts-initial-size", "tab_sts_initial_size"},
		{"dbms-tablespace-large-uniform-size", "tab_large_uniform_size"}, {"dbms-tablespace-medium-uniform-size", "tab_medium_uniform_size"},
		{"dbms-tablespace-small-uniform-size", "tab_small_uniform_size"}, {"dbms-tablespace-infra-uniform-size", "tab_infra_uniform_size"},
		{"dbms-tablespace-sts-uniform-size", "tab_sts_uniform_size"},
		{"dbms-tablespace-large-extent-size", "tab_large_extent_size"}, {"dbms-tablespace-medium-extent-size", "tab_medium_extent_size"},
		{"dbms-tablespace-small-extent-size", "tab_small_extent_size"}, {"dbms-tablespace-infra-extent-size", "tab_infra_extent_size"},
		{"dbms-tablespace-sts-extent-size", "tab_sts_extent_size"},
		{"dbms-ind-large-name", "ind_large_tbs_name"}, {"dbms-ind-medium-name", "ind_medium_tbs_name"}, {"dbms-ind-small-name", "ind_small_tbs_name"},
		{"dbms-ind-large-initial-size", "ind_large_initial_size"}, {"dbms-ind-medium-initial-size", "ind_medium_initial_size"},
		{"dbms-ind-small-initial-size", "ind_small_initial_size"},
		{"dbms-ind-large-uniform-size", "ind_large_uniform_size"}, {"dbms-ind-medium-uniform-size", "ind_medium_uniform_size"},
		{"dbms-ind-small-uniform-size", "ind_small_uniform_size"},
		{"dbms-ind-large-extent-size", "ind_large_extent_size"}, {"dbms-ind-medium-extent-size", "ind_medium_extent_size"},
		{"dbms-ind-small-extent-size", "ind_small_extent_size"},
		{"dbms-file-groups", "stats-fg-name"}, {"dbms-collation", "collation"},
		{"dbms-data-path", "data-path"}, {"dbms-data-size", "data-size"}, {"dbms-data-growth", "data-growth"},
		{"dbms-log-path", "log-path"}, {"dbms-log-size", "log-size"}, {"dbms-log-growth", "log-growth"}};

	/**
	 * Holds only the values that were present. A missing value is absent here, so getValue with
	 * mandatory false returns null for it.
	 */
	private Parameters m_parameters = new Parameters();
	private DbProxy m_proxy;
	private SetupProcess m_process;
	private boolean m_mandatory;

	/**
	 * Takes the values from the parameters of a framework setup process.
	 * @param mandatory whether a connection value that the process lacks is an error
	 */
	public DbmsParameters(SetupProcess process, boolean mandatory) throws PssInternalException
	{
		// Set after the delegated constructor, which leaves it null. Only an instance built from a
		// process lets verifyDb write the version back into process parameters.
		this(process.getParameters(), process.getProxy(), mandatory);
		m_process = process;
	}

	/**
	 * Loads the values that the PW install kept in the registry of the proxy.
	 */
	public DbmsParameters(DbProxy proxy) throws PssInternalException
	{
		m_proxy = proxy;
		// Registry values are always mandatory, whatever the caller of the other constructors
		// chose.
		m_mandatory = true;
		for (String[] names : NAMES)
			setIfNotNull(names[0], new RegistryParameter(names[0], REGISTRY_PATH + names[1]).getFromRegistryIgnoreNotFound(proxy));
		for (String[] names : STORAGE_NAMES)
			setIfNotNull(names[0], new RegistryParameter(names[0], REGISTRY_PATH + names[1]).getFromRegistryIgnoreNotFound(proxy));
		// The password is kept apart from NAMES so that it is always read and written through the
		// encrypted registry parameter under "password".
		setIfNotNull(PASSWORD, getPasswordParameter().getFromRegistryIgnoreNotFound(proxy));
	}

	private DbmsParameters(Parameters parameters, DbProxy proxy, boolean mandatory) throws PssInternalException
	{
		m_proxy = proxy;
		m_mandatory = mandatory;
		for (String[] names : NAMES)
			setIfNotNull(names[0], parameters.getSimpleMap().get(names[0]));
		for (String[] names : STORAGE_NAMES)
			setIfNotNull(names[0], parameters.getSimpleMap().get(names[0]));
		setIfNotNull(PASSWORD, parameters.getSimpleMap().get(PASSWORD));
		// The DBA user and password come only from process parameters. They are in neither name
		// table, so setToRegistry never writes them and the registry constructor never has them.
		setIfNotNull("dbms-dba-user", parameters.getSimpleMap().get("dbms-dba-user"));
		setIfNotNull("dbms-dba-encrypted-password", parameters.getSimpleMap().get("dbms-dba-encrypted-password"));
	}

	private void setIfNotNull(String name, String value) throws PssInternalException
	{
		if (value != null)
			m_parameters.setParameter(name, value);
	}

	private String getValue(String name, boolean mandatory) throws PssInternalException
	{
		return m_parameters.getParameterValue(name, mandatory);
	}

	private static RegistryParameterEncrypted getPasswordParameter()
	{
		return new RegistryParameterEncrypted(PASSWORD, REGISTRY_PATH + "password", false);
	}

	//:-------
	//: Values:
	//:-------

	public DbType getDbmsType() throws PssInternalException
	{
		// The type is required even when m_mandatory is false. getSid,
		// isUsingWindowsAuthentication and the pool all call this, so a missing type makes them
		// throw.
		return new FactoryDbType().getByName(getValue(TYPE, true));
	}

	public String getDbmsServer() throws PssInternalException
	{
		return getValue(SERVER, m_mandatory);
	}

	public String getDbmsPort() throws PssInternalException
	{
		return getValue(PORT, m_mandatory);
	}

	public String getDbmsInstance() throws PssInternalException
	{
		return getValue(INSTANCE, m_mandatory);
	}

	/**
	 * @return the name that the schema and the pool connect to: the SID on Oracle, the database
	 *         on SQL Server
	 */
	private String getSid() throws PssInternalException
	{
		// On Oracle the instance value doubles as the SID, and "dbms-database" is ignored.
		if (getDbmsType() instanceof DbTypeOracle)
			return getDbmsInstance();
		return getValue(DATABASE, m_mandatory);
	}

	/**
	 * @return the Oracle service name, or null when the SID is used
	 */
	private String getDbmsService() throws PssInternalException
	{
		String service = getValue(SERVICE, false);
		// An empty service counts as absent, so no "service_name" line is written and the SID is
		// used.
		if (service == null || service.length() == 0)
			return null;
		return service;
	}

	public String getPwUser() throws PssInternalException
	{
		// The user may be missing when SQL Server uses Windows authentication.
		return getValue(USER, m_mandatory && !isUsingWindowsAuthentication());
	}

	public String getPwEncryptedPassword() throws PssInternalException
	{
		String password = getValue(PASSWORD, m_mandatory && !isUsingWindowsAuthentication());
		// Returns "" for a missing password, so the pool and the script always get a non-null
		// value.
		return password == null ? "" : password;
	}

	/**
	 * Only a SQL Server warehouse may use Windows authentication.
	 */
	public boolean isUsingWindowsAuthentication() throws PssInternalException
	{
		// A Windows authentication flag set for Oracle is ignored.
		if (!(getDbmsType() instanceof DbTypeSqlServer))
			return false;
		return m_parameters.getParameterValueAsBooleanWithDefault(WIN_AUTHENTICATION, false);
	}

	public boolean isManualSchema() throws PssInternalException
	{
		return m_parameters.getParameterValueAsBooleanWithDefault(MANUAL_SCHEMA, false);
	}

	//:-------
	//: Registry:
	//:-------

	/**
	 * Keeps the values in the registry of the proxy, where DbmsParameters(DbProxy) and the schema
	 * installer read them. The DBA user is not kept.
	 */
	public void setToRegistry() throws PssInternalException
	{
		// The directory is created before any value is written under it.
		RegistryWrapper.createDir(REGISTRY_PATH, m_proxy);
		for (String[] names : NAMES)
			setToRegistry(names);
		for (String[] names : STORAGE_NAMES)
			setToRegistry(names);
		// "sid" is derived from the type and is not read back by the registry constructor. It is
		// written on every call so that it follows a change of type.
		RegistryParameter sid = new RegistryParameter("sid", REGISTRY_PATH + "sid");
		sid.setValue(getSid());
		sid.setToRegistry(m_proxy);
		// Without a password nothing is written, so any password already in the registry stays.
		if (getValue(PASSWORD, false) != null)
		{
			RegistryParameterEncrypted password = getPasswordParameter();
			password.setValue(getValue(PASSWORD, false));
			password.setToRegistry(m_proxy);
		}
	}

	private void setToRegistry(String[] names) throws PssInternalException
	{
		String value = getValue(names[0], false);
		if (value == null)
			return;
		RegistryParameter parameter = new RegistryParameter(names[0], REGISTRY_PATH + names[1]);
		parameter.setValue(value);
		parameter.setToRegistry(m_proxy);
	}

	public void remove() throws PssInternalException
	{
		RegistryWrapper.delete(REGISTRY_PATH, m_proxy);
	}

	/**
	 * Puts the values that the registry of the process's proxy holds into the process parameters.
	 */
	public void loadParameters(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
	{
		// Reads the registry of the process's proxy; the values of this instance are not used.
		DbmsParameters stored = new DbmsParameters(process.getProxy());
		for (String[] names : NAMES)
			copyParameter(stored, process, names[0]);
		for (String[] names : STORAGE_NAMES)
			copyParameter(stored, process, names[0]);
		RegistryParameterEncrypted password = getPasswordParameter();
		// The password is copied only when the registry holds one; loadPasswords is passed on to
		// the encrypted parameter.
		if (password.getFromRegistryIgnoreNotFound(process.getProxy()) != null)
			password.setToParameter(process, loadPasswords);
	}

	private static void copyParameter(DbmsParameters stored, SetupProcess process, String name) throws PssInternalException
	{
		String value = stored.getValue(name, false);
		if (value != null)
			process.getParameters().setParameter(name, value);
	}

	//:-------
	//: Connection pool and database:
	//:-------

	/**
	 * Builds the "pw" connection pool of the proxy from these values, replacing the one there.
	 * @param ignoreErrors whether a failure is only traced
	 */
	public void createPool(boolean ignoreErrors) throws PssInternalException
	{
		RegistryConnectionPool registryConnectionPool = new RegistryConnectionPool(ConnectionPoolsDefinition.PW_POOL, m_proxy);
		// The old pool is removed before the try. If an error is then ignored, the proxy is left
		// with no "pw" pool at all.
		registryConnectionPool.remove();
		try
		{
			// Only PssInternalException is ignored. A missing or non-numeric port makes
			// Integer.parseInt throw NumberFormatException, which always propagates.
			addPool(getValue(TYPE, true), getValue(VERSION, false), getPwUser(), getPwEncryptedPassword(), getDbmsServer(),
					Integer.parseInt(getDbmsPort()), getSid(), getDbmsInstance(), getDbmsService(), isManualSchema(),
					isUsingWindowsAuthentication(), registryConnectionPool.getPrefixForCreatePool());
		}
		catch (PssInternalException e)
		{
			if (!ignoreErrors)
				throw e;
			SetupLogger.trace(e, "ignoring connection pool error - PW connection pool is not created");
		}
	}

	private static void addPool(String dbmsType, String version, String user, String encryptedPassword, String server, int port,
			String database, String instance, String serviceName, boolean manualMode, boolean osAuthentication, String prefix)
			throws PssInternalException
	{
		// The database argument is the SID from getSid. The last flag is the inverse of manual
		// mode.
		ConnectionPoolsDefinition.getInstance().addPool(ConnectionPoolsDefinition.PW_POOL, DBTypes.getDBType(dbmsType), version,
				user, encryptedPassword, server, port, database, 20, 10000, 0, false, false, instance, serviceName, prefix,
				manualMode, osAuthentication, !manualMode);
	}

	/**
	 * Builds the "pw" connection pool in the registry of this JVM (the "create-pw-pool" request).
	 * The password arrives encrypted; passwordOut is not used by this pool.
	 */
	public static void createPoolOnLocalJvm(String dbmsType, String version, String user, String encryptedPassword, String server,
			int port, String database, String instance, String serviceName, String passwordOut, boolean manualMode,
			boolean osAuthentication) throws PssInternalException
	{
		// The prefix is empty, unlike createPool, which takes it from the proxy's pool registry
		// entry.
		addPool(dbmsType, version, user, encryptedPassword, server, port, database, instance, serviceName, manualMode,
				osAuthentication, "");
	}

	/**
	 * Moves the warehouse to the database that the parameters name: keeps the values in the
	 * registry of the proxy and builds the "pw" pool of this JVM again.
	 */
	public static void updatePoolOnLocalJvm(Parameters parameters, DbProxy proxy) throws PssInternalException
	{
		DbmsParameters stored = new DbmsParameters(proxy);
		// The overlay is built with mandatory false and holds only the values present in
		// parameters, because null values are skipped. The result keeps m_mandatory true from the
		// registry constructor.
		stored.m_parameters.update(new DbmsParameters(parameters, proxy, false).m_parameters);
		// The merged values reach the registry before the pool is removed. A failure after removal
		// propagates and leaves no "pw" pool.
		stored.setToRegistry();
		new RegistryConnectionPool(ConnectionPoolsDefinition.PW_POOL, proxy).remove();
		addPool(stored.getValue(TYPE, true), stored.getValue(VERSION, false), stored.getPwUser(), stored.getPwEncryptedPassword(),
				stored.getDbmsServer(), Integer.parseInt(stored.getDbmsPort()), stored.getSid(), stored.getDbmsInstance(),
				stored.getDbmsService(), stored.isManualSchema(), stored.isUsingWindowsAuthentication(), "");
	}

	/**
	 * Connects to the database and reads its version (the "get-pw-version" request).
	 * @param mandatory whether a failure is an error; else an empty version is returned
	 * @param driverKey the DBMS type whose driver connects
	 */
	public static String getDbVersionOnLocalJvm(boolean mandatory, String user, String password, String url, boolean isOracle,
			boolean isWinAuth, String driverKey) throws PssInternalException
	{
		Connection connection = null;
		try
		{
			// Loads the driver class so that DriverManager can find a driver for the URL.
			Class.forName(JdbcUrlBuilder.getDriverClassName(driverKey));
			Properties properties = new Properties();
			// With Windows authentication no user or password property is sent.
			if (!isWinAuth)
			{
				properties.put("user", user);
				properties.put("password", password);
			}
			// Driver.connect returns null when the driver does not accept the URL. That case is
			// turned into an exception so it follows the same mandatory rule.
			connection = DriverManager.getDriver(url).connect(url, properties);
			if (connection == null)
				throw new InfraException(null, "no driver accepts the url " + url);
			// Any type that is not Oracle is read as SQL Server.
			return ConnectionPoolsDefinition.getInstance().getDbmsVersion(connection, isOracle ? DBTypes.ORACLE_NAME : DBTypes.MS_SQL_NAME);
		}
		catch (Exception e)
		{
			// Every failure, including the driver lookup and the null connection, ends here. With
			// mandatory false the caller gets "".
			if (mandatory)
				throw new InfraException(e, "unable to connect to the PW database " + url);
			SetupLogger.trace(e, "ignoring PW database connection error");
			return "";
		}
		finally
		{
			// A failure to close is dropped so it cannot replace the returned version or the
			// thrown exception.
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Connects to the database with the DBA user when one is given (else with the PW user) and
	 * sets the version that it reads into the process parameters.
	 * @param ignoreErrors whether a failed connection is only traced
	 */
	public void verifyDb(boolean ignoreErrors) throws PssInternalException
	{
		String user = getValue("dbms-dba-user", false);
		String encryptedPassword = getValue("dbms-dba-encrypted-password", false);
		// The DBA user wins when present. Its password may still be null, which gives an empty
		// password below.
		if (user == null)
		{
			user = getPwUser();
			encryptedPassword = getPwEncryptedPassword();
		}
		// Only a non-empty password is decrypted; null or "" become "".
		String password = (encryptedPassword == null || encryptedPassword.length() == 0) ? "" : new I3Encrypt().decrypt(encryptedPassword);
		String type = getValue(TYPE, true);
		boolean winAuth = isUsingWindowsAuthentication();
		String url;
		try
		{
			// Integer.parseInt throws NumberFormatException for a missing or non-numeric port;
			// only InvalidDbmsTypeException is wrapped.
			url = JdbcUrlBuilder.getJdbcUrl(DBTypes.getDBType(type), getDbmsServer(), Integer.parseInt(getDbmsPort()), getSid(), null,
					null, getDbmsInstance(), user, password, getDbmsService(), Boolean.toString(winAuth));
		}
		catch (InvalidDbmsTypeException e)
		{
			throw new PssInternalException(e);
		}
		// ignoreErrors inverts into mandatory: with it set, a failed connection yields "".
		String version = getDbVersionOnLocalJvm(!ignoreErrors, user, password, url, getDbmsType() instanceof DbTypeOracle, winAuth, type);
		// Needs a process-built instance. The "" of an ignored failure is never written, so an
		// earlier version stays.
		if (m_process != null && version.length() > 0)
			m_process.getParameters().setParameter(VERSION, version);
	}

	/**
	 * Adds the connection to the input of a schema script.
	 * @param addDbaUser whether the DBA user and password are added
	 * @param addStorage whether the tablespaces or SQL Server files are added
	 */
	public void addParametersForScript(ScriptInput input, boolean addDbaUser, boolean addStorage) throws PssInternalException
	{
		input.addLine("dbms", getValue(TYPE, true));
		input.addLine("host", getDbmsServer());
		input.addLine("port", getDbmsPort());
		input.addLine("sid", getSid());
		if (getDbmsService() != null)
			input.addLine("service_name", getDbmsService());
		// Oracle sends its instance only as "sid"; SQL Server also sends it as "instanceName".
		if (getDbmsType() instanceof DbTypeSqlServer)
			input.addLine("instanceName", getDbmsInstance());
		input.addLine("use_win_authentication", isUsingWindowsAuthentication());
		// With Windows authentication the user and password lines are left out.
		if (!isUsingWindowsAuthentication())
		{
			input.addLine("userid", getPwUser());
			input.addPasswordLine("password", getPwEncryptedPassword());
		}
		// Missing or false gives "0".
		input.addLine("use_partitioned", m_parameters.getParameterValueAsBooleanWithDefault(PARTITIONED, false) ? "1" : "0");
		if (getValue(VERSION, false) != null)
			input.addLine("version", getValue(VERSION, false));
		if (addDbaUser && getValue("dbms-dba-user", false) != null)
		{
			input.addLine("dbauserid", getValue("dbms-dba-user", false));
			// Once a DBA user is present its password is required; a missing one throws here.
			input.addPasswordLine("dbapassword", getValue("dbms-dba-encrypted-password", true));
		}
		if (addStorage)
		{
			for (String[] names : STORAGE_NAMES)
			{
				// Storage values go out under their registry names, and only those present.
				if (getValue(names[0], false) != null)
					input.addLine(names[1], getValue(names[0], false));
			}
		}
	}

	//:-------
	//: Static API:
	//:-------

	public static boolean isOracleEnvironment(DbProxy proxy) throws PssInternalException
	{
		// Reads the registry on every call; nothing is cached.
		return new DbmsParameters(proxy).getDbmsType() instanceof DbTypeOracle;
	}

	public static boolean isWindowsAuthentication(DbProxy proxy) throws PssInternalException
	{
		return new DbmsParameters(proxy).isUsingWindowsAuthentication();
	}

	/**
	 * Points the warehouse of the proxy at a renamed server: the DBMS server, and a SQL Server
	 * instance named after the server, change; the pool is built again.
	 */
	public static void rename(DbProxy proxy, String oldName, String newName, boolean ignoreErrors) throws PssInternalException
	{
		DbmsParameters parameters = new DbmsParameters(proxy);
		String server = parameters.getValue(SERVER, false);
		// The match is case-insensitive. For another server nothing is written and the pool is
		// left as it is.
		if (server == null || !server.equalsIgnoreCase(oldName))
			return;
		parameters.m_parameters.setParameter(SERVER, newName);
		// An Oracle instance, or a missing one, is left unchanged.
		if (parameters.getDbmsType() instanceof DbTypeSqlServer && parameters.getValue(INSTANCE, false) != null)
			parameters.m_parameters.setParameter(INSTANCE, getUpdateSqlInstanceName(parameters.getValue(INSTANCE, false), oldName, newName));
		parameters.setToRegistry();
		parameters.createPool(ignoreErrors);
	}

	/**
	 * A SQL Server instance name starts with its server's name: "SERVER", "SERVER\INSTANCE" or
	 * "SERVER,PORT". For example "OLD\INST" becomes "NEW\INST"; a name of another server is
	 * returned as is.
	 */
	public static String getUpdateSqlInstanceName(String instanceName, String oldName, String newName)
	{
		// A SQL Server instance with no instance part is just the server name.
		if (instanceName.equalsIgnoreCase(oldName))
			return newName;
		// The length check keeps charAt in range. For example, "OLDER\X" with old name "OLD"
		// matches the prefix, but 'E' is no separator, so it is returned unchanged.
		if (instanceName.length() > oldName.length() && instanceName.substring(0, oldName.length()).equalsIgnoreCase(oldName))
		{
			char separator = instanceName.charAt(oldName.length());
			if (separator == '\\' || separator == ',')
				return newName + instanceName.substring(oldName.length());
		}
		return instanceName;
	}
}
