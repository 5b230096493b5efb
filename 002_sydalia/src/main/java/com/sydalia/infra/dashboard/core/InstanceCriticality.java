package com.sydalia.infra.dashboard.core;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.Map;

/**
 * The criticality set on each instance of every proxy, read once per dashboard calculation.
 */
public class InstanceCriticality {
	/**
	 * Keyed by instance id, filled once in the constructor and never changed after, so it reflects
	 * the criticality at construction time.
	 */
	private Map<Integer, Criticality> m_db = new HashMap<Integer, Criticality>();

	public InstanceCriticality() throws PssInternalException {
		// Every instance is read up front so that getCriticality makes no database call.
		for (DbInstance instance : DbInstances.loadAllOnAllProxies(true))
			m_db.put(Integer.valueOf(instance.getId()), Criticality.produce(instance.getCriticality()));
	}

	/**
	 * An instance that is not known gets the default criticality.
	 */
	public Criticality getCriticality(int instanceId) throws PssInternalException {
		// Ids not loaded at construction fall through to the default below.
		Criticality criticality = m_db.get(Integer.valueOf(instanceId));
		if (criticality == null)
			return Criticality.produce(Criticality.CRITICALITY_DEFAULT);
		return criticality;
	}
}
