package com.sydalia.javaperf.util.cache;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class manages CacheMonitors and periodically purges their caches.
 */
public class CacheReaper {

	/**
	 * Initialized before the instance field below because static fields run in textual order, and
	 * the constructor logs through this trace. The class field read here is still null at this
	 * point and is set by loadClass.
	 */
	private static Trace trace = Trace.getInstance(CacheReaper.cacheReaperClass == null ? (CacheReaper.cacheReaperClass = loadClass("com.sydalia.javaperf.util.cache.CacheReaper")) : CacheReaper.cacheReaperClass);

	/**
	 * Building the singleton during class initialization also starts the reaper thread, so loading
	 * this class starts background purging.
	 */
	private static CacheReaper instance = new CacheReaper();

	/**
	 * User property for defining cache purge interval.
	 */
	public static final String CACHE_PURGE_INTERVAL_PROPERTY = "indepth.j2ee.cache.purge.interval";

	/**
	 * Default Cache purging interval.
	 */
	public static final long DEFAULT_PURGE_INTERVAL = 60 * 60 * 1000;

	/**
	 * List of CacheMonitors.
	 */
	private List cacheMonitors = new ArrayList();

	/**
	 * ReaperThread used to periodically iterate a list of CacheMonitors
	 * and purge the caches of those waiting to be purged.
	 */
	private ReaperThread reaperThread;

	/**
	 * Sleep interval in milliseconds
	 */
	private long cachePurgeInterval = DEFAULT_PURGE_INTERVAL;

	/**
	 * Private default constructor
	 */
	private CacheReaper() {
		// Look for cache purge interval override property
		String userDefinedSleepInterval = BootstrapProperties.getInstance().getProperty(CACHE_PURGE_INTERVAL_PROPERTY);
		// With no property, the one-hour default stays; a value that does not parse keeps the
		// default and logs a warning.
		if (userDefinedSleepInterval != null) {
			try {
				// Any long is taken as is, in milliseconds; for example "300000" gives five
				// minutes.
				cachePurgeInterval = Long.parseLong(userDefinedSleepInterval);
			} catch (NumberFormatException nfe) {
				trace.log(TraceLevel.WARNING, "Invalid user defined cache purge interval (user requested interval = " + userDefinedSleepInterval + "); using default interval: " + DEFAULT_PURGE_INTERVAL, nfe);
			}
		}

		// Print trace message listing sleep interval
		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
			trace.log(TraceLevel.DEBUG, "Starting CacheReaper with a purge interval of " + cachePurgeInterval + " ms...");
		}

