package com.sydalia.shared.util.sync.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncLogger;
import com.sydalia.shared.util.sync.SyncProxy;

/**
 * Runs a single proxy sync on its own thread; failures are logged, never rethrown to the starter.
 */
public class SyncMainToProxyTask extends Thread
{
	private int m_proxyId;
	private boolean m_isFull;
	private boolean m_includingProxyToAll;
	private boolean m_waitToComplete;

	/**
	 * Creating SyncMain to proxy task
	 * 
	 * @param isFull - whether a full sync is performed.
	 * @param proxyId - the proxy to sync to.
	 * @param includingProxyToAll - passed on to the proxy sync.
	 * @param waitToComplete - whether to wait for the sync to complete.
	 */
	public SyncMainToProxyTask(boolean isFull, int proxyId, boolean includingProxyToAll, boolean waitToComplete)
	{
		m_proxyId = proxyId;
		m_includingProxyToAll = includingProxyToAll;
		m_isFull = isFull;
		m_waitToComplete = waitToComplete;
	}

	public void run()
	{
		try
		{
			// The second and fifth arguments are always true here; the remaining flags come
			// straight from the constructor.
			SyncProxy.syncToProxy(m_proxyId, true, m_includingProxyToAll, m_isFull, true, m_waitToComplete);
		}
		catch (PssInternalException e)
		{
			SyncLogger.getLogger().severe("1001104", e);
		}
	}
}
