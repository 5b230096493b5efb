/*
 * Registers ten cluster request types with a plain Handler under the service id in-cluster-simple.
 * They cover instance installation, lookups of cluster names, instances, J2EE configuration and
 * applications, action-item checks, uninstall historical data and summary, and cluster deletion.
 * fillRequestsTable pairs each key with a request class through the inherited addRequestType, and
 * caches each Class in a static field shared by all instances. Unlike HandlerClusterProgress and
 * HandlerClusterStreaming, this handler extends Handler rather than ProgressHandler.
 */
package com.sydalia.infra.cluster;

import com.sydalia.infra.cluster.requests.RequestClusterInstanceInstall;
import com.sydalia.infra.cluster.requests.RequestGetJ2eeConfig;
import com.sydalia.infra.cluster.requests.instances.RequestDeleteCluster;
import com.sydalia.infra.cluster.requests.servers.RequestCheckClusterActionItems;
import com.sydalia.infra.cluster.requests.servers.RequestClusterUninstallHistoricalDataGet;
import com.sydalia.infra.cluster.requests.servers.RequestClusterUninstallHistoricalDataSet;
import com.sydalia.infra.cluster.requests.servers.RequestClusterUninstallSummary;
import com.sydalia.infra.cluster.requests.servers.RequestGetClusterApplication;
import com.sydalia.infra.cluster.requests.servers.RequestGetClusterInstance;
import com.sydalia.infra.cluster.requests.servers.RequestGetClusterName;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * Handler dealing with cluster instances requests
 */
public class HandlerClusterSimple extends Handler {

// Service identification	
	public static final String SERVICE_ID = "in-cluster-simple";

// Cached request classes
	private static Class requestDeleteClusterClass;
	/**
	 * Each static field starts null and is set the first time fillRequestsTable reaches its block;
	 * later calls and later instances reuse the stored Class.
	 */
	private static Class requestClusterUninstallSummaryClass;
	private static Class requestClusterInstanceInstallClass;
	private static Class requestGetClusterNameClass;
	private static Class requestGetClusterInstanceClass;
	private static Class requestClusterUninstallHistoricalDataSetClass;
	private static Class requestClusterUninstallHistoricalDataGetClass;
	private static Class requestCheckClusterActionItemsClass;
	private static Class requestGetJ2eeConfigClass;
	private static Class requestGetClusterApplicationClass;
	
	public HandlerClusterSimple() throws PssInternalException {
		super();
	}

	/**
	 * Fill the request table
	 */
	protected void fillRequestsTable() throws PssInternalException {
		// The array expression evaluates to RequestClusterInstanceInstall.class. The null test
		// keeps it to one lookup, and repeating the lookup would only produce the same Class
		// again.
		if (requestClusterInstanceInstallClass == null) {
			requestClusterInstanceInstallClass = new RequestClusterInstanceInstall[0].getClass().getComponentType();
		}
		addRequestType("cluster-instance-install", requestClusterInstanceInstallClass);
		
		if (requestGetClusterInstanceClass == null) {
			requestGetClusterInstanceClass = new RequestGetClusterInstance[0].getClass().getComponentType();
		}
		addRequestType("get-cluster-instance", requestGetClusterInstanceClass);
		
		if (requestGetJ2eeConfigClass == null) {
			requestGetJ2eeConfigClass = new RequestGetJ2eeConfig[0].getClass().getComponentType();
		}
		// The key j2ee-config does not follow the class name, so it must be kept in step with the
		// type string that requesters send.
		addRequestType("j2ee-config", requestGetJ2eeConfigClass);		
		
		if (requestGetClusterNameClass == null) {
			requestGetClusterNameClass = new RequestGetClusterName[0].getClass().getComponentType();
		}
		addRequestType("get-cluster-name", requestGetClusterNameClass);	
		
		if (requestCheckClusterActionItemsClass == null) {
			requestCheckClusterActionItemsClass = new RequestCheckClusterActionItems[0].getClass().getComponentType();
		}
		addRequestType("check-cluster-action-items", requestCheckClusterActionItemsClass);		
		
		// Historical data is read and written through two separate keys,
		// cluster-uninstall-get-historical-data and cluster-uninstall-set-historical-data, each
		// mapped to its own class.
		if (requestClusterUninstallHistoricalDataGetClass == null) {
			requestClusterUninstallHistoricalDataGetClass = new RequestClusterUninstallHistoricalDataGet[0].getClass().getComponentType();
		}
		addRequestType("cluster-uninstall-get-historical-data", requestClusterUninstallHistoricalDataGetClass);
		
		if (requestClusterUninstallHistoricalDataSetClass == null) {
			requestClusterUninstallHistoricalDataSetClass = new RequestClusterUninstallHistoricalDataSet[0].getClass().getComponentType();
		}
		addRequestType("cluster-uninstall-set-historical-data", requestClusterUninstallHistoricalDataSetClass);
		
		if (requestClusterUninstallSummaryClass == null) {
			requestClusterUninstallSummaryClass = new RequestClusterUninstallSummary[0].getClass().getComponentType();
		}
		// This key puts get first (get-cluster-uninstall-summary), unlike the
		// cluster-uninstall-get-historical-data keys above it, so key names cannot be built from a
		// shared prefix.
		addRequestType("get-cluster-uninstall-summary", requestClusterUninstallSummaryClass);		
		
		// Deletion is registered in this handler, while adding, editing and loading clusters are
		// registered in HandlerClusterProgress.
		if (requestDeleteClusterClass == null) {
			requestDeleteClusterClass = new RequestDeleteCluster[0].getClass().getComponentType();
		}
		addRequestType("delete-cluster", requestDeleteClusterClass);
		
		if (requestGetClusterApplicationClass == null) {
			requestGetClusterApplicationClass = new RequestGetClusterApplication[0].getClass().getComponentType();
		}
		// The key get-cluster-environment maps to RequestGetClusterApplication. The key and the
		// class name differ, so searching by one name will not find the other.
		addRequestType("get-cluster-environment", requestGetClusterApplicationClass );		
	}
}
