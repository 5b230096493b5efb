/*
 * Holds a process-wide, lazily built snapshot of which instances belong to which environments, and
 * which of them take part in the SMT or PPS correlation kinds. It is loaded from the
 * GetEnvironmentsAndInstances query. getInstance builds it on the first call by running init,
 * which feeds each row to addToCache; clearCache drops it so the next getInstance reloads. The
 * environment-to-instances and instance-to-environments maps mirror each other. connect and
 * disconnect edit both maps, then adjust the per-instance correlation flags to agree with the
 * environment flags.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.smartlink.correlation.Correlation;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.HashSet;

import static java.lang.Integer.parseInt;
import static java.lang.Integer.valueOf;

public class SmartLinkCache {
	/**
	 * Single shared instance; volatile, and written only inside the synchronized getInstance and
	 * clearCache.
	 */
	private static volatile SmartLinkCache m_instance = null;
	
	/**
	 * Instance ids that have at least one SMT-correlated environment link; connect and disconnect
	 * add and remove entries as links change.
	 */
	private HashSet<Integer> m_transactionColoringInstances = new HashSet<Integer>(); 
	private HashSet<Integer> m_peoplesoftInstances = new HashSet<Integer>();
	
	/**
	 * Environment ids flagged by correlation type at load time; only the load fills these, and
	 * connect and disconnect never change them.
	 */
	private HashSet<Integer> m_transactionColoringEnvironments = new HashSet<Integer>();
	private HashSet<Integer> m_peoplesoftEnvironments = new HashSet<Integer>();
	
	/**
	 * Environment id to its instance ids, the mirror of m_instanceEnvironments; every link is
	 * recorded in both maps.
	 */
	private HashMap<Integer, HashSet<Integer>> m_environmentInstances = new HashMap<Integer, HashSet<Integer>>();
	private HashMap<Integer, HashSet<Integer>> m_instanceEnvironments = new HashMap<Integer, HashSet<Integer>>();
	
	/**
	 * Last technology seen for each instance; its key set is what isSmartLinkInstance tests.
	 */
	private HashMap<Integer, TechnologyCode> m_instanceTechnology = new HashMap<Integer, TechnologyCode>();
	
	private SmartLinkCache() throws PssInternalException {
		init();
	}

	private void init() throws PssInternalException {
		RegisteredProducts products = RegisteredProducts.getInstance();
		I3DbQuery query = new I3DbQuery("GetEnvironmentsAndInstances", "in_smartlink_cache.xml");
		// Each row is one environment–instance link, so an instance in three environments arrives
		// as three rows. parseInt throws NumberFormatException on a missing or non-numeric id,
		// which aborts the load.
		while (query.skipToNextRow()) {
			HashMap<String, String> row = query.getCurrentRowValues();
			Integer environmentId = parseInt(row.get("ENVIRONMENT_ID"));
			String correlationType = row.get("CORRELATION_TYPE");
			Integer instanceId = parseInt(row.get("INSTANCE_ID"));
			String technology = row.get("INSTANCE_TECHNOLOGY");
			TechnologyCode technologyCode = products.produceTechnology(technology);
			addToCache(environmentId, correlationType, instanceId, technologyCode);
		}
	}

	/**
	 * Records one link in both directions, then flags the environment and instance by correlation
	 * type. A type matching neither code still records the link and technology but sets no flag.
	 * Duplicate rows do no harm, because the sets absorb repeats and the technology put
	 * overwrites.
	 */
	private void addToCache(Integer environmentId, String correlationType, Integer instanceId, TechnologyCode instanceTechnology) {
		if (!m_instanceEnvironments.containsKey(instanceId)) {
			m_instanceEnvironments.put(instanceId, new HashSet<Integer>());
		}
		m_instanceEnvironments.get(instanceId).add(environmentId);
		
		if (!m_environmentInstances.containsKey(environmentId)) {
			m_environmentInstances.put(environmentId, new HashSet<Integer>());
		}
		m_environmentInstances.get(environmentId).add(instanceId);
		
		if (Correlation.SMT.getCode().equals(correlationType)) {
			m_transactionColoringEnvironments.add(environmentId);
			m_transactionColoringInstances.add(instanceId);
		}
		if (Correlation.PPS.getCode().equals(correlationType)) {
			m_peoplesoftEnvironments.add(environmentId);
			m_peoplesoftInstances.add(instanceId);
		}
		m_instanceTechnology.put(instanceId, instanceTechnology);
	}

	/**
	 * Synchronized so two callers cannot both see null and build two caches; the main-thread check
	 * runs before any load is attempted.
	 */
	public synchronized static SmartLinkCache getInstance() throws PssInternalException {
		MainThread.verifyMainThread();

		if (m_instance == null) {
			m_instance = new SmartLinkCache();
		}
		
		return m_instance;
	}
	
	/**
	 * Only drops the reference: holders of the old instance keep reading its data, and the next
	 * getInstance reruns the query.
	 */
	public synchronized static void clearCache() throws PssInternalException {
		m_instance = null;
	}
	
	public boolean isTransactionColoringInstance(int instanceId) {
		return m_transactionColoringInstances.contains(valueOf(instanceId));
	}
	
	public boolean isPeopleSoftOrTuxedoInstance(int instanceId) {
		return m_peoplesoftInstances.contains(valueOf(instanceId));
	}
	
	/**
	 * True when the environment was flagged as either correlation kind at load time.
	 */
	public boolean isSmartLinkEnvironment(int environmentId) {
		return isPeopleSoftEnvironment(environmentId) || isTransactionColoringEnvironment(environmentId);
	}

	public boolean isTransactionColoringEnvironment(int environmentId) {
		return m_transactionColoringEnvironments.contains(valueOf(environmentId));
	}
	
	public boolean isPeopleSoftEnvironment(int environmentId) {
		return m_peoplesoftEnvironments.contains(valueOf(environmentId));
	}
	
	/**
	 * Both early returns make this a no-op for an unknown link. After the link is removed from
	 * both maps, the instance loses a correlation flag only if none of its remaining environments
	 * carries that flag. For example, instance 7 in PPS environments 1 and 2 keeps its PPS flag
	 * when disconnected from 1, because environment 2 still counts.
	 */
	public void disconnectInstanceFromEnvironment(int environmentId, int instanceId) {
		if (! m_environmentInstances.containsKey(valueOf(environmentId))) return;
		
		HashSet<Integer> environmentInstances = m_environmentInstances.get(valueOf(environmentId));
		if (! environmentInstances.contains(valueOf(instanceId))) return;
		
		environmentInstances.remove(valueOf(instanceId));
		
		if (m_instanceEnvironments.containsKey(valueOf(instanceId))) {
			m_instanceEnvironments.get(valueOf(instanceId)).remove(valueOf(environmentId));
		}
		
		if (isPeopleSoftEnvironment(environmentId)) {
			if (countInstancePeopleSoftEnvironments(instanceId) == 0)
				m_peoplesoftInstances.remove(valueOf(instanceId));
		}
		
		if (isTransactionColoringEnvironment(environmentId)) {
			if (countInstanceTransactionColoringEnvironments(instanceId) == 0)
				m_transactionColoringInstances.remove(valueOf(instanceId));
		}
		
	}

	/**
	 * Counts the instance's linked environments that are PPS-flagged; it is called after the
	 * removal, so the disconnected environment is no longer in the set.
	 */
	private int countInstancePeopleSoftEnvironments(int instanceId) {
		int counter = 0;
		for (Integer environmentId : m_instanceEnvironments.get(valueOf(instanceId))) {
			if (isPeopleSoftEnvironment(environmentId)) {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Same count, for SMT-flagged environments.
	 */
	private int countInstanceTransactionColoringEnvironments(int instanceId) {
		int counter = 0;
		for (Integer environmentId : m_instanceEnvironments.get(valueOf(instanceId))) {
			if (isTransactionColoringEnvironment(environmentId)) {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Records the link in both maps and stores the technology. It flags the instance only when the
	 * instance's technology matches the environment's load-time flag, so linking to an environment
	 * never flagged at load cannot make an instance a correlation instance.
	 */
	public void connectInstanceToEnvironment(int environmentId, int instanceId, TechnologyCode instanceTechnology) throws PssInternalException {
		if (! m_environmentInstances.containsKey(valueOf(environmentId)))
			m_environmentInstances.put(valueOf(environmentId), new HashSet<Integer>());
		if (! m_instanceEnvironments.containsKey(valueOf(instanceId)))
			m_instanceEnvironments.put(valueOf(instanceId), new HashSet<Integer>());

		m_instanceEnvironments.get(valueOf(instanceId)).add(valueOf(environmentId));
		m_environmentInstances.get(valueOf(environmentId)).add(valueOf(instanceId));
		m_instanceTechnology.put(valueOf(instanceId), instanceTechnology);

		if ((instanceTechnology.isTransactionColoring()) && (isTransactionColoringEnvironment(environmentId))) {
			m_transactionColoringInstances.add(valueOf(instanceId));
		}
		if ((instanceTechnology.isPeoplesoft()) && (isPeopleSoftEnvironment(environmentId))) {
			m_peoplesoftInstances.add(valueOf(instanceId));
		}
	}

	/**
	 * Returns true when some PeopleSoft-technology instance of this environment is also linked to
	 * a different PPS-flagged environment, stopping at the first match; an unknown environment
	 * gives false. Comparing intValue avoids comparing Integer references.
	 */
	public boolean isEnvironmentInstancesConnectedToOtherPeopleSoftOrTuxedo(Integer environmentId) throws PssInternalException {
		if (! m_environmentInstances.containsKey(environmentId))
			return false;
		
		for (Integer instanceId : m_environmentInstances.get(environmentId)) {
			TechnologyCode technologyCode = m_instanceTechnology.get(instanceId);
			if (technologyCode.isPeoplesoft()) {
				for (Integer instanceEnvironmentId : m_instanceEnvironments.get(instanceId)) {
					if (instanceEnvironmentId.intValue() != environmentId.intValue() && isPeopleSoftEnvironment(instanceEnvironmentId)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Same walk as the PeopleSoft check, using transaction-coloring technology and SMT-flagged
	 * environments.
	 */
	public boolean isEnvironmentInstancesConnectedToOtherTransactionColoring(Integer environmentId) throws PssInternalException {
		if (! m_environmentInstances.containsKey(environmentId))
			return false;
		
		for (Integer instanceId : m_environmentInstances.get(environmentId)) {
			TechnologyCode technologyCode = m_instanceTechnology.get(instanceId);
			if (technologyCode.isTransactionColoring()) {
				for (Integer instanceEnvironmentId : m_instanceEnvironments.get(instanceId)) {
					if (instanceEnvironmentId.intValue() != environmentId.intValue() && isTransactionColoringEnvironment(instanceEnvironmentId)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * True for any instance ever loaded or connected, since disconnect leaves m_instanceTechnology
	 * untouched.
	 */
	public boolean isSmartLinkInstance(Integer instanceId) {
		return m_instanceTechnology.containsKey(instanceId);
	}
}
