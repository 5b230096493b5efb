/*
 * Registers two request types, instances per database and cluster servers, with a progress handler
 * under the service id in-cluster-streaming, and reports that it runs in streaming mode.
 * Registration follows the same cached-Class pattern as the other cluster handlers.
 */
package com.sydalia.infra.cluster;

import com.sydalia.infra.cluster.requests.instances.RequestGetInstancesPerDatabase;
import com.sydalia.infra.cluster.requests.servers.RequestGetClusterServers;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

public class HandlerClusterStreaming extends ProgressHandler{

	// Service identification	
	public static final String SERVICE_ID = "in-cluster-streaming";
	
	// Cached request classes		
	private static Class requestGetInstancesPerDatabaseClass;
	private static Class requestGetClusterServersClass;
	
	public HandlerClusterStreaming() throws PssInternalException {
		super();
	}

	/**
	 * Always returns true. HandlerClusterProgress does not override this method; ProgressHandler
	 * decides what streaming mode changes.
	 */
	public boolean isStreamingMode() {
		return true;
	}
	
	/**
	 * Fill the requests table of this streaming handler
	 */
	protected void fillRequestsTable() throws PssInternalException {
		// getComponentType on the empty array's class gives RequestGetInstancesPerDatabase.class,
		// stored once in the shared static field.
		if (requestGetInstancesPerDatabaseClass == null) {
			requestGetInstancesPerDatabaseClass = new RequestGetInstancesPerDatabase[0].getClass().getComponentType();
		}
		addRequestType("get-instances-per-database", requestGetInstancesPerDatabaseClass);
		if (requestGetClusterServersClass == null) {
			requestGetClusterServersClass = new RequestGetClusterServers[0].getClass().getComponentType();
		}
		addRequestType("get-cluster-servers", requestGetClusterServersClass);
	}

}
