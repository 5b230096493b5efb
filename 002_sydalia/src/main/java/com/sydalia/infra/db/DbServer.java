/*
 * Maps one row of the server table to a lazily filled object and offers ways to find servers by
 * id, name, full name, port and proxy. loadObject turns the string row into typed fields, with
 * database nulls becoming null or 0. fillObjectProperties writes the fields back as named
 * parameters, storing flags as DbField indications and OS values by their database names. The
 * finders return a server that holds only an id, so reading its fields later may cost a database
 * read. Related installations and instances are fetched through their own list classes each time
 * they are asked for.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.os.OsVersion;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * A server row in the infra DB, keyed by an integer id: the machine that a proxy reaches, its
 * listener address and port, its installation folder and its operating system details. Every
 * accessor calls load() first, so a lazily constructed server fills all fields before one is read
 * or overwritten.
 */
public class DbServer extends DatabaseObjectKeyInteger {
	/**
	 * Name of the XML file holding this class's named queries; cleanDeleted also passes it on.
	 */
	private static final String QUERIES_FILE = "in_db_server.xml";

	/**
	 * Column names, used as keys when reading the row map and as parameter names when writing; ID
	 * is also the key field and the column loadByQuery reads.
	 */
	public static final String ID = "SERVER_ID";
	public static final String PROXY = "SERVER_PROXY";
	public static final String NAME = "SERVER_NAME";
	public static final String FULL_NAME = "SERVER_FULL_NAME";
	public static final String PORT = "SERVER_PORT";
	public static final String INSTALLATION_FOLDER = "SERVER_INSTALLATION_FOLDER";
	public static final String OS_FLAVOR = "SERVER_OS_FLAVOR";
	public static final String OS_TYPE = "SERVER_OS_TYPE";
	public static final String OS_VERSION = "SERVER_OS_VERSION";
	public static final String OS_HARDWARE_MODEL = "SERVER_OS_HARDWARE_MODEL";
	public static final String BITS = "SERVER_BITS";
	public static final String CPUS = "SERVER_CPUS";
	public static final String CORES = "SERVER_CORES";
	public static final String VM = "SERVER_VM";
	public static final String ENABLED = "SERVER_ENABLED";
	public static final String MONITORED = "SERVER_MONITORED";
	public static final String RELAY = "SERVER_RELAY";
	public static final String JRE = "SERVER_JRE";
	public static final String BIND = "SERVER_BIND";
	public static final String CONSUMER = "SERVER_CONSUMER";
	public static final String CONSUME_TARGET = "SERVER_CONSUME_TARGET";
	public static final String SSL = "SERVER_SSL";
	public static final String SSL_PORT = "SERVER_SSL_PORT";
	public static final String CLEAN_VERSION = "SERVER_CLEAN_VERSION";

	/**
	 * Holds the proxy as loadObject builds it, from the id with addMode false;
	 * fillObjectProperties writes back only that id.
	 */
	private DbProxy m_proxy;
	private String m_name;
	private String m_fullName;
	private int m_port;
	private String m_installationFolder;
	/**
	 * The OS fields stay null when their column is a database null; otherwise flavor and type are
	 * looked up by database name and the version is built from the raw string.
	 */
	private OsFlavor m_osFlavor;
	private OsType m_osType;
	private OsVersion m_osVersion;
	private String m_osHardwareModel;
	/**
	 * bits, cpus and cores read 0 from a null column, so a stored 0 cannot be told apart from an
	 * unknown value.
	 */
	private int m_bits;
	private int m_cpus;
	private int m_cores;
	/**
	 * The flags are read and written through DbField indications rather than as plain booleans.
	 */
	private boolean m_vm;
	private boolean m_enabled;
	private boolean m_monitored;
	private boolean m_relay;
	private boolean m_jre;
	private boolean m_bind;
	private boolean m_consumer;
	private String m_consumeTarget;
	private boolean m_ssl;
	/**
	 * Like the other counts, 0 when the column is null, and written back as that 0.
	 */
	private int m_sslPort;
	private String m_cleanVersion;

	public DbServer() throws PssInternalException {
		super();
	}

	/**
	 * Makes a server known only by its id; addMode goes to the base class, and the finders of this
	 * class pass false.
	 */
	public DbServer(int id, boolean addMode) {
		super(id, addMode);
	}

