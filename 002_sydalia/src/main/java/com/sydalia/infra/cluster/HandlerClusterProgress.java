/*
 * Registers six cluster request types with a progress handler under the service id
 * in-cluster-progress. These cover listing databases and loading, adding, editing, updating and
 * uninstalling clusters. fillRequestsTable maps each request-type key to its request class through
 * the inherited addRequestType. Each Class is kept in a static field shared by all instances, so
 * the lookup happens once and later handlers reuse it.
 */
package com.sydalia.infra.cluster;

import com.sydalia.infra.cluster.requests.instances.RequestAddCluster;
import com.sydalia.infra.cluster.requests.instances.RequestEditCluster;
import com.sydalia.infra.cluster.requests.instances.RequestGetDatabases;
import com.sydalia.infra.cluster.requests.instances.RequestLoadCluster;
import com.sydalia.infra.cluster.requests.servers.RequestClusterUninstall;
import com.sydalia.infra.cluster.requests.servers.RequestUpdateClusterServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

/**
 * Handler dealing with cluster instances requests
 */
public class HandlerClusterProgress extends ProgressHandler {

// Service identification
	public static final String SERVICE_ID = "in-cluster-progress";
	
// Cached request classes	
	private static Class requestGetDatabasesClass;
	private static Class requestLoadClusterClass;
	private static Class requestAddClusterClass;
	private static Class requestEditClusterClass;
	private static Class requestClusterUninstallClass;
	private static Class requestUpdateClusterServerClass;
	
	/**
	 * The constructor only delegates to ProgressHandler; all registration lives in
	 * fillRequestsTable.
	 */
	public HandlerClusterProgress() throws PssInternalException {
		super();
	}

	
	/**
	 * Fill the requests table of this handler
	 */
	protected void fillRequestsTable() throws PssInternalException {
		// new RequestGetDatabases[0].getClass().getComponentType() yields the same Class as
		// RequestGetDatabases.class. Every later block repeats this pattern and looks the class up
		// only while its static field is still null.
		if (requestGetDatabasesClass == null) {
			requestGetDatabasesClass = new RequestGetDatabases[0].getClass().getComponentType();
		}
		// Keys are plain string literals rather than constants, so a renamed request type must be
		// changed here by hand.
		addRequestType("get-databases", requestGetDatabasesClass);
		
		if (requestLoadClusterClass == null) {
			requestLoadClusterClass = new RequestLoadCluster[0].getClass().getComponentType();
		}
		addRequestType("load-cluster", requestLoadClusterClass);
		
		if (requestEditClusterClass == null) {
			requestEditClusterClass = new RequestEditCluster[0].getClass().getComponentType();
		}
		addRequestType("edit-cluster", requestEditClusterClass);
		
		if (requestAddClusterClass == null) {
			requestAddClusterClass = new RequestAddCluster[0].getClass().getComponentType();
		}
		addRequestType("add-cluster", requestAddClusterClass);
		
		if (requestUpdateClusterServerClass == null) {
			requestUpdateClusterServerClass = new RequestUpdateClusterServer[0].getClass().getComponentType();
		}
		// The key update-cluster-server maps to RequestUpdateClusterServer, the one class in this
		// table imported from the servers package together with RequestClusterUninstall.
		addRequestType("update-cluster-server", requestUpdateClusterServerClass);	
		
		if (requestClusterUninstallClass == null) {
			requestClusterUninstallClass = new RequestClusterUninstall[0].getClass().getComponentType();
		}
		addRequestType("cluster-uninstall", requestClusterUninstallClass);
	}
}
