/*
 * Loads a one-time snapshot of all proxies, location rules and location definitions for an import,
 * and answers which existing rules clash with a new IP range. The name set is shared and grows as
 * Location.insertToDb adds definitions. The rule list stays as loaded, so rules inserted or
 * deleted later in the same import are not seen by getConflictingLocationRules.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.locations;

import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationDefinitions;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.db.DbLocationRules;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.HashSet;

public class ImportLocationsData
{
	private HashSet<String> m_allLocationsNames;
	private DbProxies m_proxies;
	private DbLocationRules m_rules;
	private HashMap<Integer, DbLocationDefinition> m_locations;
	
	public ImportLocationsData() throws PssInternalException
	{
		m_proxies = DbProxies.loadAll(true);
		m_rules = DbLocationRules.loadAll(false);
		m_allLocationsNames = new HashSet<String>();
		m_locations = new HashMap<Integer, DbLocationDefinition>();
		DbLocationDefinitions locationDefinitions = DbLocationDefinitions.loadAll(false);
		for (DbLocationDefinition locationDefinition : locationDefinitions)
		{
			m_allLocationsNames.add(locationDefinition.getName());
			m_locations.put(locationDefinition.getId(), locationDefinition);
		}		
	}

	/**
	 * Returns the field itself, so names added by callers stay visible to later lookups in the
	 * same import.
	 */
	public HashSet<String> getLocationsNames()
	{
		return m_allLocationsNames;
	}

	public DbProxies getAllProxies()
	{
		return m_proxies;
	}

	/**
	 * A rule is returned when its range clashes under the cross-location test of
	 * LocationIpRange.isConflicting and its location shares the given proxy; an empty collection
	 * means no clash.
	 */
	public DbLocationRules getConflictingLocationRules(int proxyId, long ipStartLong, long ipEndLong)
			throws PssInternalException
	{
		DbLocationRules dbLocationRules = new DbLocationRules();
		for (DbLocationRule dbLocationRule : m_rules)
		{
			if (isConflicting(dbLocationRule, proxyId, ipStartLong, ipEndLong))
			{
				dbLocationRules.add(dbLocationRule);
			}
		}
		return dbLocationRules;
	}

	private boolean isConflicting(DbLocationRule locationRule, int proxyId, long ipStartLong, long ipEndLong)
			throws PssInternalException
	{
		boolean isIpConflict = LocationIpRange.isConflicting(ipStartLong, ipEndLong, locationRule.getStartIp(),
				locationRule.getEndIp(), false);
		if (!isIpConflict)
		{
			return false;
		}
		if(isDifferentProxy(locationRule, proxyId)){
			return false;
		}
		return true;
	}

	/**
	 * -1 on either side acts as a wildcard: proxies 3 and 5 differ, but 3 and -1 do not. A rule
	 * whose definition is not in the snapshot throws.
	 */
	private boolean isDifferentProxy(DbLocationRule locationRule, int proxyId) throws PssInternalException
	{
		Integer locationDefId = locationRule.getDefinitionId();
		DbLocationDefinition location = m_locations.get(locationDefId);
		if(location == null){
			throw new InfraException(null, "location not found " + locationDefId);
		}
		int locationProxyId = location.getProxyId();
		if(locationProxyId == -1 || proxyId == -1 || proxyId == locationProxyId){
			return false;
		}
		return true;
	}
	

}
