package com.sydalia.shared.util.sync.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;

/**
 * The class holds the status of the sync operation
 */
public class SyncStatus
{
	/**
	 * Starts at 0; each successful tryToRun increments it, so the id of the current run equals
	 * m_runId.
	 */
	private long m_runId = 0;
	private boolean m_isRunning = false;
	private Hashtable<Long, Throwable> m_exceptions = new Hashtable<Long, Throwable>();
	private Object m_criticalSection = new Object();
	private Object m_notifier = new Object();

	/**
	 * Empty Constructor
	 */
	public SyncStatus()
	{
	}

	/**
	 * Wait for running to end, and checks if this call can run Also returns according to given parameters if the
	 * caller should throw error and what data to relate to the failure
	 * 
	 * @param isWaitToComplete
	 * @param isSuppressError
	 * @return
	 * @throws PssInternalException
	 */
	public boolean waitAndCheckIfToRunSync(boolean isWaitToComplete, boolean isSuppressError)
			throws PssInternalException
	{
		// wait for running to end
		long runId;
		// Checking and claiming the running state under one lock means that only one caller wins.
		synchronized (m_criticalSection)
		{
			// try to run
			if (tryToRun())
			{
				return true;
			}
			runId = m_runId;
		}
		// Waits outside the critical section, which is not the monitor used for notification.
		waitForRunningToEnd(runId, true);
		synchronized (m_criticalSection)
		{
			// try for run again
			if (tryToRun())
			{
				return true;
			}
		}

		// if need to throw error
		if (isWaitToComplete || !isSuppressError)
		{
			// wait for the next run to end
			runId++;
			// runId + 1 is the run started by whoever won after the previous one ended; errors are
			// rethrown only if not suppressed.
			waitForRunningToEnd(runId, isSuppressError);
		}

		// cannot run
		return false;
	}

	/**
	 * try to reach "running" state, return true if succeeded
	 * 
	 * @return
	 */
	private boolean tryToRun()
	{
		// Callers hold m_criticalSection, which makes the check and the set atomic.
		if (m_isRunning)
		{
			return false;
		}
		// mark run
		m_runId++;
		m_isRunning = true;
		return true;
	}

	/**
	 * Wait for running to end, and then throws the error of the given run if there was one
	 * 
	 * @throws PssInternalException
	 */
	private void waitForRunningToEnd(long runId, boolean isSuppressError)
			throws PssInternalException
	{
		// wait for running to end
		// The condition is checked under the notifier's lock, so completed cannot notify between
		// the check and the wait.
		synchronized (m_notifier)
		{
			while (m_isRunning && runId >= m_runId)
			{
				try
				{
					// Spurious wakeups and interrupts are harmless because the loop condition is
					// checked again.
					m_notifier.wait();
				}
				catch (Exception e)
				{
				}
			}
		}
		if (isSuppressError)
		{
			return;
		}

		// get exception (if exists) and throw it to indicate that the run failed
		Throwable error = m_exceptions.get(runId);
		if (error != null)
		{
			throw new InfraException(error, "error in sync");
		}
	}

	/**
	 * Called when the current running ends
	 * 
	 * @param error Error that was thrown
	 */
	public void completed(Throwable error)
	{
		// handle error
		if (error != null)
		{
			// Recorded under the id of the run that is ending, before m_isRunning is cleared, so
			// waiters that wake up find it.
			m_exceptions.put(m_runId, error);
		}
		// mark as end running, and notify any waiting threads
		m_isRunning = false;
		synchronized (m_notifier)
		{
			m_notifier.notifyAll();
		}
	}
}
