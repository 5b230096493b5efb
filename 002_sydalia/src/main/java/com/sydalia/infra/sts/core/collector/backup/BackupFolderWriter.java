/*
 * Writes byte arrays as files into one backup folder. It first checks the shared free-space
 * estimate kept by DiskSpace and lowers that estimate after each successful write. Callers learn
 * the outcome only through the returned path, which is null when space is short or the write
 * fails.
 */
package com.sydalia.infra.sts.core.collector.backup;

import com.sydalia.infra.sts.core.collector.DiskSpace;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

import java.io.FileOutputStream;

public class BackupFolderWriter
{
	private String m_backUpFolder;

	public BackupFolderWriter(String backUpFolder) throws PssInternalException
	{
		m_backUpFolder = backUpFolder;
	}

	public String getFolder()
	{
		return m_backUpFolder;
	}

	/**
	 * fileName is joined to the folder with a forward slash, so it must be a bare name; an
	 * existing file with that name is overwritten.
	 */
	public String writeData(byte[] data, String fileName) throws PssInternalException
	{
		if (isEnoughDiskSpace())
		{
			String path = new StringBuffer().append(m_backUpFolder).append("/").append(fileName).toString();
			if (!writeDataToFile(data, path))
				return null;
			// The shared free-space estimate is lowered by the bytes written.
			updateDiskSpace(data.length);
			return path;
		}
		else
		{
			StsLogger.getCollector().warning("1001323", "Not enough disk space",
					new String[] { m_backUpFolder, DiskSpace.getRequiredDiskSpaceDescription(),
					DiskSpace.getFreeDiskSpaceDescription() });
			return null;
		}
	}

	private boolean writeDataToFile(byte[] data, String fileName) throws PssInternalException
	{
		try
		{
			// Any exception, including one from opening the stream, is logged with the file and
			// folder and turned into a false result.
			FileOutputStream out = new FileOutputStream(fileName);
			out.write(data);
			out.close();
			return true;
		}
		catch (Exception e)
		{
			StsLogger.getCollector().warning("1001324",
					new StringBuffer().append("Unable to write file ").append(fileName).append(" to ").append(getFolder()).toString(),
					new String[] { fileName, getFolder() }, e);
			return false;
		}
	}

	public boolean isEnoughDiskSpace() throws PssInternalException
	{
		return DiskSpace.isEnoughDiskSpace(m_backUpFolder);
	}

	private void updateDiskSpace(long bytes)
	{
		DiskSpace.decreaseFreeDiskSpace(bytes);
	}
}
