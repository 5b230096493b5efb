package com.sydalia.infra.db;

import java.util.LinkedList;

/**
 * A list of clusters without repeats when filled through addIfNotExists.
 */
public class DbClusters extends LinkedList<DbCluster> {

	/**
	 * @return false, leaving the list unchanged, when the cluster is already in it
	 */
	public boolean addIfNotExists(DbCluster dbCluster) {
		// contains relies on DbCluster.equals and scans the whole list on every call.
		if (contains(dbCluster)) {
			return false;
		}
		add(dbCluster);
		return true;
	}
}
