/*
 * Maps the six request names this sync service answers to the request classes that handle them,
 * registering each one through the inherited addRequestType. Each class object is resolved once
 * and kept in a static field, so later instances reuse it. SERVICE_ID is the service name that
 * SyncProxy addresses its outgoing requests to.
 */
package com.sydalia.shared.util.sync;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;
import com.sydalia.shared.util.sync.requests.RequestProxyCreateAnSyncFull;
import com.sydalia.shared.util.sync.requests.RequestRunProxySync;
import com.sydalia.shared.util.sync.requests.RequestSyncAll;
import com.sydalia.shared.util.sync.requests.RequestSyncSingleTable;
import com.sydalia.shared.util.sync.requests.RequestUpdateGeneralFiles;
import com.sydalia.shared.util.sync.requests.RequestUpdateGroupingFiles;

public class SyncHandler extends Handler {
	public final static String SERVICE_ID="in-sync-handler";
	
	/**
	 * Cached request classes
	 */	
	private static Class syncAllClass = null;
	private static Class runProxySyncClass = null;
	private static Class syncSingleTableClass = null;
	private static Class generalFilesClass = null;
	private static Class groupingFilesClass = null;
	private static Class proxyCreateAnSyncFullClass=null;
	
	public SyncHandler() throws PssInternalException {
		super();
	}

	/**
	 * Each of the six blocks follows the same steps: take the cached class, resolve it when the
	 * cache is still null, store it, then register it under its request name.
	 */
	protected void fillRequestsTable() throws PssInternalException {
		Class requestType;

		// Copy Gen Files
		requestType = generalFilesClass;
		if (requestType == null) {
			// Making an empty array and taking its component type gives the
			// RequestUpdateGeneralFiles class itself, the same value as
			// RequestUpdateGeneralFiles.class.
			requestType = new RequestUpdateGeneralFiles[0].getClass().getComponentType();
			generalFilesClass = requestType;
		}
		addRequestType("copy-general-files", requestType);
		
		// Copy Grouping Files
		requestType = groupingFilesClass;
		if (requestType == null) {
			requestType = new RequestUpdateGroupingFiles[0].getClass().getComponentType();
			groupingFilesClass = requestType;
		}
		addRequestType("copy-grouping-files", requestType);
		
		// Run Proxy Sync
		requestType = runProxySyncClass;
		if (requestType == null) {
			requestType = new RequestRunProxySync[0].getClass().getComponentType();
			runProxySyncClass = requestType;
		}
		// This is the name that SyncProxy.sendRunProxySyncRequest posts to "/main".
		addRequestType("run-proxy-sync", requestType);
		
		// Sync Single Table
		requestType = syncSingleTableClass;
		if (requestType == null) {
			requestType = new RequestSyncSingleTable[0].getClass().getComponentType();
			syncSingleTableClass = requestType;
		}
		addRequestType("sync-single-table", requestType);
		
		// Sync All.
		requestType = syncAllClass;
		if (requestType == null) {
			requestType = new RequestSyncAll[0].getClass().getComponentType();
			syncAllClass = requestType;
		}
		// This is the name that SyncProxy.sendSyncProxyToAll posts to "/proxy/<id>".
		addRequestType("in-sync-all", requestType);
		// create proxy and sync full
		requestType = proxyCreateAnSyncFullClass;
		if (requestType == null) {
			// An empty array initializer makes the same zero-length array as the other blocks, so
			// this also gives the element class.
			requestType = new RequestProxyCreateAnSyncFull[]{}.getClass().getComponentType();
			proxyCreateAnSyncFullClass = requestType;
		}
		addRequestType("create-proxy-and-sync-full", requestType);
	}
}
