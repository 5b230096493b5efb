/*
 * Keeps one shared cache of update-related lookups for the whole process, reached only through
 * static methods that create the instance on first use. It holds two kinds of data. Some tables
 * are loaded lazily from the database on first request: required-update entries, installations
 * grouped by product and installation type, proxies and servers. Other results are computed by
 * callers, stored with a set method and read back with the matching get method, which returns null
 * until something has been stored. clearCache drops everything at once, so the next call starts
 * from an empty instance and reloads the tables.
 */
package com.sydalia.infra.update.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.db.DbUpdateRequired;
import com.sydalia.infra.db.DbUpdatesRequired;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.HashSet;

public class UpdatesCache {
	
	//Singleton
	private static volatile UpdatesCache m_instance = null;
	
	private ServersVersions m_versions;
	private HashMap<String, DbInstallations> m_allInstallations;
	private DbProxies m_allproxies;
	private DbServers m_allServers;
	/**
	 * Holds keys built by getUpdateRequiredEntryKey; null means not yet loaded, which is different
	 * from an empty table.
	 */
	private HashSet<String> m_requiredUpdatesTable;
	
	/**
	 * These maps are filled only through the set methods; unlike the fields above they start empty
	 * rather than null and are never loaded from the database.
	 */
	private HashMap<String, Boolean>m_isServerRequireInstall = new HashMap<String, Boolean>();
	private HashMap<String, Long>m_updateInstallCompleteMinimumTime = new HashMap<String, Long>();
	private HashMap<String, DbServers>m_updateFilterServers = new HashMap<String, DbServers>();
	private HashMap<UpdateId, ServerUpdatePairList>m_updateServers = new HashMap<UpdateId, ServerUpdatePairList>();
	
	private UpdatesCache() {
		super();
		m_requiredUpdatesTable = null;
		
		m_versions = null;
		m_allInstallations = null;
		m_allproxies = null;
		m_allServers = null;
	}
	
	
	/**
	 * Reads the volatile field once into a local, so the null check and the return refer to the
	 * same instance.
	 */
	private static UpdatesCache getInstance() {
		UpdatesCache instance = m_instance;
		if (instance == null) {
			instance = new UpdatesCache();
			m_instance = instance;
		}
		return instance;
	}
	
	
	public static void clearCache() {
		m_instance = null;
	}	
	
	
	public static void setIsServerRequireInstall(UpdateId updateId, DbServer dbServer, boolean forMultiball, boolean result) {
		UpdatesCache instance = getInstance();
		instance.m_isServerRequireInstall.put(getIsServerRequireInstallKey(updateId, dbServer, forMultiball), Boolean.valueOf(result));
	}
	
	
	/**
	 * Returns null when no result has been stored for this combination, so a caller can tell a
	 * result not computed yet from a stored false.
	 */
	public static Boolean getIsServerRequireInstall(UpdateId updateId, DbServer dbServer, boolean forMultiball) {
		UpdatesCache instance = getInstance();
		return instance.m_isServerRequireInstall.get(getIsServerRequireInstallKey(updateId, dbServer, forMultiball));
	}
	
	
	/**
	 * For an update whose id prints as U, server id 7 and forMultiball true, the key is
	 * "U-7-true"; the flag is part of the key, so the two modes are cached separately.
	 */
	private static String getIsServerRequireInstallKey(UpdateId updateId, DbServer dbServer, boolean forMultiball) {
		return new StringBuffer().append(updateId).append("-").append(dbServer.getId()).append("-").append(forMultiball).toString();
	}
	
	public static boolean getUpdateRequiredEntryFound(UpdateId updateId, DbServer server) throws PssInternalException {
		
		boolean result = false;
		UpdatesCache instance = getInstance();
	
		// Only the first query loads the table; later calls see the non-null set and skip the
		// database.
		instance.loadUpdatesRequiredTable();
		String key = getUpdateRequiredEntryKey(updateId, server);
				
        // Find record
        if (instance.m_requiredUpdatesTable.contains(key)) 
            result = true;
      
        return (result);
        
	}
	
