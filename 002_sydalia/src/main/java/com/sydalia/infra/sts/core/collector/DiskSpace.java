package com.sydalia.infra.sts.core.collector;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.BasicCheckDiskSpace;

import java.io.File;

/**
 * The free disk space that the STS backup folders may use: the free space is read from the disk
 * once and then lowered by what is written, and there is enough while it stays above the minimum
 * that the infrastructure product requires.
 */
public class DiskSpace
{
	private static final String PRODUCT_CODE = "IN";
	private static long m_freeBytes = -1;
	private static long m_requiredBytes = -1;

	public static synchronized boolean isEnoughDiskSpace(String folder) throws PssInternalException
	{
		// Negative means not read yet: the disk is read once, and later writes only lower the
		// count.
		if (m_freeBytes < 0)
		{
			File file = new File(folder);
			file.mkdirs();
			m_freeBytes = file.getUsableSpace();
			// KB to bytes: a minimum of 500 KB requires more than 512000 free bytes.
			m_requiredBytes = BasicCheckDiskSpace.getMinimumRequiredKBytes(PRODUCT_CODE) * 1024;
		}
		return m_freeBytes > m_requiredBytes;
	}

	public static synchronized void decreaseFreeDiskSpace(long bytes)
	{
		if (m_freeBytes >= 0)
			m_freeBytes -= bytes;
	}

	public static synchronized String getRequiredDiskSpaceDescription()
	{
		return (m_requiredBytes / 1024) + " KB";
	}

	public static synchronized String getFreeDiskSpaceDescription()
	{
		return (m_freeBytes / 1024) + " KB";
	}
}
