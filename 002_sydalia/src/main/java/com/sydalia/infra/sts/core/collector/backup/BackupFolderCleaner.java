/*
 * Throttles cleanup of a backup folder. Settings supply the expiry, size and count limits for the
 * folder cleaner. A static per-folder timestamp map, shared by every instance, skips cleaning
 * until the configured wait has passed since the last run. Forcing a clean first resets that
 * folder's stamp to zero.
 */
package com.sydalia.infra.sts.core.collector.backup;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.collector.FolderCleaner;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;

public class BackupFolderCleaner
{
	public final static String WAIT_BETWEEN_DISK_CHECK = "wait-between-disk-check";

	// we don't want to do disk clean all the time
	private static volatile Hashtable<String, Long> m_lastDiskStatusCheck;
	static
	{
		m_lastDiskStatusCheck = new Hashtable<String, Long>();
	}
	private String m_backupFolder;

	public BackupFolderCleaner(String backUpFolder) throws PssInternalException
	{
		m_backupFolder = backUpFolder;
	}

	/**
	 * requiredSize goes straight to doClean. Example: with a wait of 60000 ms and a last run at T,
	 * a call at T+30000 does nothing unless it is forced.
	 */
	public void cleanBackupFolder(long requiredSize, boolean forceClean) throws PssInternalException
	{
		if (forceClean)
		{
			clearLastDiskStatusCheck(m_backupFolder);
		}

		long backupHistoryExpiration = StsRegistrySettings.getInstance()
				.getSettingLong("backup-history-expiration");
		long backupMaxTotalFilesSize = StsRegistrySettings.getInstance()
				.getSettingLong("backup-max-total-files-size");
		int backupMaxTotalFilesNumber = StsRegistrySettings.getInstance()
				.getSettingInt("backup-max-total-files-number");
		int waitBetweenDiskCheck = StsRegistrySettings.getInstance()
				.getSettingInt(WAIT_BETWEEN_DISK_CHECK);

		if (System.currentTimeMillis() > (getLastDiskStatusCheck() + waitBetweenDiskCheck))
		{
			new FolderCleaner(backupHistoryExpiration, backupMaxTotalFilesSize, backupMaxTotalFilesNumber,
					m_backupFolder).doClean(requiredSize);
			// The stamp is written only after doClean returns, so a clean that throws leaves the
			// old stamp in place and the next call tries again.
			m_lastDiskStatusCheck.put(m_backupFolder, net.sourceforge.retroweaver.runtime.java.lang.Long_.valueOf(System
					.currentTimeMillis()));
		}
	}

	private long getLastDiskStatusCheck()
	{
		if (m_lastDiskStatusCheck.containsKey(m_backupFolder))
		{
			return m_lastDiskStatusCheck.get(m_backupFolder).longValue();
		}
		else
		{
			m_lastDiskStatusCheck.put(m_backupFolder, net.sourceforge.retroweaver.runtime.java.lang.Long_.valueOf(0));
			return 0;
		}
	}

	private static void clearLastDiskStatusCheck(String backupFolder)
	{
		m_lastDiskStatusCheck.put(backupFolder, net.sourceforge.retroweaver.runtime.java.lang.Long_.valueOf(0));
	}
}
