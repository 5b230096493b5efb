/*
 * Stores a dropped cell's bytes as a file named after the given name in a failures folder. Before
 * writing, a FolderCleaner may run on the folder, limited by the configured expiration, total size
 * and file count, and at most once per wait interval per folder. Returns the written path. Returns
 * null when disk space is short or when any exception occurs; the exception is logged as a warning
 * rather than thrown.
 */
package com.sydalia.infra.sts.core.collector;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.collector.backup.BackupFolderWriter;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

import java.io.FileOutputStream;
import java.util.HashMap;

public class FailureFolderWriter extends  BackupFolderWriter {
	// prevent checking disk status too soon.
	// static since shared by all instances.
	private static volatile HashMap<String, Long> m_lastDiskStatusCheck = new HashMap<>();

	public FailureFolderWriter(String failuresFolder) throws PssInternalException {
		super(failuresFolder);
	}

	public String writeData(byte[] data, String fileName) throws PssInternalException {
		try {

			long failuresHistoryExpiration =
				StsRegistrySettings.getInstance().getSettingLong("failures-history-expiration");

			long failuresMaxTotalFilesSize =
				StsRegistrySettings.getInstance().getSettingLong("failures-max-total-files-size");

			int failuresMaxTotalFilesNumber =
				StsRegistrySettings.getInstance().getSettingInt("failures-max-total-files-number");

			int waitBetweenDiskCheck =
				StsRegistrySettings.getInstance().getSettingInt("wait-between-disk-check");

			// With a wait of 60000 ms, the first write to a folder cleans (its last check is 0),
			// and writes in the next 60 seconds skip cleaning.
			if (System.currentTimeMillis() > getLastDiskStatusCheck() + waitBetweenDiskCheck) {
				FolderCleaner folderCleaner =
					new FolderCleaner(
						failuresHistoryExpiration,
						failuresMaxTotalFilesSize,
						failuresMaxTotalFilesNumber,
						getFolder());
				// The incoming data length is passed to the cleaner, presumably so it can make
				// room for the new file.
				folderCleaner.doClean(data.length);

				m_lastDiskStatusCheck.put(getFolder(), System.currentTimeMillis());
			}

			// Checked on every write, even when cleaning was skipped. A shortfall is logged with
			// the required and free space, and the method returns null.
			if (isEnoughDiskSpace()) {
				String path = new StringBuffer().append(getFolder()).append("/").append(fileName).toString();

				FileOutputStream fileOutput = new FileOutputStream(path);
				try {
					fileOutput.write(data);
				} finally {
					fileOutput.close();
				}

				return path;
			} else {
				StsLogger.getCollector()
					.warning(
						"1001323",
						new StringBuffer()
							.append("Unable to write file to ")
							.append(getFolder())
							.append(" , Not enough disk space.")
							.toString(),
						new String[] {
							getFolder(),
							DiskSpace.getRequiredDiskSpaceDescription(),
							DiskSpace.getFreeDiskSpaceDescription() });
			}

		} catch (Exception e) {
			StsLogger.getCollector()
				.warning(
					"1001324",
					new StringBuffer()
						.append("Unable to write file ")
						.append(fileName)
						.append(" to ")
						.append(getFolder())
						.toString(),
					new String[] { fileName, getFolder() },
					e);
		}
		return null;
	}

	/**
	 * An unseen folder is seeded with 0, so its first write always passes the interval check and
	 * triggers a cleaning.
	 */
	private long getLastDiskStatusCheck() {
		if (m_lastDiskStatusCheck.containsKey(getFolder())) {
			return m_lastDiskStatusCheck.get(getFolder());
		} else {
			m_lastDiskStatusCheck.put(getFolder(), 0L);
			return 0L;
		}
	}
}
