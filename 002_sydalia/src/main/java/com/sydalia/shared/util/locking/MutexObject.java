package com.sydalia.shared.util.locking;

/**
 * A signal between two threads: set() raises it, and waitForSet() waits until it is raised and
 * lowers it again, so each set lets exactly one wait through.
 */
public class MutexObject
{
	private boolean m_set = false;

	public synchronized void set()
	{
		m_set = true;
		// notifyAll wakes every waiter. Only the first to run lowers the signal, and the rest wait
		// again.
		notifyAll();
	}

	/**
	 * Interrupts are ignored; the wait goes on until the signal is raised.
	 */
	public synchronized void waitForSet()
	{
		while (!m_set)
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
		// A set made while no one waits is kept for the next wait. Several sets before a wait
		// still let only one wait through.
		m_set = false;
	}
}
