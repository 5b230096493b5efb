package com.sydalia.shared.util.sync.core;

/**
 * This class represents each sync file - it's name and priority. The priority determines the order of synchronize.
 */
public class SyncFile implements Comparable
{
	private String m_fileName;
	private FilePriority m_filePriority;

	/**
	 * The priority is not checked for null here, so ordering such a file later throws.
	 */
	public SyncFile(String fileName, FilePriority filePriority)
	{
		m_fileName = fileName;
		m_filePriority = filePriority;
	}

	public String getFileName()
	{
		return (m_fileName);
	}

	public FilePriority getFilePriority()
	{
		return (m_filePriority);
	}

	// compare - compares two sync files by their priority.
	public int compare(SyncFile a, SyncFile b)
	{
		return (a.getFilePriority().compareTo(b.getFilePriority()));
	}

	// compareTo - orders sync files by their priority.
	public int compareTo(SyncFile other)
	{
		return (getFilePriority().compareTo(other.getFilePriority()));
	}

	/**
	 * The raw Comparable bridge; a non-SyncFile argument fails with ClassCastException, and a null
	 * priority on either side throws.
	 */
	public int compareTo(Object other)
	{
		return (compareTo((SyncFile) other));
	}
}
