package com.sydalia.shared.pw;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstanceAppTier;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The links between instances and environments (through their tiers), read once when the
 * snapshot is made. Two environments are related when they share an instance, directly or
 * through other related environments; such environments must load their statistics with the
 * same time slices.
 */
public class RelatedEnvironmentsSnapshot
{
	/**
	 * The two maps mirror each other, environment to instances and instance to environments; only
	 * the constructor fills them.
	 */
	private final HashMap<String, Set<String>> m_envInstances = new HashMap<String, Set<String>>();
	private final HashMap<String, Set<String>> m_instanceEnvs = new HashMap<String, Set<String>>();
	private final HashMap<String, String> m_envNames = new HashMap<String, String>();

	public RelatedEnvironmentsSnapshot() throws PssInternalException
	{
		for (DbInstanceAppTier link : DbInstanceAppTiers.loadAll())
		{
			DbEnvironment environment = link.getAppTier().getEnvironment();
			String envId = String.valueOf(environment.getId());
			String instanceId = String.valueOf(link.getInstance().getId());
			// When an environment has several links, the name of the last link read wins.
			m_envNames.put(envId, environment.getName());
			add(m_envInstances, envId, instanceId);
			add(m_instanceEnvs, instanceId, envId);
		}
	}

	private static void add(HashMap<String, Set<String>> map, String key, String value)
	{
		Set<String> values = map.get(key);
		if (values == null)
		{
			values = new HashSet<String>();
			map.put(key, values);
		}
		values.add(value);
	}

	/**
	 * The environments related to the environment, itself included, as id to name, ordered by
	 * id. An environment without instances is related only to itself.
	 */
	public Map<String, String> getRelatedEnvs(String envId) throws PssInternalException
	{
		// Ordered by id as a string, so "10" comes before "9".
		TreeMap<String, String> related = new TreeMap<String, String>();
		LinkedList<String> toVisit = new LinkedList<String>();
		toVisit.add(envId);
		while (!toVisit.isEmpty())
		{
			String env = toVisit.removeFirst();
			// Stops the walk on cycles: an environment may be queued many times but is added and
			// expanded once.
			if (related.containsKey(env))
				continue;
			related.put(env, getName(env));
			Set<String> instances = m_envInstances.get(env);
			if (instances == null)
				continue;
			for (String instance : instances)
				toVisit.addAll(m_instanceEnvs.get(instance));
		}
		return related;
	}

	private String getName(String envId) throws PssInternalException
	{
		String name = m_envNames.get(envId);
		if (name == null)
		{
			// An id from no link is read from the database once and cached. A missing environment
			// keeps its id as its name, and a non-numeric id throws NumberFormatException.
			DbEnvironment environment = DbEnvironment.loadById(Integer.parseInt(envId), false);
			name = environment == null ? envId : environment.getName();
			m_envNames.put(envId, name);
		}
		return name;
	}
}
