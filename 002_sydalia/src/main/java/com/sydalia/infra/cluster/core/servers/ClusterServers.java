package com.sydalia.infra.cluster.core.servers;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbClusterServer;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * The servers of a cluster: the servers of its instances, and the servers added to it by hand.
 */
public class ClusterServers {
	private DbCluster m_dbCluster;

	public ClusterServers(DbCluster dbCluster) {
		m_dbCluster = dbCluster;
	}

	/**
	 * Writes a rowset with a row (server-id, name) for each server of the cluster's instances.
	 */
	public void list(Element request, UiLanguage language, PrintStream out) throws PssInternalException {
		// One row per server that the cluster's instances give, in the order getServers returns
		// them.
		Element rowset = new Element("rowset");
		for (DbServer server : m_dbCluster.getInstances(true).getServers()) {
			Element row = new Element("row");
			row.addContent(new Element("server-id").setText(Integer.toString(server.getId())));
			row.addContent(new Element("name").setText(server.getName()));
			rowset.addContent(row);
		}
		new XmlPrinter(rowset).print(out);
	}

	public void add(DbServer server) throws PssInternalException {
		// A server already linked to the cluster is not added again, so add may be repeated.
		if (DbClusterServer.load(server, m_dbCluster, false) == null) {
			new DbClusterServer(server, m_dbCluster, true).add();
		}
	}

	public void remove(DbServer server) throws PssInternalException {
		// Removing a server that is not linked does nothing.
		DbClusterServer clusterServer = DbClusterServer.load(server, m_dbCluster, false);
		if (clusterServer != null) {
			clusterServer.delete();
		}
	}

	/**
	 * @return whether an instance of the cluster has a pending action item
	 */
	public boolean hasActionItems() throws PssInternalException {
		// The pending items are loaded once and filtered per instance; the loop stops at the first
		// instance that has any.
		ActionItems pending = ActionItems.getPendingItems();
		for (DbInstance instance : m_dbCluster.getInstances(true)) {
			if (!pending.filter(instance).getItems().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the pending action items of the cluster's instances
	 */
	public ActionItems getActionItems() throws PssInternalException {
		// The items of every instance are merged into one result; a cluster with no instances
		// gives an empty one.
		ActionItems pending = ActionItems.getPendingItems();
		ActionItems result = new ActionItems();
		for (DbInstance instance : m_dbCluster.getInstances(true)) {
			result.add(pending.filter(instance), true);
		}
		return result;
	}
}
