/*
 * Stores one dashboard-ignore entry: an item key scoped to a proxy, with an optional expiry time.
 * Entries can be found by id or by proxy and key. loadObject parses the IGNORE_* columns into the
 * key, a nullable Long expiry and a proxy rebuilt from its id. fillObjectProperties writes them
 * back, converting the expiry through DbField's nullable time form. Accessors call load() first,
 * and the proxy-and-key finder returns an object built from the matched id alone.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbDashboardIgnore extends DatabaseObjectKeyInteger 
{
	private static final String QUERIES_FILE="in_db_dashboard_ignore.xml";

	public static final String ID="IGNORE_ID";
	public static final String ITEM_KEY="IGNORE_KEY";
	public static final String PROXY="IGNORE_PROXY";
	public static final String EXPIRE="IGNORE_EXPIRE";
	
	private DbProxy m_proxy;
	
	private String m_itemKey;
	
	/**
	 * Boxed so that null can stand for no expiry. Writes go through toTimeNullable and reads
	 * through DbField.getTime.
	 */
	private Long m_expire;
	
	public DbDashboardIgnore(HashMap<String, String> row, String prefix) throws PssInternalException {
        super(row, prefix);
	}
	
	public DbDashboardIgnore() throws PssInternalException {
		super();
	}

	public DbDashboardIgnore(int id, boolean addMode) {
        super(id, addMode);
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
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		properties.setParameter(ITEM_KEY, m_itemKey);
		properties.setParameter(PROXY, m_proxy.getId());
		// isForDb is passed on only for the expiry, the one property here whose conversion takes
		// it.
		properties.setParameter(EXPIRE, DbField.toTimeNullable(m_expire, isForDb));
		
	}

	@Override
	protected boolean isUpdatable() {
		return true;
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException 
	{
		m_itemKey=dbResult.get(ITEM_KEY);
		m_expire=new DbField(dbResult.get(EXPIRE)).getTime();
		// The proxy column must hold an integer, or parseInt throws NumberFormatException.
		int proxyId=Integer.parseInt(dbResult.get(PROXY));
		m_proxy=new DbProxy(proxyId, false);
		
		return true;
	}

    public void setExpire(Long expire) throws PssInternalException
    {
        load();
        m_expire=expire;
    }
    
    public Long getExpire() throws PssInternalException
    {
        load();
        return m_expire;
    }
	
	public void setItemKey(String key) throws PssInternalException
	{
		load();
		m_itemKey=key;
	}
	
	public String getItemKey() throws PssInternalException
	{
		load();
		return m_itemKey;
	}

	public void setProxy(DbProxy dbProxy) throws PssInternalException
	{
		load();
		m_proxy=dbProxy;
	}

	public DbProxy getProxy() throws PssInternalException
	{
		load();
		return m_proxy;
	}

    public static void cleanDeleted() throws PssInternalException
    {
    	DatabaseObject.cleanDeleted(QUERIES_FILE);
    }

	public static DbDashboardIgnore loadById(int id, boolean mandatory) throws PssInternalException
	{
		DbDashboardIgnore dbDashboardIgnore=new DbDashboardIgnore(id, false);
		return (DbDashboardIgnore)dbDashboardIgnore.loadObjectFromDb(mandatory);
	}
	
	private static DbDashboardIgnore loadByQuery(String queryName, Parameters parameters, boolean mandatory) throws PssInternalException
	{
		I3DbQuery query=new I3DbQuery(queryName, QUERIES_FILE, parameters);
		
		if (!query.skipToNextRow())
			if (mandatory)
			{
				DatabaseException e=new DatabaseException(null, "dashboard-ignore not found");
				// The parameters are attached to the exception for logging, not built into its
				// message as the cluster and application-type finders do.
				e.addLogAdditionalParameter(parameters);
				throw e;
			}
			else
				return null;
		
		int id=query.getCurrentRowColumnValueAsInteger(ID);
		DbDashboardIgnore dbDashboardIgnore=new DbDashboardIgnore(id, false);
		
		return dbDashboardIgnore;		
	}
	
	/**
	 * The key goes in under IGNORE_KEY and the proxy id under IGNORE_PROXY, and loadByQuery uses
	 * only the first matching row's IGNORE_ID.
	 */
	public static DbDashboardIgnore loadByProxyAndKey(DbProxy dbProxy, String key, boolean mandatory) throws PssInternalException
	{
		Parameters parameters=new Parameters();
		parameters.setParameter(ITEM_KEY, key);
		parameters.setParameter(PROXY, dbProxy.getId());
		
		return loadByQuery("GetByProxyAndKey", parameters, mandatory);
	}
}
