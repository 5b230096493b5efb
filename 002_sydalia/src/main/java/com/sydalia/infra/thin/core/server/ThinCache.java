/*
 * Caches database proxies and translated instance ids for the thin server in one lazily created
 * shared object. The proxies are loaded from THIN_CACHE_PATH. Proxy lookups by alias reload that
 * file once before giving up. Instance ids are resolved once through ThinInstance and then served
 * from a map keyed by proxy, host and instance. clearCache drops the whole object, so the next
 * getInstance reloads proxies and starts with an empty id map.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.sts.core.StsDeletedInstances;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class ThinCache
{
/**
 * Shared cache object; it is null until the first getInstance call and again after clearCache.
 */
private static volatile ThinCache m_intance;
private DbProxies m_proxies;
/**
 * Maps "proxyId host instance" to a translated instance id; it is replaced as a whole by
 * addInstance, never changed in place.
 */
private HashMap<String, Integer> m_instances;
//---------------------------------------------------------------------------------------------------------------
private ThinCache() throws PssInternalException
	{
	m_proxies = DbProxies.loadAll(true, THIN_CACHE_PATH);
	m_instances = new HashMap<String, Integer>();
	}
//---------------------------------------------------------------------------------------------------------------
public static ThinCache getInstance() throws PssInternalException
	{
	if (m_intance == null)
		{
		m_intance = new ThinCache();
		}
	return m_intance;
	}
//---------------------------------------------------------------------------------------------------------------
public DbProxy getProxy(String alias) throws PssInternalException
	{
	// A null alias means "any proxy" and returns the first loaded proxy without trying to match an
	// alias.
	if (alias == null) 
		{
		return m_proxies.getFirst();
		}
	
	DbProxy proxy = getProxy(alias, false);
	if (proxy != null)
		{
		return proxy;
		}
	// Reloading happens only on a miss, so a known alias never rereads the file; a second miss
	// after the reload throws from the mandatory lookup.
	m_proxies = DbProxies.loadAll(true, THIN_CACHE_PATH); // refresh in case of new proxies
	return getProxy(alias, true);
	}
//---------------------------------------------------------------------------------------------------------------
private  DbProxy getProxy(String alias, boolean mandatory) throws PssInternalException
	{
	// Compares aliases with equals on each proxy's alias, so the match is exact and case
	// sensitive, and the first match wins.
	for (DbProxy proxy : m_proxies)
		{
		if (proxy.getAlias().equals(alias))
			{
			return proxy;
			}
		}
	if (mandatory == false)
		{
		return null;
		}
	throw new InfraException(null, "proxy " + alias + " not found");
	}
//---------------------------------------------------------------------------------------------------------------
public int getTranlatedInstanceId(DbProxy proxy, String host, String instance, ThinInstance thinInstance) throws PssInternalException
	{
	// For example, proxy id 3, host "h1" and instance "db1" give the key "3 h1 db1".
	String key = proxy.getId() + " " + host + " " + instance;
	Integer id = m_instances.get(key);
	if (id != null)
		{
		return id.intValue();
		}
	DbInstance dbInstance;
	try
		{
		// On a cache miss the id comes from the instance's existing database record; only
		// successful lookups are stored.
		dbInstance = thinInstance.getExistingInstance(true);
		}
	catch(Exception e)
		{
		// A failed lookup is reported to StsDeletedInstances as "SSL:" plus host, underscore and
		// instance (for example "SSL:h1_db1") before the error is rethrown.
		StsDeletedInstances.getInstance().report("SSL:" + host + "_" + instance);
		throw new InfraException(e, "instance not found");
		}
	id = Integer.valueOf(dbInstance.getTranslatedId());
	addInstance(key, id);
	return id.intValue();
	}
//---------------------------------------------------------------------------------------------------------------
private void addInstance(String key, Integer id)
	{
	// Copies the map, adds the entry and swaps the reference, so a reader still holding the old
	// map keeps an unchanged map.
	HashMap<String, Integer> instances = new HashMap<String, Integer>(m_instances.size() + 1);
	instances.putAll(m_instances);
	instances.put(key, id);
	m_instances = instances;
	}
//---------------------------------------------------------------------------------------------------------------
public static void clearCache()
	{
	// Only drops the reference; a caller already holding the old object keeps using its proxies
	// and ids.
	m_intance = null;
	}
//---------------------------------------------------------------------------------------------------------------
private static final String THIN_CACHE_PATH = "./infra/backup/thin_cache.xml";
}
//-------------------------------------------------------------------------------------------------------------------
