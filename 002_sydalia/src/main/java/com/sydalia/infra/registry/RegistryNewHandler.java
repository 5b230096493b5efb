/*
 * Request handler for the registry sync service. fillRequestsTable maps three request names to the
 * request classes that serve them through addRequestType. Each Class object is kept in a static
 * field, so handlers created later reuse the one resolved the first time.
 */
package com.sydalia.infra.registry;

import com.sydalia.infra.registry.requests.RequestDeleteRegistryFile;
import com.sydalia.infra.registry.requests.RequestGetRegistryForSync;
import com.sydalia.infra.registry.requests.RequestRegistryFileProxySync;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class RegistryNewHandler extends Handler {
	public static final String				SERVICE_ID						= "in-new-registry"; //$NON-NLS//$NON-NLS-1$

	/**
	 * These are shared by all instances and stay null until fillRequestsTable first resolves them.
	 */
	private static Class registryFileProxySyncClass = null;
	private static Class getRegistryForSyncClass = null;
	private static Class deleteRegistryFileClass = null;

	public RegistryNewHandler() throws PssInternalException {
		super();
	}

	protected void fillRequestsTable() throws PssInternalException {
		Class getRegistryForSync = getRegistryForSyncClass;
		if (getRegistryForSync == null) {
			// The component type of an empty RequestGetRegistryForSync array is the
			// RequestGetRegistryForSync class itself. The same holds for the other two lookups
			// below.
			getRegistryForSync = new RequestGetRegistryForSync[0].getClass().getComponentType();
			getRegistryForSyncClass = getRegistryForSync;
		}
		addRequestType("get-sync-files", getRegistryForSync); //$NON-NLS-1$

		Class registryFileProxySync = registryFileProxySyncClass;
		if (registryFileProxySync == null) {
			registryFileProxySync = new RequestRegistryFileProxySync[0].getClass().getComponentType();
			registryFileProxySyncClass = registryFileProxySync;
		}
		addRequestType("sync-proxy-registry-file", registryFileProxySync); //$NON-NLS-1$

		Class deleteRegistryFile = deleteRegistryFileClass;
		if (deleteRegistryFile == null) {
			deleteRegistryFile = new RequestDeleteRegistryFile[0].getClass().getComponentType();
			deleteRegistryFileClass = deleteRegistryFile;
		}
		addRequestType("sync-proxy-delete-registry-file", deleteRegistryFile); //$NON-NLS-1$
	}
}
