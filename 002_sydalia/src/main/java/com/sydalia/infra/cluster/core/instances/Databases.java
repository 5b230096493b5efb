package com.sydalia.infra.cluster.core.instances;

import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.TreeSet;

import org.jdom.Element;

/**
 * The databases a cluster's instances serve, each once, sorted by name and id.
 */
public class Databases {
	/**
	 * The TreeSet drops a database reached through several clusters or instances and keeps the
	 * rest sorted, which needs DatabaseDetails to be comparable.
	 */
	private TreeSet<DatabaseDetails> m_databases = new TreeSet<DatabaseDetails>();

	public Databases(DbCluster dbCluster) throws PssInternalException {
		// A single cluster always gives a set of exactly one database.
		m_databases.add(new DatabaseDetails(dbCluster.getPhysicalId(), dbCluster.getPhysicalName()));
	}

	/** The databases of all the clusters whose instances stand on the proxy. */
	public Databases(DbProxy dbProxy) throws PssInternalException {
		for (DbInstance dbInstance : DbInstances.loadByProxy(dbProxy, true)) {
			DbCluster dbCluster = dbInstance.getCluster();
			// Instances with no cluster add no database.
			if (dbCluster != null) {
				m_databases.add(new DatabaseDetails(dbCluster.getPhysicalId(), dbCluster.getPhysicalName()));
			}
		}
	}

	public Element toXml(UiLanguage language) throws PssInternalException {
		Element rowset = new Element("rowset");
		for (DatabaseDetails database : m_databases) {
			rowset.addContent(database.toXml(language));
		}
		return rowset;
	}
}
