/*
 * Base for objects kept in a file: load() calls the subclass's load(File) only when getFile()
 * shows a newer modification time than at the last load. lock() and unlock() do nothing here, and
 * subclasses may override them.
 */
package com.sydalia.javaperf.plugin.lib.persistence;

import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;

import java.io.File;

public abstract class DirOrFileBasedPersistentObject {
    protected DirOrFileBasedPersistentObject() {
    }

    protected void lock() throws PersistenceException {
    }

    protected void unlock() throws PersistenceException {
    }

    /**
     * Loads the file when it is newer than at the last load; unlock() runs even if loading throws.
     */
    protected void load() throws PersistenceException {
        try {
            lock();
            File file = getFile();
            long modified = file != null ? file.lastModified() : 0;
            // File.lastModified() gives 0 for a missing file, so nothing loads then. Example: last
            // load at 1000 and file time 1000 means no reload, while 1001 means a reload.
            if (modified == 0 || modified <= loaded) {
                return;
            }
            // Recorded before load(file), so a load that throws is not tried again until the file
            // changes again.
            loaded = modified;
            load(file);
        } finally {
            unlock();
        }
    }

    protected abstract File getFile() throws PersistenceException;

    protected abstract void load(File file) throws PersistenceException;

    protected void ignored(Throwable t) {
        BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this, "ignored", t);
    }

    /**
     * 0 until the first load, so any file with a nonzero time loads on the first call.
     */
    private long loaded;
}
