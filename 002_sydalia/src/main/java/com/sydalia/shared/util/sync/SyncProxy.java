/*
 * Drives synchronization between the main node and its proxies. A call to syncToProxy builds a key
 * from its flags and passes it to SyncSemaphore, which may wait or tell the call to skip. It then
 * takes a lock object for that proxy from a shared table, so syncs of one proxy run one at a time,
 * and runs the main-to-proxy step before the proxy-to-all step. Each step runs in this JVM when
 * this is the main JVM; otherwise it goes as a request to the sync handler service at /main or at
 * /proxy/<id>.
 */
package com.sydalia.shared.util.sync;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.threads.MainStartup;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.sync.Config.TableConfig;
import com.sydalia.shared.util.sync.core.SyncFilesHandler;
import com.sydalia.shared.util.sync.core.SyncMainToProxyTask;
import com.sydalia.shared.util.sync.core.SyncRunner;
import com.sydalia.shared.util.sync.core.SyncSemaphore;
import com.sydalia.shared.util.sync.core.SyncUniqueKey;
import com.sydalia.shared.util.sync.core.TableSync;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class SyncProxy {
	/**
	 * Maps each proxy id to the monitor object that keeps syncs of that proxy apart. An entry is
	 * made on first use and is not removed here.
	 */
	private static volatile Hashtable<Integer, Object> m_proxyIds = new Hashtable<Integer, Object>();
	/**
	 * Guards the get-then-put on m_proxyIds, so two threads cannot create two different lock
	 * objects for the same proxy.
	 */
	private static volatile Object m_locker = new Object();

	/**
	 * run full sync and then run catch up.
	 * 
	 * @param proxyId
	 * @throws PssInternalException
	 */
	public static void attach(int proxyId) throws PssInternalException {
		MainThread.setMainThread(true);
		// The proxy file is registered before the full sync starts, and attach does not wait for
		// that sync to finish.
		SyncFilesHandler.addProxyFile(proxyId);
		SyncProxy.syncToProxyFull(proxyId, false);
	}

	/**
	 * Sync Main TO Proxy and Proxy to All other proxies.
	 * 
	 * @param proxyId
	 * @throws PssInternalException
	 */
	public static void syncToProxyStandard(int proxyId) throws PssInternalException {
		// Incremental sync in both directions, with errors suppressed and without waiting.
		SyncProxy.syncToProxy(proxyId, true, true, false, true, false);
	}

	/**
	 * Sync Full.
	 * 
	 * @param proxyId
	 * @throws PssInternalException
	 */
	public static void syncToProxyFull(int proxyId, boolean waitToComplete)
			throws PssInternalException {
		// The first pass copies main to proxy in full, raises any error and waits. The second runs
		// proxy-to-all in full, suppresses errors and waits only when the caller asked.
		SyncProxy.syncToProxy(proxyId, true, false, true, false, true);
		SyncProxy.syncToProxy(proxyId, false, true, true, true, waitToComplete);
	}

	/**
	 * The main public method
	 * 
	 * @param proxyId
	 * @param mainToProxy
	 * @param proxyToAll
	 * @param isFull
	 * @param suppressError
	 * @param waitToComplete
	 * @throws PssInternalException
	 */
	public static void syncToProxy(int proxyId, boolean mainToProxy, boolean proxyToAll, boolean isFull,
			boolean suppressError, boolean waitToComplete) throws PssInternalException {
		MainThread.setMainThread(true);
		SyncUniqueKey syncUniqueKey = new SyncUniqueKey(proxyId, mainToProxy, proxyToAll, isFull,
				waitToComplete);
		// When the semaphore returns false, this call returns quietly and runs no sync.
		if (!SyncSemaphore.waitAndCheckIfToRunSync(syncUniqueKey, waitToComplete, suppressError)) {
			return;
		}
		Object lockProxyId;
		// getting lock object for this proxy.
		synchronized (m_locker) {
			lockProxyId = m_proxyIds.get(proxyId);
			if (lockProxyId == null) {
				lockProxyId = new Object();
				m_proxyIds.put(proxyId, lockProxyId);
			}
		}
		// Holding the per-proxy monitor means a second sync of the same proxy blocks here until
		// the first one ends, while syncs of other proxies go on in parallel.
		synchronized (lockProxyId) {
			runSync(syncUniqueKey, mainToProxy, proxyToAll, proxyId, isFull, suppressError,
					waitToComplete);
		}
	}

	private static void runSync(SyncUniqueKey syncUniqueKey, boolean mainToProxy,
			boolean proxyToAll, int proxyId, boolean isFull, boolean suppressError,
			boolean waitToComplete) throws PssInternalException {
		// Every Throwable is caught, so the semaphore always learns that this key has finished.
		// The error is rethrown, wrapped in an InfraException, only when suppressError is false.
		try {
			// first we run main to proxy sync.
			if (mainToProxy) {
				runMainToProxy(proxyId, isFull, suppressError);
			}
			// running proxy to all sync.
			if (proxyToAll) {
				runProxyToAll(proxyId, waitToComplete, isFull, suppressError);
			}
			SyncSemaphore.syncFinished(syncUniqueKey, null);
		} catch (Throwable t) {
			SyncSemaphore.syncFinished(syncUniqueKey, t);
			if (!suppressError) {
				throw new InfraException(t, "error in sync");
			}
		}
	}

	private static void runMainToProxy(int proxyId, boolean isFull, boolean suppressError)
			throws PssInternalException {
		if (MainThread.isMainJvm()) {
			syncMainToProxyOnMainJvm(proxyId, isFull, suppressError);
		} else {
			sendRunProxySyncRequest(proxyId, isFull, suppressError);
		}
	}

	private static void runProxyToAll(int proxyId, boolean waitToComplete, boolean isFull,
			boolean suppressError) throws PssInternalException {
		// Proxy-to-all runs locally only on the main JVM and only for the main's own proxy id; any
		// other proxy is asked to run it by request.
		if (MainThread.isMainJvm()
				&& ((RegisteredProductInfrastructure.TYPE_MAIN.getProxy().getId() == proxyId))) {
			new SyncRunner(false, suppressError, waitToComplete, isFull).startLocalSync();
		} else {
			sendSyncProxyToAll(proxyId, waitToComplete, isFull);
		}
	}

	/**
	 * 
	 * @param proxyId
	 * @param full
	 * @param suppressError
	 * @throws PssInternalException
	 */
	private static void sendRunProxySyncRequest(int proxyId, boolean full, boolean suppressError)
			throws PssInternalException {
		try {
			// creating URI.
			String uri = "/main";
			// creating a request.
			Requestor requestor = new Requestor(SyncHandler.SERVICE_ID, uri);
			Element root = new Element("request");
			// add proxy id to the request.
			root.addContent(new Element("proxy-id").setText(String.valueOf(proxyId)));
			// Both flags travel as the text "true" or "false".
			root.addContent(new Element("full-sync").setText(Boolean.toString(full)));
			root.addContent(new Element("suppress-error").setText(Boolean.toString(suppressError)));
			requestor.addRequest("run-proxy-sync", root);
			requestor.sendRequests();
		} catch (PssInternalException e) {
			// Only a PssInternalException is handled here. With suppressError set, it is logged as
			// severe and swallowed.
			if (!suppressError) {
				throw e;
			}
			SyncLogger.getLogger().severe("1001104", e);
		}
	}

	private static void sendSyncProxyToAll(int proxyId, boolean waitToComplete, boolean isFull)
			throws PssInternalException {
		// Errors are not suppressed here, so a failed request goes up to runSync, which decides
		// whether to rethrow it.
		Element root = new Element("root");
		root.addContent(new Element("wait-to-complete").setText(String.valueOf(waitToComplete)));
		root.addContent(new Element("is-full").setText(String.valueOf(isFull)));
		String uri = "/proxy/" + proxyId;
		Requestor requestor = new Requestor(SyncHandler.SERVICE_ID, uri);
		requestor.addRequest("in-sync-all", root);
		requestor.sendRequests();
	}

	/**
	 * 
	 * @param full
	 * @param waitToComplete
	 * @param includingProxyToAll
	 * @throws PssInternalException
	 */
	public static void syncToAllProxies(boolean full, boolean waitToComplete,
			boolean includingProxyToAll) throws PssInternalException {
		PmdbManager dbman = PmdbManager.getInstance();

		// While the database manager is not ready, nothing is queued and the method returns at
		// once.
		if (!dbman.isReady()) {
			return;
		}

		// Create TaskPool
		int cpu = QuickRegistry
				.getValueInt("/registry/products/infrastructure/main/settings/sync/max-nodes-tasks");
		// The registry value max-nodes-tasks caps how many proxy syncs the pool runs at the same
		// time.
		TaskPoolSettings poolSettings = new TaskPoolSettings("sync-proxies", 0, cpu, 0);
		TaskPool pool = new TaskPool(poolSettings);
		pool.start();

		// Go through all proxies
		for (DbProxy proxy : DbProxies.loadAll(false)) {
			SyncMainToProxyTask task = new SyncMainToProxyTask(full, proxy.getId(),
					includingProxyToAll, waitToComplete);
			pool.addTask(task);
		}
		// wait until all complete
		if (waitToComplete == true) {
			pool.waitUntilAllComplete(true);
		}
	}

	/**
	 * Syncs the main-to-proxy sync file of the given proxy, on the main jvm.
	 * 
	 * @param proxyId
	 * @param runFullSync
	 * @param suppressError
	 * @throws PssInternalException
	 */
	public static void syncMainToProxyOnMainJvm(int proxyId, boolean runFullSync,
			boolean suppressError) throws PssInternalException {
		// The main's own proxy id is skipped, so no file is synced for it.
		if (RegisteredProductInfrastructure.TYPE_MAIN.getProxy().getId() == proxyId) {
			return;
		}
		try {
			MainThread.setMainThread(true);
			CommunicationVerifier communicationVerifier = new CommunicationVerifier();
			communicationVerifier.verifyAgentUp("/proxy/" + proxyId);
			syncMainToProxyOnMainJvmWorker(proxyId, runFullSync, suppressError);
		} catch (PssInternalException e) {
			// Failures that happen before the main is initialized are dropped without a log,
			// whatever suppressError says.
			if (MainStartup.isMainInitialized()) {
				if (!suppressError) {
					throw e;
				}
				SyncLogger.getLogger().warning("1001104", e);
			}
		}
	}

	private static void syncMainToProxyOnMainJvmWorker(int proxyId, boolean runFullSync,
			boolean suppressError) throws PssInternalException {
		// True only for the first table of the file. TableSync receives it, and it is cleared
		// after every table.
		boolean firstSyncInFile = true;
		if (runFullSync) {
			SyncLogger.getLogger().config("1001107",
					"Running Main Full sync for node " + proxyId, new String[]{String.valueOf(proxyId)});
		}
		String filePath = getSyncFile(proxyId);
		XmlBuilder build = new XmlBuilder(filePath);
		Element tables = build.getRoot();
		// The same list is handed to every TableSync built for this file.
		List<String> dependenciesSynchronizedTables = new ArrayList<String>();
		TableConfig tc;
		boolean result;
		@SuppressWarnings("unchecked")
		List<Element> tableList = tables.getChildren("table");
		for (Iterator<Element> itor = tableList.iterator(); itor.hasNext();) {
			Element table = itor.next();
			if (runFullSync) {
				// A full sync overwrites each table's sync_type in the parsed XML before
				// TableConfig reads it.
				table.setAttribute("sync_type", "full_update_without_time");
			}
			tc = new TableConfig(table);
			TableSync ts = new TableSync(tc, dependenciesSynchronizedTables, firstSyncInFile);
			result = ts.run(false);
			// With suppressError set, a failed table is ignored and the loop moves on to the next
			// one.
			if (!result) {
				if (!suppressError) {
					throw new InfraException(null, "Unable to sync table "
							+ tc.getSrcNode().getTableName()
							+ " on sync file " + filePath);
				}
			}
			firstSyncInFile = false;
		}
	}

	public static String getSyncFile(int proxyId) {
		// For example, proxy 7 gives FILES_ETC_PATH followed by "100_7_MAIN_IN_SYNC_DIFF.xml".
		String filePath = SyncFilesHandler.FILES_ETC_PATH + "100_" + proxyId + "_"
				+ "MAIN_IN_SYNC_DIFF.xml";
		return filePath;
	}

}
