/*
 * Stores proxy records (alias, full name, port, two relay flags, URL, enabled flag) as
 * integer-keyed database objects whose SQL lives in one XML query file. The base class drives
 * persistence through the overridden hooks: loadObject turns a result row into fields, and
 * fillObjectProperties writes the fields back as named parameters, with booleans converted through
 * DbField indications. Every accessor calls load() before it reads or assigns a field. The static
 * finders resolve a proxy by id, alias or name and port, but return the PmdbManager's proxy while
 * that manager is not ready. add, update and delete each end by requesting a cache refresh.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbProxy extends DatabaseObjectKeyInteger {
	/**
	 * Name of the XML file that holds this class's named queries; loadByQuery and cleanDeleted
	 * pass it as well, so all proxy SQL comes from this one file.
	 */
	private final static String QUERIES_FILE = "in_db_proxy.xml";

	/**
	 * These column names serve both as row keys in loadObject and as parameter names in
	 * fillObjectProperties, so a rename must match the query file.
	 */
	public static final String ID = "PROXY_ID";
	public static final String ALIAS = "PROXY_ALIAS";
	public static final String FULL_NAME = "PROXY_FULL_NAME";
	public static final String PORT = "PROXY_PORT";
	public static final String RELAY_TO_SERVERS = "PROXY_RELAY_TO_SERVERS";
	public static final String RELAY_TO_MAIN = "PROXY_RELAY_TO_MAIN";
	public static final String URL = "PROXY_URL";
	public static final String ENABLED = "PROXY_ENABLED";
	
	public static final int PROXY_ALL_ID = -1;

	private String m_alias;
	private String m_fullName;
	private int m_port;
	private boolean m_relayToServers;
	private boolean m_relayToMain;
	private String m_url;
	private boolean m_enabled;

	public DbProxy() throws PssInternalException {
		super();
	}

	public DbProxy(int id, boolean addMode) {
		super(id, addMode);
	}

	public DbProxy(HashMap<String, String> row, String prefix) throws PssInternalException {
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
	protected void fillObjectProperties(Parameters properties, boolean isForDb)
			throws PssInternalException {
		// isForDb is not consulted: the same seven values are written on every call.
		properties.setParameter(ALIAS, m_alias);
		properties.setParameter(FULL_NAME, m_fullName);
		properties.setParameter(PORT, m_port);
		// Booleans go out through DbField.toIndication and come back in loadObject through
		// DbField.getIndication, so the stored form is always the one DbField defines.
		properties.setParameter(RELAY_TO_SERVERS, DbField.toIndication(m_relayToServers));
		properties.setParameter(RELAY_TO_MAIN, DbField.toIndication(m_relayToMain));
		properties.setParameter(URL, m_url);
		properties.setParameter(ENABLED, DbField.toIndication(m_enabled));
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion)
			throws PssInternalException {
		m_alias = dbResult.get(ALIAS);
		m_fullName = dbResult.get(FULL_NAME);
		// Integer.parseInt throws NumberFormatException when the port column is null or not
		// numeric, so a row without a usable port fails the whole load.
		m_port = Integer.parseInt(dbResult.get(PORT));
		m_relayToServers = new DbField(dbResult.get(RELAY_TO_SERVERS)).getIndication();
		m_relayToMain = new DbField(dbResult.get(RELAY_TO_MAIN)).getIndication();
		m_url = dbResult.get(URL);
		m_enabled = new DbField(dbResult.get(ENABLED)).getIndication();
		
		return true;
	}
	
	/**
	 * Each getter and setter calls load() before touching its field, so the stored values are in
	 * place before one of them is read or replaced.
	 */
	public void setAlias(String alias) throws PssInternalException {
		load();
		m_alias = alias;
	}
	
	public String getAlias() throws PssInternalException {
		load();
		return m_alias;
	}
	
	public void setFullName(String fullName) throws PssInternalException {
		load();
		m_fullName = fullName;
	}
	
	public String getFullName() throws PssInternalException {
		load();
		return m_fullName;
	}
	
	public String getUrl() throws PssInternalException {
		load();
		return m_url;
	}

	public void setUrl(String url) throws PssInternalException {
		load();
		m_url = url;
	}

	public int getPort() throws PssInternalException {
		load();
		return m_port;
	}
	
	public void setPort(int port) throws PssInternalException {
		load();
		m_port = port;
	}
	
	public boolean getRelayToServers() throws PssInternalException {
		load();
		return m_relayToServers;
	}
	
	public void setRelayToServers(boolean relayToServers) throws PssInternalException {
		load();
		m_relayToServers = relayToServers;
	}
	
	public boolean getRelayToMain() throws PssInternalException {
		load();
		return m_relayToMain;
	}
	
	public void setRelayToMain(boolean relayToMain) throws PssInternalException {
		load();
		m_relayToMain = relayToMain;
	}
	
	public void setEnabled(boolean enabled) throws PssInternalException {
		load();
		m_enabled = enabled;
	}
	
	public boolean getEnabled() throws PssInternalException {
		load();
		return m_enabled;
	}

	public static DbProxy loadById(int id, boolean mandatory) throws PssInternalException {
	    //The infra DB may not be ready; fall back to the proxy held by the manager.
	    PmdbManager pmdbManager = PmdbManager.getInstance();
	    
	    // While the manager is not ready, the id and the mandatory flag are ignored and the
	    // manager's proxy is returned, whatever id it carries.
	    if (!pmdbManager.isReady()) {
	    	return pmdbManager.getProxy();
	    }
	
	    // The instance is built in non-add mode from the id alone; loadObjectFromDb fills it and
	    // receives the mandatory flag.
	    DbProxy dbProxy = new DbProxy(id, false);
	    return (DbProxy) dbProxy.loadObjectFromDb(mandatory);
	}
	
	@Override
	protected boolean isBindVariables() {
		return true;
	}
	
	/**
	 * Shared by the alias finder and the name-and-port finder. It runs the named query with
	 * positional binds, reads PROXY_ID from the first row only, and returns an unloaded DbProxy
	 * for that id, whose fields are read on the first accessor call.
	 */
	private static DbProxy loadByQuery(String queryName, QuickBind bind, boolean mandatory) throws PssInternalException {
		PmdbManager pmdbManager = PmdbManager.getInstance();
		if (!pmdbManager.isReady()) {
			return pmdbManager.getProxy();
		}
		
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		
		if (!query.skipToNextRow()) {
			// When nothing matches, mandatory callers get a DatabaseException that logs the bind
			// values, and the others get null.
			if (mandatory) {
				DatabaseException e = new DatabaseException(null, "proxy not found");
				e.addLogAdditionalParameter(bind);
				throw e;
			}
			return null;
		}
		Integer id = Integer.valueOf(query.getCurrentRowColumnValueAsInteger(ID));
		return new DbProxy(id.intValue(), false);		
	}
	
	public static DbProxy loadByAlias(String alias, boolean mandatory) throws PssInternalException {
		QuickBind bind = new QuickBind();		
		bind.add(alias);
		return loadByQuery("GetProxyIdByAlias", bind, mandatory);
	}

	public static DbProxy loadByNameAndPort(String fullName, int port, boolean mandatory) throws PssInternalException {
		QuickBind bind = new QuickBind();		
		// Binds are positional: full name first, then port, which must match the placeholder order
		// of GetProxyIdByNameAndPort.
		bind.add(fullName);
		bind.add(port);
		return loadByQuery("GetProxyIdByNameAndPort", bind, mandatory);
	}
	
	public static DbProxy loadFirst() throws PssInternalException {
		// Loads the whole proxy set and returns whichever proxy DbProxies.getFirst picks.
		DbProxies proxies = DbProxies.loadAll(false);
		return proxies.getFirst();
	}
	
	public static void cleanDeleted() throws PssInternalException {
		// Delegates to the shared cleanup, passing this class's query file.
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
	
	/**
	 * The cache refresh runs only after the base update returns; if the update throws, no refresh
	 * is requested. add and delete use the same order.
	 */
	public synchronized void update() throws PssInternalException {
		super.update();
		updateCache();
	}
	
	public void add() throws PssInternalException {
		super.add();
		updateCache();
	}
	
	public void delete() throws PssInternalException {
		super.delete();
		updateCache();
	}
	
	private void updateCache() throws PssInternalException {
		// A new CacheUpdate is created for each change, and the refresh is requested through it.
		CacheUpdate update = new CacheUpdate();
		update.refreshUpdate();
	}
}
