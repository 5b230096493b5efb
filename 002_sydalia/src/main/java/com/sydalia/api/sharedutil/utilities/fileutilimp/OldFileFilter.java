package com.sydalia.api.sharedutil.utilities.fileutilimp;

import java.io.File;
import java.io.FileFilter;

/**
 * A FileFilter implementation that passes through Files if their lastModified time is
 * older than the given value.
 * 
 */

public class OldFileFilter implements FileFilter {

	/**
	 * how long (in milliseconds) before the current time a file must have been
	 * modified to be accepted.
	 */
	protected long m_beforeCurrentTime;

	/**
	 * C'tor.
	 */
	public OldFileFilter() {
		this(Long.MAX_VALUE);
	}

	/**
	 * C'tor.
	 * @param beforeCurrentTime
	 */
	public OldFileFilter(long beforeCurrentTime) {
		m_beforeCurrentTime = beforeCurrentTime;
	}

	/**
	 * accept only files modified earlier than m_beforeCurrentTime before now.
	 * @param file
	 * @return
	 */
	public boolean accept(File file) {
		// The default Long.MAX_VALUE makes the subtraction overflow to a large positive number, so
		// every file is accepted. Example: a threshold of 60000 accepts only files modified more
		// than a minute ago.
		if (file.lastModified() < System.currentTimeMillis() - m_beforeCurrentTime)
			return true;
		else
			return false;
	}

	public void setBecomeOldValue(long beforeCurrentTime) {
		m_beforeCurrentTime = beforeCurrentTime;
	}

}
