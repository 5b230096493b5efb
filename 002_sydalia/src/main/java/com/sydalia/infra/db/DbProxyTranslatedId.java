/*
 * Maps an entity's id on the main side to its id inside a given proxy, one mapping per proxy, main
 * id and entity type. The key is the composite string "proxyId-idMain-type". Because no single id
 * column exists, the class builds its own by-id, update and delete queries, which bind the key
 * parts in a fixed order. addFieldsForComplexId reuses fillObjectProperties for the same purpose.
 * Static finders look a mapping up from the main side (load) or from the proxy side
 * (loadByProxyAndProxyId).
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbProxyTranslatedId extends DatabaseObjectKeyString {
	private final static String QUERIES_FILE = "in_db_proxy_translated_id.xml";
	
	public static final String ID_MAIN = "ID_MAIN";
	public static final String ID_PROXY = "ID_PROXY";
	public static final String PROXY = "PROXY";
	public static final String ENTITY_TYPE = "TYPE";

	/**
	 * Main-side entity id; one of the three key parts, together with the proxy and the entity
	 * type.
	 */
	private int m_idMain;
	private DbProxy m_proxy;
	/**
	 * Proxy-side id of the same entity. It is the only value outside the key and the only one
	 * setIdProxy changes.
	 */
	private int m_idProxy;
	private String m_entityType;
	
	public DbProxyTranslatedId(HashMap<String, String> row, String prefix) throws PssInternalException {
		super(row, prefix);
		// The key is rebuilt after the base class has processed the row, in the same
		// proxyId-idMain-type form the other constructor uses.
		setKey(m_proxy.getId() + "-" + m_idMain + "-" + m_entityType);
	}

	public DbProxyTranslatedId(DbProxy proxy, int idMain, String entityType, boolean addMode){
		// Key example: proxy 3, idMain 42 and type "USER" give "3-42-USER". The proxy must be
		// non-null, and m_idProxy stays 0 until it is loaded or set.
		super(proxy.getId() + "-" + idMain + "-" + entityType, addMode);
		this.m_proxy = proxy;
		this.m_idMain = idMain;
		this.m_entityType = entityType;
	}

	@Override
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException {
		// A composite key has no single id column, so the full set of values from
		// fillObjectProperties serves as the id parameters.
		fillObjectProperties(queryParameters, true);
	}
	
	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb)
			throws PssInternalException {
		properties.setParameter(ID_MAIN, m_idMain);
		properties.setParameter(ID_PROXY, m_idProxy);
		properties.setParameter(PROXY, m_proxy.getId());
		properties.setParameter(ENTITY_TYPE, m_entityType);
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion)
			throws PssInternalException {
		m_idMain = Integer.parseInt(dbResult.get(ID_MAIN));
		
		String proxyId = dbResult.get(PROXY);
		// The proxy is rebuilt from its id only and left unloaded; its own fields are read when
		// one of its accessors runs.
		m_proxy = new DbProxy(Integer.parseInt(proxyId), false);
		m_idProxy = Integer.parseInt(dbResult.get(ID_PROXY));
		m_entityType = dbResult.get(ENTITY_TYPE);
		return true;
	}
	
	@Override
	protected boolean isBindVariables() {
		return true;
	}

	@Override
	protected String getQueriesFile() {
		return QUERIES_FILE;
	}

	@Override
	protected boolean isUpdatable() {
		return true;
	}

	public int getIdMain() throws PssInternalException {
		load();
		return m_idMain;
	}

	public int getIdProxy() throws PssInternalException {
		load();
		return m_idProxy;
	}

	public void setIdProxy(int idProxy) throws PssInternalException {
		load();
		m_idProxy = idProxy;
	}

	@Override
	protected I3DbQuery getQueryById(String name) throws PssInternalException {
		QuickBind bind = new QuickBind();
		// The bind order (main id, proxy, type) must match the by-id query's placeholders;
		// getQueryDelete uses the same order.
		bind.add(m_idMain);
		bind.add(m_proxy);
		bind.add(m_entityType);
		I3DbQuery query = new I3DbQuery(name, QUERIES_FILE, bind.getVariables());
		
		return query;
	}
	
	@Override
	protected I3DbQuery getQueryUpdate(String name) throws PssInternalException {
		QuickBind bind = new QuickBind();
		// The proxy-side id is bound first, ahead of the three key values, so the update query's
		// placeholders must follow that order.
		bind.add(m_idProxy);
		bind.add(m_idMain);
		bind.add(m_proxy);
		bind.add(m_entityType);
		I3DbQuery query = new I3DbQuery(name, QUERIES_FILE, bind.getVariables());
		
		return query;
	}
	
	@Override
	protected I3DbQuery getQueryDelete(String name) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(m_idMain);
		bind.add(m_proxy);
		bind.add(m_entityType);
		I3DbQuery query = new I3DbQuery(name, QUERIES_FILE, bind.getVariables());
		
		return query;
	}
	
	public static DbProxyTranslatedId load(DbProxy proxy, int idMain, String entityType, boolean mandatory) throws PssInternalException {
		// Delegates to the id-based overload, so only the proxy's id is used.
		return load(proxy.getId(), idMain, entityType, mandatory);
	}
	
	public static DbProxyTranslatedId load(int proxyId, int idMain, String entityType, boolean mandatory) throws PssInternalException {
		// Both objects are built unloaded; loadObjectFromDb fetches the row for the triple key,
		// and the result is cast back.
		DbProxy dbProxy = new DbProxy(proxyId, false);
		DbProxyTranslatedId dbProxyTranslatedId = new DbProxyTranslatedId(dbProxy, idMain, entityType, false);
		return (DbProxyTranslatedId) dbProxyTranslatedId.loadObjectFromDb(mandatory);
	}

	public static DbProxyTranslatedId loadByProxyAndProxyId(DbProxy dbProxy, int entityIdInProxy, String entityType, boolean mandatory) throws PssInternalException {
		return loadByProxyAndProxyId(dbProxy.getId(), entityIdInProxy, entityType, mandatory);
	}
	
	/**
	 * Reverse lookup: finds the main-side id from an id inside the proxy. The binds here are
	 * proxy-side id, proxy id and type, in that order.
	 */
	public static DbProxyTranslatedId loadByProxyAndProxyId(int proxyId, int entityIdInProxy, String entityType, boolean mandatory) throws PssInternalException {
		QuickBind bind = new QuickBind();		
		bind.add(entityIdInProxy);
		bind.add(proxyId);
		bind.add(entityType);
		I3DbQuery query = new I3DbQuery("GetByProxyAndProxyId", QUERIES_FILE, bind.getVariables());
		
		if (!query.skipToNextRow()) {
			if (mandatory) {
				// A mandatory miss throws with both ids in the message; a non-mandatory miss
				// returns null.
				DatabaseException e = new DatabaseException(null, "translation for proxy (" + proxyId + ") id in proxy (" + entityIdInProxy + ") not found");
				throw e;
			}
			
			return null;
		}
		
		// Only the first row's main id is used. The returned object has no proxy-side id yet, so
		// getIdProxy relies on its load() call to read it.
		int idMain = query.getCurrentRowColumnValueAsInteger(ID_MAIN);
		DbProxy dbProxy = new DbProxy(proxyId, false);
		return new DbProxyTranslatedId(dbProxy, idMain, entityType, false);
	}
	
	public static void cleanDeleted() throws PssInternalException {
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
}
