package com.sydalia.infra.roles.core;

/**
 * Keeps one sync and clear of the roles cache for the same arguments from running twice at
 * once: a worker that finds one running leaves the work to it.
 */
public class RolesSyncAction
{
	/**
	 * Guarded by this object's lock. Every startWork that returns true must be followed by
	 * finishWork, or later work for the same arguments is always skipped.
	 */
	private boolean m_running = false;

	/**
	 * @return false when the same work is running already
	 */
	public synchronized boolean startWork()
	{
		if (m_running)
			return false;
		m_running = true;
		return true;
	}

	public synchronized void finishWork()
	{
		m_running = false;
	}
}
