package com.sydalia.infra.roles.core;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.roles.RolesLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.requests.Requestor;

/**
 * The roles and permissions kept in memory: cleared here after they change, and on the main also
 * on the proxies, after syncing the changed Infra DB to them.
 */
public class RolesCache
{
	public static final String SERVICE_ID = "in-roles";
	public static final String CLEAR_CACHE = "clear-cache";

	/**
	 * Clears this JVM's cache; on the main it then syncs and clears the proxies in the background.
	 *
	 * @param waitForProxies wait until the proxies are cleared too
	 * @param runSync sync the Infra DB to the proxies first
	 * @param proxyId the proxy to sync and clear, null for all
	 */
	public static void clearCache(boolean waitForProxies, boolean runSync, Integer proxyId)
	{
		try
		{
			// This JVM's cache is cleared first, on a proxy too; only the main goes on to the
			// proxies.
			clearLocalCache();
			if (!MainThread.isMainJvm())
				return;
			CacheManagerSyncAndClearProxyWorker worker = new CacheManagerSyncAndClearProxyWorker(true, runSync, proxyId);
			worker.start();
			// Without waiting, this returns while the proxies may still hold the old roles.
			if (waitForProxies)
				worker.join();
		}
		catch (Exception e)
		{
			// Any failure is logged as a warning and not thrown, so the change that asked for the
			// clear still goes through.
			RolesLogger.getLogger().log(Level.WARNING, "1002300", "roles cache clear failed", null, e);
		}
	}

	public static void clearLocalCache() throws PssInternalException
	{
		Roles.clearCache();
	}

	/**
	 * Asks the proxy (every proxy when null) to clear its cache.
	 */
	public static void clearCacheInProxies(Integer proxyId) throws PssInternalException
	{
		if (proxyId != null)
		{
			sendClearCache("/proxy/" + proxyId);
			return;
		}
		// Each proxy is reached through its alias "/proxy/ID", e.g. "/proxy/3" for id 3.
		for (DbProxy proxy : DbProxies.loadAll(true))
			sendClearCache("/proxy/" + proxy.getId());
	}

	/**
	 * Asks the main to clear its cache and the proxies'.
	 */
	public static void sendToMain() throws PssInternalException
	{
		sendClearCache("/main");
	}

	private static void sendClearCache(String alias) throws PssInternalException
	{
		Requestor requestor = new Requestor(SERVICE_ID, alias);
		requestor.addRequest(CLEAR_CACHE);
		requestor.sendRequests();
	}

	/**
	 * The permissions that roles hold on the deleted application tier go with it.
	 */
	public static void siteMapApptierDeleted(int apptierId, int environmentId)
	{
		// The ids are not used: every proxy is synced and cleared, without waiting.
		clearCache(false, true, null);
	}

	/**
	 * The permissions that roles hold on the deleted environment go with it.
	 */
	public static void siteMapEnvironmentDeleted(String environmentName)
	{
		// The name is not used: every proxy is synced and cleared, without waiting.
		clearCache(false, true, null);
	}
}
