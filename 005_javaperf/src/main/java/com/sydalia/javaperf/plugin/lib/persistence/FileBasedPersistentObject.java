/*
 * Base for objects stored in a single file. load(File) opens a stream and passes it to load(file,
 * in). That method wraps the stream in a reader using the platform default charset and calls
 * load(file, reader), an empty hook for subclasses. Each layer closes what it opened in a finally
 * block, and close failures go to ignored instead of being thrown. Subclasses may override either
 * the stream level or the reader level.
 */
package com.sydalia.javaperf.plugin.lib.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public abstract class FileBasedPersistentObject extends DirOrFileBasedPersistentObject {
    protected FileBasedPersistentObject() {
    }
    /**
     * Exceptions are converted in the same way as in the directory-based variant.
     */
    protected void load(File file) throws PersistenceException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            load(file, in);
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
        finally {
            // Runs even when loading fails. The reader has usually closed this stream already, and
            // closing a file stream a second time has no effect.
            close(in);
        }
    }
    private void close(InputStream in) {
        if(in != null) {
            try {
                in.close();
            }
            catch(Throwable ignored) {
                // A close failure is handed to ignored, so it never replaces the outcome of the
                // load itself.
                ignored(ignored);
            }
        }
    }
    protected void load(File file, InputStream in) throws IOException {
        Reader reader = null;
        try {
            reader = new InputStreamReader(in);
            load(file, reader);
        }
        finally {
            close(reader);
        }
    }
    private void close(Reader reader) {
        if(reader != null) {
            try {
                reader.close();
            }
            catch(Throwable ignored) {
                ignored(ignored);
            }
        }
    }
    protected void load(File file, Reader reader) throws IOException {
    }
}