		// The thread is started from the constructor, so it runs from the first use of the class.
		reaperThread = new ReaperThread();
		reaperThread.start();

	}

	/**
	 * Get singleton instance of CacheReaper
	 *
	 * @return the singleton instance.
	 */
	public static CacheReaper getInstance() {
		return instance;
	}

	/**
	 * Add a CacheMonitor to the list of CacheMonitors to purge periodically.
	 *
	 * @param cacheMonitor the monitor to add
	 */
	public void addCacheMonitor(CacheMonitor cacheMonitor) {
		// The list is the lock shared with the reaper loop, so adds block while a purge pass is
		// running.
		synchronized (cacheMonitors) {
			// Duplicates are skipped by equals, so a monitor is purged at most once per pass.
			if (!cacheMonitors.contains(cacheMonitor)) {
				cacheMonitors.add(cacheMonitor);
			}
		}
	}


	/**
	 * Remove a CacheMonitor from the list of CacheMonitors to purge
	 * periodically.
	 *
	 * @param cacheMonitor the monitor to remove
	 */
	public void removeCacheMonitor(CacheMonitor cacheMonitor) {
		// Uses the same lock as the reaper loop; removing an absent monitor does nothing.
		synchronized (cacheMonitors) {
			if (cacheMonitors.contains(cacheMonitor)) {
				cacheMonitors.remove(cacheMonitor);
			}
		}
	}

	/**
	 * Get a CacheMonitor from the list of CacheMonitors based on its name
	 *
	 * @return cacheMonitor, or null if none has the given name
	 */
	public CacheMonitor getCacheMonitorByName(String cacheMonitorName) {
		// A null name matches nothing and returns null without taking the lock.
		if (cacheMonitorName == null) {
			return null;
		}

		// Returns the first monitor in insertion order whose name equals the given one.
		synchronized (cacheMonitors) {
			for (Iterator iter = cacheMonitors.iterator(); iter.hasNext();) {
				CacheMonitor cm = (CacheMonitor) iter.next();
				if (cacheMonitorName.equals(cm.getName())) {
					return cm;
				}
			}
		}

		return null;
	}

	/**
	 * ReaperThread used to periodically iterate a list of CacheMonitors
	 * and purge the caches of those waiting to be purged.
	 */
	class ReaperThread extends Thread {
		/**
		 * Default Constructor
		 */
		public ReaperThread() {
			// As a daemon, this thread never keeps the JVM from exiting.
			setDaemon(true);
			trace.log(TraceLevel.DEBUG, "Started CacheReaper's ReaperThread");
		}

		/**
		 * Main run loop that periodically calls the purgeCache() methods of
		 * the CacheMonitors waiting to be purged
		 */
		public void run() {
			// The loop has no exit; the thread lives as long as the JVM.
			for (;;) {
				try {
					if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
						trace.log(TraceLevel.DEBUG, "CacheReaper sleeping for " + getCachePurgeInterval() + " ms...");
					}
					// The interval is reread on each cycle, so setCachePurgeInterval takes effect
					// after the current sleep ends.
					Thread.sleep(getCachePurgeInterval());
				} catch (InterruptedException ie) {
					// Ignore these exceptions...
					trace.log(TraceLevel.DEBUG, "CacheReaper thread got interrupted; ignoring");
				}

				// An interrupt only cuts the sleep short; the purge pass still runs right away.
				if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
					trace.log(TraceLevel.DEBUG, "CacheReaper woke up; iterating through CacheMonitors");
				}

				// isWaitingToPurge and purgeCache run while holding the list lock, so they must
				// not call add or remove on this reaper from another thread and wait for it.
				synchronized (cacheMonitors) {
					// Loop thru list of CacheMonitors...
					for (Iterator iter = cacheMonitors.iterator(); iter.hasNext();) {
						CacheMonitor cacheMonitor = (CacheMonitor) iter.next();

						// Skip this CacheMonitor if it doesn't want to get
						// purged yet
						if (cacheMonitor != null) {
							boolean isWaitingForPurge = cacheMonitor.isWaitingToPurge();
							if (!isWaitingForPurge) {
								if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
									trace.log(TraceLevel.DEBUG, "CacheMonitor '" + cacheMonitor.getName() + "' not ready for purge yet; skipping");
								}
								continue;
							}

							if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
								trace.log(TraceLevel.DEBUG, "CacheMonitor '" + cacheMonitor.getName() + "' purging...");
							}
							cacheMonitor.purgeCache();
						}
					} // end loop thru CacheMonitors
				} // end synchronized
			} // end for(;;)
		} // end run()

	} // end ReaperThread

	/**
	 * Get cachePurgeInterval
	 *
	 * @return interval in milliseconds
	 */
	public long getCachePurgeInterval() {
		return cachePurgeInterval;
	}

	/**
	 * Set cachePurgeInterval
	 *
	 * @param interval
	 *            in milliseconds
	 */
	public void setCachePurgeInterval(long interval) {
		this.cachePurgeInterval = interval;
	}

	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError carrying it as the cause, so the
	 * failure surfaces during class initialization.
	 */
	static Class loadClass(String name) {
		Throwable cause = null;
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			cause = e;
		}
		NoClassDefFoundError error = new NoClassDefFoundError();
		error.initCause(cause);
		throw error;
	}

	/**
	 * This has no initializer, so reaching it in static order does not reset the value stored by
	 * the trace initializer.
	 */
	static Class cacheReaperClass;
}
