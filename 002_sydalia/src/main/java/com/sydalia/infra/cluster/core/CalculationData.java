package com.sydalia.infra.cluster.core;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * What one calculation of the clusters of the tree shares: each cluster record is loaded once.
 */
public class CalculationData {

	private HashMap<Integer, DbCluster> m_clusters = new HashMap<Integer, DbCluster>();

	/**
	 * The cluster of that id, or null when there is none.
	 */
	public DbCluster getDbCluster(int clusterId) throws PssInternalException {
		// containsKey rather than a null test, so an id that loads as null is also kept and not
		// queried again.
		if (!m_clusters.containsKey(clusterId)) {
			m_clusters.put(clusterId, DbCluster.loadById(clusterId, false));
		}
		return m_clusters.get(clusterId);
	}
}
