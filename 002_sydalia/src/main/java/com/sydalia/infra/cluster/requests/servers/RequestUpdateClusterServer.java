/*
 * Adds a server to a cluster or removes it from one, as chosen by the mandatory boolean
 * "add-to-cluster". The server is loaded by its id, the cluster comes from the request helper, and
 * the cluster server logic applies the change; nothing is written to the response.
 */
package com.sydalia.infra.cluster.requests.servers;

import com.sydalia.infra.cluster.core.RequestHelper;
import com.sydalia.infra.cluster.core.servers.ClusterServers;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * Request to add a server to a cluster or remove it from the cluster.
 */
public class RequestUpdateClusterServer extends GuiApi {

	// === MEMBERS ===

	public static final String REQUEST_TYPE = "update-cluster-server";

	// === METHODS ===

	/**
	 * @see GuiApi#performRequest(org.jdom.Element, org.jdom.Element)
	 */
	public void performRequest(Element p_request, Element p_response) throws Throwable {

		int serverId = XmlUtility.getChildTextMandatoryAsInt(p_request, "server-id");
		// Both request values are read before any loading, so a missing or malformed value stops
		// the request before the cluster is touched.
		boolean addToCluster = XmlUtility.getChildTextMandatoryAsBoolean(p_request, "add-to-cluster");
		
		RequestHelper requestHelper = new RequestHelper(p_request);
		DbServer server = DbServer.loadById(serverId, true);
		ClusterServers clusterServers = new ClusterServers(requestHelper.getDbCluster());
		// Example: server-id 5 with add-to-cluster "true" adds server 5; the same id with "false"
		// removes it.
		if (addToCluster) {
			clusterServers.add(server);
		}
		else {
			clusterServers.remove(server);
		}
	}
}
