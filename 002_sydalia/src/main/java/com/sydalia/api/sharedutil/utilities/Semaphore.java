package com.sydalia.api.sharedutil.utilities;

/**
 * Counts the holders of an object: it is released once every lock added has been released.
 */
public interface Semaphore
{
	/**
	 * Each added lock needs its own releaseLock before isReleased holds.
	 */
	void addLocks(int num);

	void releaseLock();

	boolean isReleased();
}
