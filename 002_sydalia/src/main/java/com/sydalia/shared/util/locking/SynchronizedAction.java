package com.sydalia.shared.util.locking;

/**
 * A lock that one holder at a time takes with lock() and gives back with release(). It is not
 * reentrant, and may be released by another thread than the one that took it.
 */
public class SynchronizedAction
{
	private boolean m_locked = false;

	/**
	 * Waits until the lock is free, then takes it. Interrupts are ignored.
	 */
	public synchronized void lock()
	{
		while (m_locked)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				// keep waiting
			}
		}
		m_locked = true;
	}

	public synchronized void release()
	{
		// The state is not checked. A release while the lock is free only wakes the waiters.
		m_locked = false;
		// Every waiter wakes. The first to run takes the lock, and the others wait again.
		notifyAll();
	}
}
