package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.collector.backup.BackupFile;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.sts.StsLogger;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;

import net.sourceforge.retroweaver.runtime.java.lang.Long_;

/**
 * Clean old files from a given folder, no deletion of folders.
 */
public class FolderCleaner
{

	/**
	 * Folder to scan; only files directly inside it are examined, and subfolders are never entered
	 * or deleted.
	 */
	private String m_folderName;

	/**
	 * A file whose slice time is older than now minus this many milliseconds is deleted outright.
	 */
	private long m_historyExpiration; //file save time in MS for history folder

	private long m_maxTotalFilesSize;

	private int m_maxTotalFilesNumber;

	public FolderCleaner(long p_historyExpiration, long p_maxTotalFilesSize, int p_maxTotalFilesNumber, String p_folderName)
	{
		m_historyExpiration = p_historyExpiration;
		m_maxTotalFilesSize = p_maxTotalFilesSize;
		m_maxTotalFilesNumber = p_maxTotalFilesNumber;
		m_folderName = p_folderName;
	}

	/**
	 * clean old files
	 * @param p_requiredSize free space required
	 * @throws PssInternalException
	 */
	public void doClean(long p_requiredSize) throws PssInternalException
	{
		LinkedList<String> deletedFiles = new LinkedList<String>();
		LinkedList<BackupFile> files = new LinkedList<BackupFile>();

		// list files

		File folder = new File(m_folderName);
		long currentTime = System.currentTimeMillis();
		// Summed only over kept files; because it is an int, a total past about 2 GB would
		// overflow.
		int totalSize = 0;

		File[] existingFiles = folder.listFiles();

		// listFiles returns null when the path is missing or not a folder, so there is nothing to
		// clean.
		if (existingFiles == null) return;

		for (File file : existingFiles)
		{
			if (!file.isDirectory())
			{
				Long sliceTime;
				try
				{
					// The slice time taken from the file name is preferred over the file's
					// modification time.
					sliceTime = Long_.valueOf(BackupFile.parseSlice(file.getName()));
				}
				catch(Exception e)
				{
					// cannot be parsed, fall back to the last modified time
					StsLogger.getQueue().warning("1000044", "ignoring file name parse error", new Object[] { file.getName() }, e);
					sliceTime = Long_.valueOf(file.lastModified());	
				}

				// Expired files are deleted without being counted in totalSize or added to the
				// sort list, so the size and count limits only ever see unexpired files.
				if (currentTime > (sliceTime + m_historyExpiration))
				{
					// saving time expired
					
					deletedFiles.add(file.getName());
					file.delete();
				}
				else
				{
					totalSize += file.length();
					files.add(new BackupFile(file));
				}

			}
		}

		// The sort uses BackupFile's own ordering, and deleteFile always removes the head of this
		// list, so that ordering decides which files go first.
		Collections.sort(files);

		// The size pass runs before the count pass, so the count limit is checked against whatever
		// the size pass left.
		handleFilesTotalSizeExceed(files, deletedFiles, p_requiredSize, totalSize);

		// if still too many files remain, delete the oldest ones

		handleFilesNumberExceed(files, deletedFiles);

		if (StsLogger.getCollector().isLoggerLevelEnabled(Level.FINEST)) StsLogger
				.getCollector()
				.finest("The following files were deleted: " + (new EnhancedList(deletedFiles)).toNiceString());

	}

	/**
	 * delete file when the remaining number of files is bigger then m_maxTotalFilesNumber
	 */
	private void handleFilesNumberExceed(LinkedList<BackupFile> files, LinkedList<String> deletedFiles)
	{
		// For example, 12 files with a limit of 10 gives 2 deletions; a limit of 0 empties the
		// list.
		int deleteAmount = files.size() - m_maxTotalFilesNumber;
		if (deleteAmount <= 0) return;

		for (int i = 0; i < deleteAmount; i++)
		{
			deleteFile(files, deletedFiles);
		}
	}

	/**
	 * delete about half of the files size when the remaining files size plus twice the
	 * required size reaches m_maxTotalFilesSize
	 */
	private void handleFilesTotalSizeExceed(LinkedList<BackupFile> files, LinkedList<String> deletedFiles, long p_requiredSize, int totalSize)
	{
		// Space is freed once the kept size plus twice the requested size reaches the limit. For
		// example, 700 kept plus 2 x 150 reaches a limit of 1000.
		if (totalSize + (2 * p_requiredSize) < m_maxTotalFilesSize) return;

		// For example, 700 kept bytes gives a target of 350, so files are removed until at least
		// 350 bytes are gone.
		long deleteRequired = totalSize / 2;
		// The loop stops when the list runs out, and the last file may push the deleted total past
		// the target.
		for (long deletedLength = 0; !files.isEmpty() && deletedLength < deleteRequired; deletedLength += deleteFile(files, deletedFiles));
	}

	/**
	 * delete first file in list
	 */
	private long deleteFile(LinkedList<BackupFile> files, LinkedList<String> deletedFiles)
	{
		long deletedLength = 0;

		// The list must not be empty here, because pollFirst would then return null; both callers
		// keep to this.
		BackupFile backupFile = files.pollFirst();
		File file = backupFile.getFile();
		// The length is read before deletion, because it reads as 0 once the file is gone.
		deletedLength = file.length();

		deletedFiles.add(file.getName());
		file.delete();

		return deletedLength;
	}

}
