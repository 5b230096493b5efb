/*
 * Moves a queue's pending units to files in a backup folder and later reads them back. The set of
 * known file names starts from the folder listing and is updated as units are backed up, loaded or
 * removed. A per-id counter records how often each unit has been loaded for sending. backup drains
 * the queue, and loadBackup and remove then work by unit id, which doubles as the file name.
 */
package com.sydalia.infra.sts.core.collector.backup;

import com.sydalia.infra.sts.core.collector.DataCell;
import com.sydalia.infra.sts.core.collector.StsQueue;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.sts.StsLogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class StsBackupManager
{
	private String m_folder;
	private StsQueue m_queue;
	private HashSet<String> m_files;
	private HashMap<String, Integer> m_sentCount;

	public StsBackupManager(StsQueue queue, String folder)
	{
		m_folder = folder;
		m_queue = queue;
		m_sentCount = new HashMap<String, Integer>();

		m_files = loadCurrentFiles();
	}

	private HashSet<String> loadCurrentFiles()
	{
		HashSet<String> result = new HashSet<String>();

		// listFiles returns null when the folder is missing or unreadable, which leaves the set
		// empty.
		File[] files = new File(m_folder).listFiles();
		if (files == null)
		{
			return result;
		}

		for (File file : files)
		{
			result.add(file.getName());
		}

		return result;
	}

	public void backup()
	{
		try
		{
			backupWrapped();
		}
		catch (Exception e)
		{
			StsLogger.getQueue().warning("1001320", "Unable to backup queue.", null, e);
		}
	}

	private void backupWrapped() throws PssInternalException
	{
		// Cleaning is forced and sized to the queue's current byte total, so room is made before
		// writing.
		new BackupFolderCleaner(m_folder).cleanBackupFolder(m_queue.getSizeBytes(), true);
		BackupFolderWriter backup = new BackupFolderWriter(m_folder);

		LinkedList<String> units = new LinkedList<String>(); // for log only
		// The loop ends only once the internal data is empty, so each pass must remove the key it
		// picked. A unit whose write fails is still removed from the queue but is not recorded in
		// m_files.
		while (m_queue.getInternalData().size() > 0)
		{
			String uniqueId = m_queue.getInternalData().keySet().iterator().next();
			DataCell dataCell = m_queue.removeFromQueue(uniqueId);
			String filePath = backup.writeData(dataCell.getData(), uniqueId);
			if (filePath != null)
			{
				m_files.add(uniqueId);
			}

			if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE))
			{
				units.add(uniqueId);
				if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINER))
				{
					StsLogger.getQueue().finer(new StringBuffer().append("backup ")
							.append(dataCell.getData().length).append(" bytes from ").append(m_queue.getType())
							.append(" queue.").toString());
				}
			}
		}

		if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE))
		{
			StsLogger.getQueue().fine(new StringBuffer().append("\nbackup ").append(m_queue.getType())
					.append(" units:\n").append(new EnhancedList(units).toNiceString()).toString());
		}
	}

	public Collection<String> getUnits()
	{
		// Returns the live set, so later backups and removals show through it.
		return m_files;
	}

	public DataCell loadBackup(String id) throws PssInternalException
	{
		String path = new StringBuffer().append(m_folder).append("/").append(id).toString();

		byte[] bytes;
		try
		{
			FileInputStream in = new FileInputStream(path);
			bytes = new EnhancedInputStream(in).loadToBuffer();
		}
		catch (Exception e)
		{
			// A missing file is treated as already cleaned away: its id is dropped and null is
			// returned. A file that exists but cannot be read is an error.
			if (new File(path).exists())
			{
				throw new InfraException(e, "file exists, but failed to load");
			}
			else
			{
				if (StsLogger.getQueue().isLoggerLevelEnabled(Level.FINE))
				{
					StsLogger.getQueue().fine(new StringBuffer().append(path).append(
							" not exists, probably deleted by folder cleaner").toString(), e);
				}
				remove(id, false);
				return null;
			}
		}

		DataCell cell = new DataCell(bytes);
		updateSentCount(cell, id);
		return cell;
	}

	private void updateSentCount(DataCell cell, String id)
	{
		// The first load gets sent count 0, the next gets 1, and so on; remove clears the counter.
		Integer count = m_sentCount.get(id);
		if (count == null)
		{
			count = net.sourceforge.retroweaver.runtime.java.lang.Integer_.valueOf(0);
		}
		cell.setSentCount(count);
		m_sentCount.put(id, net.sourceforge.retroweaver.runtime.java.lang.Integer_.valueOf(count.intValue() + 1));
	}

	public boolean remove(String id, boolean deleteFile)
	{
		boolean removed = m_files.remove(id);
		m_sentCount.remove(id);

		if (deleteFile)
		{
			String path = new StringBuffer().append(m_folder).append("/").append(id).toString();
			new File(path).delete();
		}
		return removed;
	}
}