	/**
	 * Builds the server from a row already read; prefix is handed to the base class together with
	 * the row.
	 */
	public DbServer(HashMap<String, String> row, String prefix) throws PssInternalException {
		super(row, prefix);
	}

	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}

	@Override
	protected String getIdField() {
		return ID;
	}

	@Override
	protected boolean isUpdatable() {
		return true;
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		properties.setParameter(PROXY, m_proxy.getId());
		properties.setParameter(NAME, m_name);
		properties.setParameter(FULL_NAME, m_fullName);
		properties.setParameter(PORT, m_port);
		properties.setParameter(INSTALLATION_FOLDER, DbField.wrapNullable(m_installationFolder, isForDb));
		// A missing OS value reaches wrapNullable as null; otherwise its database name is stored,
		// the same name loadObject looks up.
		properties.setParameter(OS_FLAVOR, DbField.wrapNullable(m_osFlavor == null ? null : m_osFlavor.getDbName(), isForDb));
		properties.setParameter(OS_TYPE, DbField.wrapNullable(m_osType == null ? null : m_osType.getDbName(), isForDb));
		// The version goes out as its raw string, which loadObject turns back into an OsVersion.
		properties.setParameter(OS_VERSION, DbField.wrapNullable(m_osVersion == null ? null : m_osVersion.getRaw(), isForDb));
		properties.setParameter(OS_HARDWARE_MODEL, DbField.wrapNullable(m_osHardwareModel, isForDb));
		properties.setParameter(BITS, m_bits);
		properties.setParameter(CPUS, m_cpus);
		properties.setParameter(CORES, m_cores);
		// Booleans become indications through DbField, mirroring getIndication in loadObject.
		properties.setParameter(VM, DbField.toIndication(m_vm));
		properties.setParameter(ENABLED, DbField.toIndication(m_enabled));
		properties.setParameter(MONITORED, DbField.toIndication(m_monitored));
		properties.setParameter(RELAY, DbField.toIndication(m_relay));
		properties.setParameter(JRE, DbField.toIndication(m_jre));
		properties.setParameter(BIND, DbField.toIndication(m_bind));
		properties.setParameter(CONSUMER, DbField.toIndication(m_consumer));
		properties.setParameter(CONSUME_TARGET, DbField.wrapNullable(m_consumeTarget, isForDb));
		properties.setParameter(SSL, DbField.toIndication(m_ssl));
		properties.setParameter(SSL_PORT, m_sslPort);
		properties.setParameter(CLEAN_VERSION, DbField.wrapNullable(m_cleanVersion, isForDb));
	}

	/**
	 * PROXY and PORT must be numeric; the other numbers and the os columns may be database nulls.
	 */
	@Override
	protected boolean loadObject(HashMap<String, String> results, UpdateVersion fromVersion) throws PssInternalException {
		// The row holds only the proxy id, so a DbProxy with addMode false is built around it.
		m_proxy = new DbProxy(Integer.parseInt(results.get(PROXY)), false);
		// Name and full name are taken as given, with no null check, unlike the nullable text
		// columns below.
		m_name = results.get(NAME);
		m_fullName = results.get(FULL_NAME);
		m_port = Integer.parseInt(results.get(PORT));
		m_installationFolder = nullable(results.get(INSTALLATION_FOLDER));
		// s is reused for the three OS columns: each is null-checked, then converted, so a null
		// column leaves its field null.
		String s = nullable(results.get(OS_FLAVOR));
		m_osFlavor = s == null ? null : new FactoryOsFlavor().getByDbName(s);
		s = nullable(results.get(OS_TYPE));
		m_osType = s == null ? null : new FactoryOsType().getByDbName(s);
		s = nullable(results.get(OS_VERSION));
		m_osVersion = s == null ? null : new OsVersion(s);
		m_osHardwareModel = nullable(results.get(OS_HARDWARE_MODEL));
		// toInt maps a null column to 0; for example, a null CPUS gives m_cpus 0, which
		// fillObjectProperties later writes as 0.
		m_bits = toInt(results.get(BITS));
		m_cpus = toInt(results.get(CPUS));
		m_cores = toInt(results.get(CORES));
		m_vm = new DbField(results.get(VM)).getIndication();
		m_enabled = new DbField(results.get(ENABLED)).getIndication();
		m_monitored = new DbField(results.get(MONITORED)).getIndication();
		m_relay = new DbField(results.get(RELAY)).getIndication();
		m_jre = new DbField(results.get(JRE)).getIndication();
		m_bind = new DbField(results.get(BIND)).getIndication();
		m_consumer = new DbField(results.get(CONSUMER)).getIndication();
		m_consumeTarget = nullable(results.get(CONSUME_TARGET));
		m_ssl = new DbField(results.get(SSL)).getIndication();
		m_sslPort = toInt(results.get(SSL_PORT));
		m_cleanVersion = nullable(results.get(CLEAN_VERSION));
		// Returns true in each case that reaches this line; a bad number throws
		// NumberFormatException before it.
		return true;
	}

	private String nullable(String value) {
		// isNull comes from the base class and decides what counts as a database null.
		return isNull(value) ? null : value;
	}

	private int toInt(String value) {
		// Null gives 0; any other value must parse as an int, or NumberFormatException is thrown.
		return isNull(value) ? 0 : Integer.parseInt(value);
	}

	/**
	 * Runs a named query and returns a server that holds only the id of the first row. When there
	 * is no row, mandatory true throws InfraException and mandatory false returns null.
	 */
	private static DbServer loadByQuery(String queryName, QuickBind bind, boolean mandatory) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		// Only the first row is used; any further matches are ignored.
		if (!query.skipToNextRow()) {
			if (mandatory) {
				// The bind values are appended to the message to show which lookup failed.
				throw new InfraException(null, "server not found\n" + bind);
			}
			return null;
		}
		// The id column is read as an integer; the rest of this row is not used.
		return new DbServer(query.getCurrentRowColumnValueAsInteger(ID), false);
	}

	public static DbServer loadById(int id, boolean mandatory) throws PssInternalException {
		// The id is set before the load, and loadObjectFromDb gets mandatory to decide what
		// happens when no row exists; its result is cast back to DbServer.
		DbServer server = new DbServer(id, false);
		return (DbServer) server.loadObjectFromDb(mandatory);
	}

	public static DbServer loadByProxyAndName(DbProxy dbProxy, String name, boolean includeUnmonitored, boolean mandatory) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(name);
		bind.add(dbProxy);
		// Inverted as in each finder of this class: includeUnmonitored false binds true.
		bind.add(!includeUnmonitored);
		return loadByQuery("GetServerByProxyAndName", bind, mandatory);
	}

	public static DbServer loadByProxyAndFullName(DbProxy dbProxy, String fullName, boolean includeUnmonitored, boolean mandatory) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(fullName);
		bind.add(dbProxy);
		bind.add(!includeUnmonitored);
		return loadByQuery("GetServerByProxyAndFullName", bind, mandatory);
	}

	public static DbServer loadByProxyFullNameAndPort(DbProxy dbProxy, String fullName, int port, boolean includeUnmonitored, boolean mandatory) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(fullName);
		bind.add(port);
		bind.add(dbProxy);
		bind.add(!includeUnmonitored);
		return loadByQuery("GetServerByProxyFullNameAndPort", bind, mandatory);
	}

	public static DbServer loadByFullNameAndPort(String fullName, int port, boolean includeUnmonitored, boolean mandatory) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(fullName);
		bind.add(port);
		bind.add(!includeUnmonitored);
		return loadByQuery("GetServerByFullNameAndPort", bind, mandatory);
	}

	public static DbServer loadByNameGlobal(String name, boolean includeUnmonitored, boolean mandatory) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(name);
		bind.add(!includeUnmonitored);
		return loadByQuery("GetServerByNameGlobal", bind, mandatory);
	}

	public static DbServer loadByFullNameGlobal(String fullName, boolean includeUnmonitored, boolean mandatory) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(fullName);
		bind.add(!includeUnmonitored);
		return loadByQuery("GetServerByFullNameGlobal", bind, mandatory);
	}

	/**
	 * @return the server of that name when exactly one server, on any proxy, has it; else null
	 */
	public static DbServer loadByNameIfOnlyOne(String name, boolean onlyWithBa, boolean includeUnmonitored) throws PssInternalException {
		// onlyWithBa is passed straight to DbServers.loadByName and has no other use here.
		DbServers servers = DbServers.loadByName(name, onlyWithBa, includeUnmonitored);
		// Zero matches and two or more both give null, so null does not tell a missing name from
		// an ambiguous one.
		if (servers.size() != 1) {
			return null;
		}
		return servers.getFirst();
	}

	public static void cleanDeleted() throws PssInternalException {
		// Passes this class's queries file to the inherited cleanDeleted.
		cleanDeleted(QUERIES_FILE);
	}

	@Override
	protected boolean isBindVariables() {
		return true;
	}

	@Override
	public String getNiceDescription() throws PssInternalException {
		// Each getter may trigger load(); for name db1, full name db1-host and port 1521 the text
		// is "server db1 (db1-host:1521)".
		return "server " + getName() + " (" + getFullName() + ":" + getPort() + ")";
	}

	public DbInstallations getInstallations(boolean includeUnmonitored) throws PssInternalException {
		// Nothing is cached: each call asks DbInstallations for a fresh list, and the same holds
		// for getInstances.
		return DbInstallations.loadByServer(this, includeUnmonitored);
	}

	public DbInstances getInstances(boolean includeUnmonitored) throws PssInternalException {
		return DbInstances.loadByServer(this, includeUnmonitored);
	}

	public DbProxy getProxy() throws PssInternalException {
		load();
		return m_proxy;
	}

	/**
	 * The proxy set here is what fillObjectProperties stores by id, so it must not be null before
	 * the object is written.
	 */
	public void setProxy(DbProxy proxy) throws PssInternalException {
		load();
		m_proxy = proxy;
	}

	public String getName() throws PssInternalException {
		load();
		return m_name;
	}

	public void setName(String name) throws PssInternalException {
		load();
		m_name = name;
	}

	public String getFullName() throws PssInternalException {
		load();
		return m_fullName;
	}

	public void setFullName(String fullName) throws PssInternalException {
		load();
		m_fullName = fullName;
	}

	public int getPort() throws PssInternalException {
		load();
		return m_port;
	}

	/**
	 * Only the plain port changes; the SSL port is a separate field.
	 */
	public void setPort(int port) throws PssInternalException {
		load();
		m_port = port;
	}

	public String getInstallationFolder() throws PssInternalException {
		load();
		return m_installationFolder;
	}

	public void setInstallationFolder(String installationFolder) throws PssInternalException {
		load();
		m_installationFolder = installationFolder;
	}

	/**
	 * Null when the row had no flavor and none has been set since.
	 */
	public OsFlavor getOsFlavor() throws PssInternalException {
		load();
		return m_osFlavor;
	}

	public void setOsFlavor(OsFlavor osFlavor) throws PssInternalException {
		load();
		m_osFlavor = osFlavor;
	}

	public OsType getOsType() throws PssInternalException {
		load();
		return m_osType;
	}

	public void setOsType(OsType osType) throws PssInternalException {
		load();
		m_osType = osType;
	}

	public OsVersion getOsVersion() throws PssInternalException {
		load();
		return m_osVersion;
	}

	public void setOsVersion(OsVersion osVersion) throws PssInternalException {
		load();
		m_osVersion = osVersion;
	}

	public String getOsHardwareModel() throws PssInternalException {
		load();
		return m_osHardwareModel;
	}

	public void setOsHardwareModel(String osHardwareModel) throws PssInternalException {
		load();
		m_osHardwareModel = osHardwareModel;
	}

	public int getBits() throws PssInternalException {
		load();
		return m_bits;
	}

	public void setBits(int bits) throws PssInternalException {
		load();
		m_bits = bits;
	}

	public int getCpus() throws PssInternalException {
		load();
		return m_cpus;
	}

	public void setCpus(int cpus) throws PssInternalException {
		load();
		m_cpus = cpus;
	}

	public int getCores() throws PssInternalException {
		load();
		return m_cores;
	}

	public void setCores(int cores) throws PssInternalException {
		load();
		m_cores = cores;
	}

	public boolean getVm() throws PssInternalException {
		load();
		return m_vm;
	}

	public void setVm(boolean vm) throws PssInternalException {
		load();
		m_vm = vm;
	}

	public boolean getEnabled() throws PssInternalException {
		load();
		return m_enabled;
	}

	public void setEnabled(boolean enabled) throws PssInternalException {
		load();
		m_enabled = enabled;
	}

	public boolean getMonitored() throws PssInternalException {
		load();
		return m_monitored;
	}

	public void setMonitored(boolean monitored) throws PssInternalException {
		load();
		m_monitored = monitored;
	}

	public boolean getRelay() throws PssInternalException {
		load();
		return m_relay;
	}

	public void setRelay(boolean relay) throws PssInternalException {
		load();
		m_relay = relay;
	}

	public boolean getJre() throws PssInternalException {
		load();
		return m_jre;
	}

	public void setJre(boolean jre) throws PssInternalException {
		load();
		m_jre = jre;
	}

	public boolean getBind() throws PssInternalException {
		load();
		return m_bind;
	}

	public void setBind(boolean bind) throws PssInternalException {
		load();
		m_bind = bind;
	}

	public boolean getConsumer() throws PssInternalException {
		load();
		return m_consumer;
	}

	public void setConsumer(boolean consumer) throws PssInternalException {
		load();
		m_consumer = consumer;
	}

	public String getConsumeTarget() throws PssInternalException {
		load();
		return m_consumeTarget;
	}

	public void setConsumeTarget(String consumeTarget) throws PssInternalException {
		load();
		m_consumeTarget = consumeTarget;
	}

	public boolean getSsl() throws PssInternalException {
		load();
		return m_ssl;
	}

	public void setSsl(boolean ssl) throws PssInternalException {
		load();
		m_ssl = ssl;
	}

	/**
	 * 0 here may mean the column was null, as toInt gives 0 for a null.
	 */
	public int getSslPort() throws PssInternalException {
		load();
		return m_sslPort;
	}

	public void setSslPort(int sslPort) throws PssInternalException {
		load();
		m_sslPort = sslPort;
	}

	public String getCleanVersion() throws PssInternalException {
		load();
		return m_cleanVersion;
	}

	public void setCleanVersion(String cleanVersion) throws PssInternalException {
		load();
		m_cleanVersion = cleanVersion;
	}
}
