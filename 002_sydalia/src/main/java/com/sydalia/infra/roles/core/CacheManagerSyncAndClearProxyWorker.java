/*
 * Thread that can push a sync to one proxy or to all proxies, then clears the roles cache in those
 * proxies. run catches and logs every exception. doWork gates the work through a RolesSyncAction
 * shared by all workers built with the same three settings. doSyncAndClear checks that the
 * database is ready, sets the thread's main flag, syncs and clears.
 */
package com.sydalia.infra.roles.core;

import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.roles.RolesLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.sync.SyncProxy;

import java.util.HashMap;

public class CacheManagerSyncAndClearProxyWorker extends Thread 
{
	private static Logger m_logger = RolesLogger.getLogger();
	/**
	 * One RolesSyncAction per settings key; reads and writes go through the synchronized
	 * getSyncAction.
	 */
	private static volatile HashMap<String, RolesSyncAction> m_actions = new HashMap<String, RolesSyncAction>();
	
	private boolean m_mainThread;
	private boolean m_runSync;
	private Integer m_proxyId;

	// ****************************************************************
	// *** Constructor ***
	// ****************************************************************

	public CacheManagerSyncAndClearProxyWorker(boolean mainThread,boolean runSync, Integer proxyId)
	{
		m_mainThread = mainThread;
		m_runSync = runSync;
		m_proxyId = proxyId;
	}

	// ****************************************************************
	// *** Run ***
	// ****************************************************************
	
	public void run()
	{
		try 
		{
			doWork();
		} 
		catch (Exception e) 
		{
			m_logger.log(Level.WARNING, "1002300", "cache sync failed" , null, e);
		}
	}
	
	private void doWork() throws PssInternalException 
	{
		// The key joins the three settings with spaces; for example, mainThread true, runSync
		// false and proxyId null give "true false null".
		String key = new StringBuffer().append(m_mainThread)
									   .append(" ")
									   .append(m_runSync)
									   .append(" ")
									   .append(m_proxyId)
									   .toString();
		
		RolesSyncAction action = getSyncAction(key);
		
		// When startWork reports false, the worker returns without syncing, so finishWork runs
		// only after a successful startWork.
		if ( ! action.startWork() )
			return;
		
		try 
		{
			doSyncAndClear();
		} 
		finally
		{
			action.finishWork();
		}
	}

	private static synchronized RolesSyncAction getSyncAction(String key) 
	{
		RolesSyncAction action = m_actions.get(key);
		if ( action == null )
		{
			action = new RolesSyncAction();
			m_actions.put(key, action);
		}
		return action;
	}
	
	private void doSyncAndClear() throws PssInternalException 
	{
		if ( ! PmdbManager.getInstance().isReady() ) 
			return;

		// Set before syncing so the roles code on this thread picks the main or the proxy Roles
		// instance.
		MainThread.setMainThread(m_mainThread);
		
		if ( m_runSync )
		{
			// A null proxy id syncs every proxy, and the same null is passed to
			// clearCacheInProxies.
			if ( m_proxyId == null )
			{
				// sync all proxies
				SyncProxy.syncToAllProxies(false, true, true);
			}
			else
				SyncProxy.syncToProxy(m_proxyId, true, true, false, false, false);
		}

		// clear in proxies
		RolesCache.clearCacheInProxies(m_proxyId);
	}
}
