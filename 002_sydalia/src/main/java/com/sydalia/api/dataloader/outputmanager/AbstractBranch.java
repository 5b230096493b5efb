/*
 * Base for branches that keep an output handler and a ready-to-commit flag. A commit signs the
 * handler's records and a rollback deletes them. Only branches not waiting to commit keep their
 * state when serialized. Subclasses decide readiness in calcCommit and store their own state in
 * writeObject0 and readObject0.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.topic.TopicException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class AbstractBranch implements Branch {

    /**
     * The handler, flag and update time are transient, so a deserialized branch has no handler
     * until setFileHandler is called.
     */
    protected transient OutputHandler m_fileHandler;
    protected transient boolean readyToCommit = false;
    protected transient long lastUpdateTime;
    protected boolean valid = true;
    
    public boolean isValid() {
        return valid;
    }
    
    public void doRollback() throws TopicException {
        try {
            m_fileHandler.deleteRecords();
        } catch (IOException ioe) {
            throw new TopicException(ioe);
        }
        readyToCommit = false;
    }

    public void doCommit() throws TopicException {
        // not readyToCommit
        if (!isReadyToCommit())
            return;
        try {
            m_fileHandler.signRecords();
        } catch (Exception ex) {
            throw new TopicException(ex);
        }
        readyToCommit = false;
    }

    public void doMaintenance(Object fileDone) throws TopicException {
        if (m_fileHandler != null)
            if (m_fileHandler instanceof FileHandler)
                ((FileHandler) m_fileHandler).fileCleanUp(fileDone);
    }

    /**
     * A branch ready to commit closes its file and is written as invalid with no further state;
     * readObject then skips readObject0, and isValid reports false.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        if (isReadyToCommit()) {
            if (m_fileHandler instanceof FileHandler) {
                ((FileHandler) m_fileHandler).closeFile();
            }
            valid = false;
            out.writeBoolean(valid);
        }
        else {
            valid = true;
            out.writeBoolean(valid);
            writeObject0(out);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        valid = in.readBoolean();
        if (valid) readObject0(in);
    }

    protected abstract void writeObject0(ObjectOutputStream out) throws IOException;

    protected abstract void readObject0(ObjectInputStream in) throws IOException,
            ClassNotFoundException;

    public boolean isReadyToCommit() {
        return readyToCommit;
    }

    /**
     * calcCommit may set the flag, which is returned and then cleared. A later isReadyToCommit()
     * therefore sees false until calcCommit or forceCommit sets it again.
     */
    public boolean isReadyToCommit(Object isLast) {
        calcCommit(isLast);
        boolean res = readyToCommit;
        readyToCommit = false;
        return res;
    }

    public void forceCommit()
    {
        readyToCommit = true;
    }
    
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void write(FileOutputStream fileOutputStream) throws IOException {
        // toString is encoded with the platform default charset.
        fileOutputStream.write(this.toString().getBytes());
    }
    
    public void setFileHandler(OutputHandler outputHandler)
    {
        m_fileHandler = outputHandler;
    }

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void doPostPrepare()  throws TopicException 
    {
    }
}
