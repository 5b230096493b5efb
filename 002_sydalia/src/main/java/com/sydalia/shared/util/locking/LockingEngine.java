package com.sydalia.shared.util.locking;

import java.util.HashMap;

/**
 * Hands out one SafeFile per absolute path, so that every thread that locks a file locks the
 * same object.
 */
public class LockingEngine
{
	private static final HashMap<String, SafeFile> m_files = new HashMap<String, SafeFile>();

	public static synchronized SafeFile get(String path)
	{
		SafeFile file = new SafeFile(path);
		// Entries are never removed, so the map grows by one for each distinct path. The new
		// SafeFile is dropped when one already exists.
		SafeFile existing = m_files.get(file.getAbsolutePath());
		if (existing != null)
		{
			return existing;
		}
		m_files.put(file.getAbsolutePath(), file);
		return file;
	}
}
