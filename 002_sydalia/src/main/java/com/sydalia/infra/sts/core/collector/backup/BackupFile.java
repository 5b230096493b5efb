/*
 * Wraps a backup file with the slice time parsed from its name, so files can be sorted by that
 * time, and falls back to the file's modification time when the name has no numeric prefix.
 */
package com.sydalia.infra.sts.core.collector.backup;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;

public class BackupFile implements Comparable<BackupFile>
{
	private File m_file;
	private long m_sliceTime;

	public BackupFile(File file)
	{
		m_file = file;
		try
		{
			m_sliceTime = parseSlice(file.getName());
		}
		catch (PssInternalException e)
		{
			m_sliceTime = file.lastModified();
		}
	}

	public File getFile()
	{
		return m_file;
	}

	public int compareTo(BackupFile other)
	{
		// Explicit comparisons avoid the overflow that subtracting two longs could cause.
		return (m_sliceTime < other.m_sliceTime) ? -1 : ((m_sliceTime == other.m_sliceTime) ? 0 : 1);
	}

	/**
	 * Reads the digits before the first underscore: 42_x yields 42, while x_42 or a name without
	 * an underscore raises the invalid-name error.
	 */
	public static long parseSlice(String fileName) throws PssInternalException
	{
		int index = fileName.indexOf("_");
		if (index == -1)
		{
			throw getFileError(fileName);
		}
		try
		{
			long sliceTime = Long.parseLong(fileName.substring(0, index));
			return sliceTime;
		}
		catch (NumberFormatException e)
		{
			throw getFileError(fileName);
		}
	}

	private static PssInternalException getFileError(String fileName)
	{
		InfraException e = new InfraException(11667, "invalid file name");
		e.setParameter("name", fileName);
		return e;
	}

}
