package com.sydalia.shared.util.sync.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Lets one sync of a key run at a time: a request for a key that is already running does not
 * run again, but may wait until the running one is done.
 */
public class SyncSemaphore
{
	/**
	 * Keys are matched through equals and hashCode, as HashSet does.
	 */
	private static final HashSet<SyncUniqueKey> m_running = new HashSet<SyncUniqueKey>();
	/**
	 * This holds the last outcome of each key. A null entry means the last run succeeded.
	 */
	private static final HashMap<SyncUniqueKey, Throwable> m_lastErrors = new HashMap<SyncUniqueKey, Throwable>();

	/**
	 * @return true when the caller is to run the sync, and must call syncFinished after it; false
	 * when an equal sync was running, after waiting for it when waitToComplete is set
	 * @throws InfraException when the waited sync failed and errors are not suppressed
	 */
	public static synchronized boolean waitAndCheckIfToRunSync(SyncUniqueKey key, boolean waitToComplete, boolean suppressError) throws PssInternalException
	{
		// A caller that gets true must call syncFinished even when the sync fails. Otherwise the
		// key stays running, and every later waiter blocks for good.
		if (!m_running.contains(key))
		{
			m_running.add(key);
			return true;
		}
		if (waitToComplete)
		{
			// A loop and not a single wait: when woken, another caller may already have started
			// the same key again. In that case we wait for that run too.
			while (m_running.contains(key))
			{
				try
				{
					// wait releases the class monitor, which is the lock of these static
					// synchronized methods, so syncFinished can get in.
					SyncSemaphore.class.wait();
				}
				catch (InterruptedException e)
				{
					// keep waiting
				}
			}
			// The error comes from the run that ended last for this key, which is not always the
			// one this caller started waiting for.
			Throwable error = m_lastErrors.get(key);
			if (error != null && !suppressError)
			{
				throw new InfraException(error, "error in the sync waited for");
			}
		}
		return false;
	}

	/**
	 * @param error the error the sync ended with, or null when it succeeded
	 */
	public static synchronized void syncFinished(SyncUniqueKey key, Throwable error)
	{
		m_running.remove(key);
		// Storing null on success clears an error left by an earlier run.
		m_lastErrors.put(key, error);
		// notifyAll is used because waiters on every key share this one monitor.
		SyncSemaphore.class.notifyAll();
	}
}
