package com.sydalia.infra.cluster.core.instances;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * The instances of a proxy that serve one database (the physical id and name of their cluster),
 * each shown as selected when it belongs to the cluster being edited.
 */
public class Instances {
	private ObjectWithParametersList<Instance> m_instances = new ObjectWithParametersList<Instance>();

	public Instances(DbProxy dbProxy, String databaseId, String databaseName, ClusterManager cluster) throws PssInternalException {
		for (DbInstance dbInstance : DbInstances.loadByProxy(dbProxy, true)) {
			DbCluster dbCluster = dbInstance.getCluster();
			// Both the physical id and the physical name must match. The id and name must not be
			// null, since equals is called on them. Each Instance gets the edited cluster so that
			// it can mark itself selected.
			if (dbCluster != null && databaseId.equals(dbCluster.getPhysicalId()) && databaseName.equals(dbCluster.getPhysicalName())) {
				m_instances.add(new Instance(dbInstance, cluster));
			}
		}
	}

	public void print(Element request, PrintStream out) throws PssInternalException {
		m_instances.handleListOrFilterRequest(request, out, null, null, null, null);
	}
}
