package com.sydalia.shared.util.time;

import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class I3Time {
	// frequency in which the memory cache will be refreshed
	private static final int MEMORY_TTL = 60 * EnhancedTime.SECOND;

	// the cache file path. It contains update time, and the time offset
	public static final String CACHE_FILE = "infra" + File.separator + "clock" + File.separator + "offset.xml";
	public static final String ELEMENT_OFFSET = "offset";

	// true if thin server should be used with the folder provided in a system
	// property
	private static volatile Boolean m_thin;

	// save the last time queried
	private static volatile long m_lastLocalTime = 0;

	// the next time that the cached data should be used
	private static volatile long m_nextTime = 0;

	// the diff calculated from the cache file.
	private static volatile long m_diffFromI3FP = 0;

	private static volatile boolean m_noLogger = false;

	private static volatile ArrayList<Long> m_thinOffsets = null;

	private static volatile long m_thinOffset = 0;

	/**
	 * This method returns the offset in seconds between i3FP machine time and the client's machine time
	 * @return   the difference between machine times seconds
	 */
	public static int getOffsetSeconds() {
		long diff = getOffsetMilliseconds() / 1000;
		return (int) diff;
	}

	/**
	 * takes the offset between the client machine time and i3FP
	 * @return                 the difference from i3FP machine time
	 */
	public static long getOffsetMilliseconds() {
		long curLocalTime = System.currentTimeMillis();

		boolean changed = false;
		// A clock moved backwards forces a reload even if the cached period has not ended.
		if (m_lastLocalTime > curLocalTime) {
			// the time was changed locally
			changed = true;
		}

		m_lastLocalTime = curLocalTime;

		// The expiry is compared in adjusted time because m_nextTime is set from adjusted time.
		if (changed || curLocalTime + m_diffFromI3FP >= m_nextTime) {
			getDiffFromCacheFile();
		}

		return m_diffFromI3FP;
	}

	/**
	 * Check if client is a thin
	 * @return true is client is thin, false otherwise
	 */
	public static boolean isThin() {
		if (m_thin == null) {
			// The answer is cached until clearCache resets it, so a property set later is not seen
			// before then.
			if (System.getProperty("PRECISE_SSL_FOLDER") == null) {
				m_thin = net.sourceforge.retroweaver.runtime.java.lang.Boolean_.valueOf(false);
			} else {
				m_thin = net.sourceforge.retroweaver.runtime.java.lang.Boolean_.valueOf(true);
			}
		}
		return m_thin;
	}

	/**
	 * this method returns the current time adjusted to the i3FP machine time.
	 */
	public static long getTime() {
		long rc = getTime(System.currentTimeMillis());
		return rc;
	}

	/** this method should be called from exception handling code to avoid infinite recursion */
	public static long getTimeSafe() {
		// Never reset, so once called, load failures are no longer logged by any caller.
		m_noLogger = true;
		long rc = getTime(System.currentTimeMillis());
		return rc;
	}

	// returns the given local time adjusted to the i3FP machine time
	public static long getTime(long time) {
		return time + getOffsetMilliseconds();
	}

	// obtains the time difference between the local machine and i3FP machine
	private static void getDiffFromCacheFile() {
		try {
			m_diffFromI3FP = getDiff();
			long i3FPTime = m_diffFromI3FP + System.currentTimeMillis();

			// we need to associate the diff with the closest minute
			m_nextTime = (i3FPTime / I3Time.MEMORY_TTL) * I3Time.MEMORY_TTL;
			m_nextTime += I3Time.MEMORY_TTL;
		} catch (Exception e) {
			// we failed to read the file. If we ever succeeded, we use the cache, but try
			// to read the file again after MEMORY_TTL milliseconds
			m_nextTime = System.currentTimeMillis() + I3Time.MEMORY_TTL;
			String errmsg = "cannot load diff from cache file";

			if (!m_noLogger) {
				I3TimeXml.logWarning(1001000, errmsg, e, new Object[]{errmsg});
			}
		}
	}

	/**
	 * This method returns the diff from the thin offset cache or from the offset file
	 */
	private static long getDiff() throws PssInternalException {
		// In thin mode the offset comes from memory, filled by updateThinOffestCache, and is zero
		// until then.
		if (isThin()) {
			return m_thinOffset;
		} else {
			return I3TimeXml.getOffsetFromFile();
		}
	}

	/**
	 * This method updated offset xml file with offset of local machine from i3FP machine
	 * @param offset
	 */
	public void updateLocalOffsetFile(long offset) throws PssInternalException {
		String xml = "<clock>" + "<create-time>" + System.currentTimeMillis() + "</create-time>" + "<" + I3Time.ELEMENT_OFFSET + ">"
				+ offset + "</" + I3Time.ELEMENT_OFFSET + ">" + "</clock>";
		new EnhancedFile(CommunicationRootFolder.getFullPath(I3Time.CACHE_FILE)).createWithData(xml);
	}

	/**
	 * This method resets the cached time data
	 */
	public static void clearCache() throws PssInternalException {
		// Forces the next read to reload; the thin offsets are kept.
		m_nextTime = 0;
		m_thin = null;
	}

	/**
	 * This method updates the thin time offset cache
	 */
	public static void updateThinOffestCache(long offset) throws PssInternalException {
		// Works on a copy so the shared list is replaced whole rather than changed in place.
		ArrayList<Long> thinOffsets = new ArrayList<Long>();
		thinOffsets.addAll(getOffsets(offset));
		findBestOffset(thinOffsets, offset);
	}

	/**
	 * This method finds the best offset(means the known offset with the minimal milliseconds difference), and updates the array
	 * @param thinOffsets
	 * @param offset
	 */
	private static void findBestOffset(ArrayList<Long> thinOffsets, long offset) {
		// Drops the oldest entry and appends the new one, keeping a window of three offsets, then
		// picks the one nearest zero; on a tie the later one wins.
		long minimumOffset = thinOffsets.remove(0);
		thinOffsets.add(offset);

		for (int i = 0; i < thinOffsets.size(); i++) {
			if (Math.abs(minimumOffset) >= Math.abs(thinOffsets.get(i))) {
				minimumOffset = thinOffsets.get(i);
			}
		}
		m_thinOffsets = thinOffsets;
		m_thinOffset = minimumOffset;
	}

	/**
	 * This method returns the known offsets, filled with the given offset when empty
	 * @param offset
	 * @return
	 */
	private static Collection<Long> getOffsets(long offset) {
		// The first update seeds all three slots with the same offset, so it becomes the best at
		// once.
		if (m_thinOffsets == null) {
			m_thinOffsets = new ArrayList<Long>();
			m_thinOffsets.add(offset);
			m_thinOffsets.add(offset);
			m_thinOffsets.add(offset);
		}
		return m_thinOffsets;
	}
}