	/**
	 * Builds into a local set and assigns the field only at the end, so if loading throws, the
	 * field stays null and the next call tries again.
	 */
	private void loadUpdatesRequiredTable() throws PssInternalException {
		if (m_requiredUpdatesTable != null) 
			return;

		// The key combines the server with the update ID

		DbUpdatesRequired updatesRequired = DbUpdatesRequired.loadAll();
		HashSet<String> requiredUpdatesTable = new HashSet<String>(updatesRequired.size());

		for (DbUpdateRequired updateRequired : DbUpdatesRequired.loadAll()) {
			String key = getUpdateRequiredEntryKey(updateRequired.getUpdateId(), updateRequired.getServer());
			requiredUpdatesTable.add(key);
		}

		m_requiredUpdatesTable = requiredUpdatesTable;
	}
	
	/**
	 * Unlike the other keys, this one puts the server first and appends the server object's own
	 * string form rather than its id; the loader and the lookup both go through this method, so
	 * their keys match.
	 */
	private static String getUpdateRequiredEntryKey(UpdateId updateId, DbServer server) {
		return new StringBuffer().append(server).append("-").append(updateId).toString();
	}
	
	public static Long getInstalledCompleteMinimumTime(UpdateId updateId, DbProxy proxy) {
		UpdatesCache instance = getInstance();
		return instance.m_updateInstallCompleteMinimumTime.get(getInstallCompleteMinimunTimeKey(proxy, updateId));
	}

	/**
	 * Proxy id comes first, then the update id, e.g. proxy 3 and update U give "3-U".
	 */
	private static String getInstallCompleteMinimunTimeKey(DbProxy proxy, UpdateId updateId) {
		return new StringBuffer().append(proxy.getId()).append("-").append(updateId).toString();
	}
	
	public static void setInstalledCompleteMinimumTime(UpdateId updateId, DbProxy proxy, long  minimumTime) {
		UpdatesCache instance = getInstance();
		instance.m_updateInstallCompleteMinimumTime.put(getInstallCompleteMinimunTimeKey(proxy, updateId), Long.valueOf(minimumTime));

	}
	
	/**
	 * Returns null when nothing is cached for this update and flag pair, otherwise a new DbServers
	 * holding the cached entries, so callers can add or remove servers without changing the cache.
	 */
	public static DbServers getUpdateFilterServers(UpdateId updateId, boolean includeUnattachedOnly, boolean generateXmlListForJava6) {
		UpdatesCache instance = getInstance();
		String key = new StringBuffer()
				.append(updateId)
				.append(" ").append(includeUnattachedOnly)
				.append(" ").append(generateXmlListForJava6).toString();
		DbServers result = instance.m_updateFilterServers.get(key);
		if (result == null)
			return null;
		DbServers resultCloned = new DbServers();
		resultCloned.addAll(result);
		return resultCloned;
	}
	
	/**
	 * Stores a copy, so later changes to the caller's DbServers do not reach the cache; the key
	 * matches the one built in getUpdateFilterServers, e.g. "U true false".
	 */
	public static void setUpdateFilterServers(UpdateId updateId, boolean includeUnattachedOnly, boolean generateXmlListForJava6, DbServers dbServers) {
		UpdatesCache instance = getInstance();
		DbServers dbServersCloned = new DbServers();
		dbServersCloned.addAll(dbServers);
		String key = new StringBuffer()
				.append(updateId)
				.append(" ").append(includeUnattachedOnly)
				.append(" ").append(generateXmlListForJava6).toString();
		instance.m_updateFilterServers.put(key, dbServersCloned);

	}
	
	/**
	 * Keyed directly by UpdateId, so lookups rely on its equals and hashCode; returns null when
	 * nothing is set, otherwise a fresh list with the cached pairs.
	 */
	public static ServerUpdatePairList getUpdateServers(UpdateId updateId) {
		UpdatesCache instance = getInstance();
		ServerUpdatePairList result = instance.m_updateServers.get(updateId);
		if (result == null)
			return null;
		ServerUpdatePairList resultCloned = new ServerUpdatePairList();
		resultCloned.addAll(result);
		return resultCloned;
	}
	
	public static void setUpdateServers(UpdateId updateId, ServerUpdatePairList serverUpdatePairs) {
		UpdatesCache instance = getInstance();
		ServerUpdatePairList serverUpdatePairsCloned = new ServerUpdatePairList();
		serverUpdatePairsCloned.addAll(serverUpdatePairs);
		instance.m_updateServers.put(updateId, serverUpdatePairsCloned);
	}
	
