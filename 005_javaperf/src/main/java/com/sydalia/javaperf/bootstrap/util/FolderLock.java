/*
 * Guards a folder with an exclusive operating-system file lock on a file named "lock" inside it.
 * tryLock returns either a holder that owns the open stream and the lock, or null, and release
 * frees both. A shared monitor serializes these calls within the JVM.
 */
package com.sydalia.javaperf.bootstrap.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

public class FolderLock {

    private static final String LOCK_FILE_NAME = "lock";
    private static final Object folderLockLock = new Object();
    private FileOutputStream fileLockFOS = null;
    private FileLock fileLock = null;
    private File lockFile = null;


    private FolderLock(FileOutputStream fos, FileLock fLock, File lockFile) {
        this.fileLockFOS = fos;
        this.fileLock = fLock;
        this.lockFile = lockFile;
    }

    public File getLockFile() {
        return this.lockFile;
    }

    /**
     * Returns null without waiting when another holder has the lock, and also on any error, such
     * as a missing folder or an overlapping lock already held in this JVM. The lock file is left
     * in place, and opening it empties it.
     */
    public static FolderLock tryLock(File folder) {
        synchronized (folderLockLock) {
            FileOutputStream fos = null;
            FileLock fl = null;
            try {
                File lockFile = new File(folder, LOCK_FILE_NAME);
                lockFile.createNewFile();
                fos = new FileOutputStream(lockFile);
                fl = fos.getChannel().tryLock();
                if (fl == null) {
                    fos.close();
                    return null;
                }
                return new FolderLock(fos, fl, lockFile);
            } catch (Throwable ignored) {
            }
            return null;
        }
    }

    /**
     * Fields are nulled after each step, so a second call does nothing; a failure in one step is
     * printed and the stream is still closed.
     */
    public void release() {
        synchronized (folderLockLock) {
            try {
                if (fileLock != null) {
                    fileLock.release();
                    fileLock = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fileLockFOS != null) {
                    fileLockFOS.close();
                    fileLockFOS = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
