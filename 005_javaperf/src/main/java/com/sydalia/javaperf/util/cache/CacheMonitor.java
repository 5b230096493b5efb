package com.sydalia.javaperf.util.cache;

/**
 * A cache that the {@link CacheReaper} purges when it asks for it.
 */
public interface CacheMonitor {
	String getName();

	/**
	 * True when the cache wants the reaper to call purgeCache.
	 */
	boolean isWaitingToPurge();

	void purgeCache();
}
