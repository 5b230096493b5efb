package com.sydalia.fs.shared;

/**
 * A lock that a thread takes and any thread gives back.
 */
public interface Semaphore
{
	/**
	 * Thrown when a lock is not had within the time that acquire was given.
	 */
	public static class Timed_out extends RuntimeException
	{
		public Timed_out(String message)
		{
			super(message);
		}
	}

	/**
	 * @param timeout milliseconds to wait; 0 does not wait
	 * @return whether the lock was taken; false only for a timeout of 0
	 * @throws Timed_out when a positive timeout passes first
	 */
	boolean acquire(long timeout) throws InterruptedException;

	/**
	 * Any thread may call this, not only the one that acquired the lock.
	 */
	void release();
}
