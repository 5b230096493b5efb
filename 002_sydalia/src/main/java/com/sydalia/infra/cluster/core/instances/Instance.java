/*
 * Wraps a stored instance for a parameter-driven list, exposing its id, name, server name and
 * whether it belongs to the given ClusterManager.
 */
package com.sydalia.infra.cluster.core.instances;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.shared.util.exception.PssInternalException;

public class Instance implements InterfaceObjectWithParameters {

	public final static String INSTANCE_ID = "instance-id";
	
	private DbInstance m_instance;
	private ClusterManager m_cluster;
	
	public Instance(DbInstance instance, ClusterManager cluster) {
		m_instance = instance;
		m_cluster = cluster;
	}
	
	@Override
	public Parameters getParameters(Object preferences) throws PssInternalException {
		Parameters parameters = new Parameters();
		parameters.setParameter(INSTANCE_ID, m_instance.getId());
		parameters.setParameter("name", m_instance.getName());
		parameters.setParameter("server", m_instance.getServer().getName());
		parameters.setParameter("is-selected", isSelected());
		
		return parameters;
	}

	/**
	 * The result is true only when a cluster was supplied and that cluster's current instance list
	 * contains this DbInstance. The list is fetched again on every call.
	 */
	private boolean isSelected() throws PssInternalException {
		
		// no cluster - the instance can't be selected
		if (m_cluster == null) {
			return false;
		}
		
		if (!m_cluster.getInstances().contains(m_instance)) {
			return false;
		}
		
		return true;
	}
}
