package com.sydalia.fs.shared;

/**
 * A lock held by at most one job at a time. It is not tied to the thread that took it, so the job
 * that ends a run gives back the lock that the start of the run took.
 */
public class Mutex implements Semaphore
{
	private boolean m_locked = false;

	/**
	 * Waits as long as it takes to get the lock.
	 */
	public synchronized void acquire() throws InterruptedException
	{
		while (m_locked)
			wait();
		m_locked = true;
	}

	public synchronized boolean acquire(long timeout) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeout;
		while (m_locked)
		{
			long left = end - System.currentTimeMillis();
			// A timeout of 0 tries once and returns false while the lock is held.
			if (timeout == 0)
				return false;
			if (left <= 0)
				throw new Timed_out("lock not acquired within " + timeout + " ms");
			wait(left);
		}
		m_locked = true;
		return true;
	}

	public synchronized void release()
	{
		m_locked = false;
		// Waking one waiter is enough, because only one can take the lock.
		notify();
	}
}
