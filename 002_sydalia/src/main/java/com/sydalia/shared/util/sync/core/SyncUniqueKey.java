package com.sydalia.shared.util.sync.core;

/**
 * Give information needed to make sync key, which is used to allow one sync
 * request to be executed and all other "equal" requests to be waited until this
 * sync request is done
 * 
 */
public class SyncUniqueKey
{
	// proxy id
	private int m_proxyId;
	// indicate is sync main to proxy
	private boolean m_syncMainToProxy;
	// indicate is sync proxy to all
	private boolean m_syncProxyToAll;
	// indicate is full sync
	private boolean m_isFull;
	// indicate is wait to complete
	private boolean m_isWaitToComplete;

	/**
	 * Constructor
	 * 
	 */
	public SyncUniqueKey(int proxyId, boolean syncMainToProxy, boolean syncProxyToAll,
			boolean isFull, boolean isWaitToComplete)
	{
		m_proxyId = proxyId;
		m_syncMainToProxy = syncMainToProxy;
		m_syncProxyToAll = syncProxyToAll;
		m_isFull = isFull;
		m_isWaitToComplete = isWaitToComplete;
	}

	/**
	 * Determines if 2 keys are the same
	 */
	public boolean equals(Object o)
	{
		// Assumes o is a SyncUniqueKey, so comparing with any other type throws
		// ClassCastException.
		SyncUniqueKey other = (SyncUniqueKey) o;
		// check if equals
		if (m_proxyId == other.m_proxyId
				&& m_syncMainToProxy == other.m_syncMainToProxy
				&& m_syncProxyToAll == other.m_syncProxyToAll
				&& m_isFull == other.m_isFull
				&& m_isWaitToComplete == other.m_isWaitToComplete)
		{
			return true;
		}
		return false;
	}

	/**
	 * Gets hashing code based on inner variables
	 */
	public int hashCode()
	{
		// For example, proxy 5 with true, false, false, true gives "5truefalsefalsetrue"; equal
		// keys always produce equal strings.
		String hash = "" + m_proxyId + m_syncMainToProxy + m_syncProxyToAll + m_isFull
				+ m_isWaitToComplete;
		return hash.hashCode();
	}
}
