/*
 * Base for persistent objects stored as a directory. getFile answers with the subclass's getDir.
 * load(File) lists the directory and passes each entry name to load(dir, name), which does nothing
 * unless a subclass overrides it. Failures are converted into the persistence exception types.
 */
package com.sydalia.javaperf.plugin.lib.persistence;

import java.io.File;
import java.io.IOException;

public abstract class DirBasedPersistentObject extends DirOrFileBasedPersistentObject {
    protected DirBasedPersistentObject() {
    }
    protected File getFile() {
        return getDir();
    }
    protected abstract File getDir();
    protected void load(File dir) throws PersistenceException {
        try {
            // File.list returns null if the path is not a readable directory; load(dir, files)
            // then treats null as having no entries.
            String[] files = dir.list();
            load(dir, files);
        }
        catch(PersistenceException e) {
            throw e;
        }
        catch(IOException e) {
            throw new PersistenceIOException(e);
        }
        catch(Throwable e) {
            throw new PersistenceException(e);
        }
    }
    protected void load(File dir, String[] files) throws IOException {
        for(int ifile = 0, fileCount = files != null ? files.length : 0; ifile < fileCount; ++ifile) {
            load(dir, files[ifile]);
        }
    }
    protected void load(File dir, String file) throws IOException {
    }
}
