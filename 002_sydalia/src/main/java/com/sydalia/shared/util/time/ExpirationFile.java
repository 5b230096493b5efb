package com.sydalia.shared.util.time;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.io.File;
import java.util.Random;

/**
 * Tracks a file's modification time so writers can signal readers to drop their caches.
 */
public class ExpirationFile {
	// the file on which the class works
	private String m_file;

	// the last update time of the file when isExpired was last called
	private long m_time = 0;

	// the constructor receives the full path of the file to be checked
	public ExpirationFile(String file) {
		m_file = file;
	}

	// returns true if the file has been updated since it was last checked.
	public boolean isExpired() throws PssInternalException {
		File file = new File(m_file);
		// A missing file never counts as expired, and the stored time is left unchanged.
		if (!file.exists())
			return false;
		long time = file.lastModified();
		// Any change counts, even to an older time; the first check of an existing file is always
		// true.
		if (time == m_time)
			return false;
		m_time = time;
		return true;
	}

	public void clearCache() throws PssInternalException {
		int tryIndex = 0; // the file may be locked by another process, so the write is retried
		while (true) {
			tryIndex++;
			try {
				// The random part makes each write differ even within the same millisecond.
				final String data = Long.toString(System.currentTimeMillis()) + "_" + new Random().nextLong();
				new EnhancedFile(m_file).createWithData(data);
				return;
			} catch (Exception e) {
				// Gives up after the eleventh failed attempt, about 100 ms of 10 ms waits in all.
				if (tryIndex > 10) {
					throw new InfraException(e, "unable to update expiration file");
				}
				SetupLogger.getLogger().config("1000042", "retry on locked file", null, e);
			}
			EnhancedTime.sleep(10);
		}
	}
}
