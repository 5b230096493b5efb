/*
 * Branch that stores no records: it reports zero of them and null collections, is never
 * persistent, and its calcCommit leaves the commit flag alone, so only forceCommit makes it ready
 * to commit.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

public class BranchAdapter extends AbstractBranch {

    public void init(Conf conf) {
    }

    public Branch createNew() {
        // Each call gives a fresh adapter with no shared state.
        return new BranchAdapter();
    }

    public boolean isPersistent() {
        return false;
    }

    public void setPersistent(Object obj) {
    }

    /**
     * With nothing of its own to store, serialization carries only the validity flag that
     * AbstractBranch writes.
     */
    protected void writeObject0(ObjectOutputStream out) throws IOException {
    }

    protected void readObject0(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
    }

    public void doPrepare() throws TopicException {
    }

    public Record getRecord(Record aggregationRecord) {
        return null;
    }

    public Collection<Record> getAllRecords() {
        return null;
    }

    public void addRecord(Record record) {
    }

    public void addRecord(Record inputRec, Record outputRec) {
    }

    public int getRecordCount() {
        return 0;
    }

    public void calcCommit(Object isLast) {

    }
}
