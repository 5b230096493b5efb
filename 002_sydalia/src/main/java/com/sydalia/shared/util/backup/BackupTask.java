/*
 * Runnable that, once the pmdb manager reports ready, zips both registry folders and then dumps
 * the two databases into a timestamped folder, zips that folder and removes it. Every Throwable is
 * caught and logged as a warning, so a failed run never propagates out of run.
 */
package com.sydalia.shared.util.backup;

import com.sydalia.infra.db.manage.DbDump;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;

public class BackupTask implements Runnable {

    @Override
    public void run() {
        try {
            if (!PmdbManager.getInstance().isReady()) {
                SetupLogger.getLogger().fine("pmdb not ready skipping backup");
                return;
            }
            
            
            MainThread.setMainThread(true);
            backup();
            // If the registry backup throws, the database backup is skipped for this run.
            backupDb();
        } catch (Throwable e) {
            SetupLogger.getLogger().warning("1000908", "backup failed", null, e);
        }
    }
    
    private void backupDb() throws PssInternalException{
        // The dumps go into a per-run subfolder of the backup directory, and BackupService writes
        // the zip beside it.
        String folderName = "./products/i3fp/backup/" + new EnhancedTime().getTimeForFileName();
        new File(folderName).mkdirs();
        try{
            new DbDump(true,folderName + "/main.out").dump();
            new DbDump(false,folderName + "/infra.out").dump();
            new BackupService().backupDb(folderName);
        }finally{
            new LocalFilesUtility().deleteFileRecursive(folderName);
        }
    }

    public static void backup() throws PssInternalException {
        BackupService backup = new BackupService();
        backup.backupRegistry();
    }
}