	/**
	 * With reset true, a new ServersVersions replaces the cached one even if one exists; otherwise
	 * the existing object itself is returned, not a copy.
	 */
	public static ServersVersions getServersVersions(boolean reset) throws PssInternalException {
		UpdatesCache instance = getInstance();
		if (reset || instance.m_versions == null)
			instance.m_versions = new ServersVersions();
		return instance.m_versions;
	}
	
	/**
	 * Groups every installation under "product type", e.g. product P with type T under "P T"; the
	 * map is assigned only after the loop completes.
	 */
	private void fillAllInstallations() throws PssInternalException {
		if (m_allInstallations != null)
			return;
		HashMap<String, DbInstallations> allInstallations = new HashMap<String, DbInstallations>();
		for(DbInstallation dbInstallation : DbInstallations.loadAll(false)) {
			String key = getInstallationKey(dbInstallation.getProduct().getCode(), dbInstallation.getType().getCode());
			DbInstallations dbInstallations = allInstallations.get(key);
			if (dbInstallations == null) {
				dbInstallations = new DbInstallations();
				allInstallations.put(key, dbInstallations);
			}
			dbInstallations.add(dbInstallation);
		}
		m_allInstallations = allInstallations;
	}
	
	private static String getInstallationKey(String productCode, String iType) {
		return new StringBuffer()
				.append(productCode)
				.append(" ").append(iType).toString();
	}
	
	/**
	 * Returns an empty collection when no installation matches, never null, and otherwise a copy
	 * of the group.
	 */
	public static DbInstallations getInstallations(ProductCode productCode, InstallationCode iType) throws PssInternalException {
		UpdatesCache instance = getInstance();
		instance.fillAllInstallations();
		String key = getInstallationKey(productCode.getCode(), iType.getCode());
		DbInstallations dbInstallations = instance.m_allInstallations.get(key);
		if (dbInstallations == null) 
			return new DbInstallations();
		DbInstallations dbInstallationsCloned = new DbInstallations();
		dbInstallationsCloned.addAll(dbInstallations);
		return dbInstallationsCloned;
	}
	
	/**
	 * Collects every group whose key begins with the product code, which covers all installation
	 * types of that product; the result is a new collection.
	 */
	public static DbInstallations getInstallations(ProductCode productCode) throws PssInternalException {
		UpdatesCache instance = getInstance();
		instance.fillAllInstallations();
		DbInstallations dbInstallations = new DbInstallations();
		for(String key : instance.m_allInstallations.keySet()) {
			if(key.startsWith(productCode.getCode()))
				dbInstallations.addAll(instance.m_allInstallations.get(key));
		}
		return dbInstallations;
	}
	
	/**
	 * Scans all groups and keeps the installations whose server equals the given one, so matching
	 * depends on DbServer's equals.
	 */
	public static DbInstallations getInstallations(DbServer dbServer) throws PssInternalException {
		UpdatesCache instance = getInstance();
		instance.fillAllInstallations();
		DbInstallations result = new DbInstallations();
		for(DbInstallations dbInstallations : instance.m_allInstallations.values()) {
			for(DbInstallation dbInstallation : dbInstallations) {
				if(dbInstallation.getServer().equals(dbServer))
					result.add(dbInstallation);
			}
		}
		return result;
	}
	
	
	/**
	 * Loads proxies once; the cached collection itself is returned, so any change a caller makes
	 * to it stays in the cache.
	 */
	public static DbProxies getAllProxies() throws PssInternalException {
		UpdatesCache instance = getInstance();
		if (instance.m_allproxies == null)
			instance.m_allproxies = DbProxies.loadAll(true);
		return instance.m_allproxies;
	}
	
	/**
	 * Loads servers once and always hands back a new DbServers with the same entries.
	 */
	public static DbServers getAllServers() throws PssInternalException {
		UpdatesCache instance = getInstance();
		if (instance.m_allServers == null) {
			DbServers loadAll = DbServers.loadAll(true, false);
			instance.m_allServers = loadAll;
		}
		DbServers servers = new DbServers();
		servers.addAll(instance.m_allServers);
		return servers;
	}
	
	/**
	 * Filters a copy of the cached servers, so the cached collection itself never reaches
	 * filterByProxy.
	 */
	public static DbServers getAllServers(DbProxy proxy) throws PssInternalException {
		DbServers servers = getAllServers();
		return servers.filterByProxy(proxy);
	}
		
}
