package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordcomparator.RecordComparator;
import com.sydalia.api.dataloader.infra.transaction.UnsharedObjectsSerializor;
import com.sydalia.api.dataloader.infra.transaction.transactionimp.OpenFileDebugable;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Persistentable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * BranchManager manages a set of Branch, each Branch stores a specific subset
 * of records. BranchMananger classifies records according to "comparator".
 * 
 * Configuration parameters
 * <ol>
 * <li>how to classify records</li>
 * <li>amount of records that counts as an overflow</li>
 * <li>percentage of the record count to reduce to when it overflows</li>
 * </ol>
 */
public class BranchManager implements Configurable, Persistentable, OpenFileDebugable {
    /**
     * Branch map fields are transient; custom writeObject and readObject carry the map, and
     * setPersistent rebuilds it.
     */
    private static final long serialVersionUID = 9071684519779001360L;

    // for sort partial result by key
    protected transient RecordComparator src;

    protected transient Branch m_branch;

    // store the branches, each branch store one subset of records
    protected transient TreeMap<Record, Branch> branchHolder;

    // temporary data for deserialize
    protected transient Map<Object, Object> tempMap;

    protected transient long amountLimit;

    protected transient double percentLimit;

    public void init(Conf conf) {

        // init partial result holder
        src = (RecordComparator) InstanceFactory.newInstance(conf
                .getConf("comparator"));
        m_branch = (Branch) InstanceFactory.newInstance(conf.getConf("branch"));

        amountLimit = conf.getLong("record-amount-limit", Long.MAX_VALUE);
        percentLimit = conf.getDouble("lower-bound-percentage-from-limit", 0.8);

        // Records are grouped by comparator: records that compare equal share one branch.
        branchHolder = new TreeMap<Record, Branch>(src);
    }

    protected Branch getBranch(Record record) {
        Branch branch0 = branchHolder.get(record);

        // check if no branch exists
        if (branch0 == null) {
            // Each new branch is a fresh instance made from the configured prototype branch.
            branch0 = m_branch.createNew();
            updateAddedBranch(record, branch0);
            branchHolder.put(record, branch0);
        }
        return branch0;
    }

    // Add an input record
    public void addRecord(Record record) {
        // get the right partial result object that stores this record
        Branch branch0 = getBranch(record);

        branch0.addRecord(record); // record is an input record
    }

    // Add an output record of computation
    public void addRecord(Record inputRec, Record outputRec) {
        // get the right partial result object that stores this record
        Branch branch0 = getBranch(outputRec);

        branch0.addRecord(inputRec, outputRec); // record is an output record
    }

    public int getRecordCount() {
        Iterator<Branch> iter = branchHolder.values().iterator();
        int recordCount = 0;

        while (iter.hasNext())
            recordCount += iter.next().getRecordCount();

        return recordCount;
    }

    public int getNumberOfBranches() {
        return branchHolder.size();
    }

    public boolean isPersistent() {
        return (branchHolder != null);
    }

    public Iterator<Object> getBranchOrderedByTime() {
        Object[] allBranches = branchHolder.values().toArray();
        java.util.Arrays.sort(allBranches, new java.util.Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                long lastUpdate1 = ((Branch) o1).getLastUpdateTime();
                long lastUpdate2 = ((Branch) o2).getLastUpdateTime();
                return Long.compare(lastUpdate1, lastUpdate2);
            }

            public boolean equals(Object obj) {
                return false;
            }

            public int hashCode() {
                return super.hashCode();
            }
        });
        return java.util.Arrays.asList(allBranches).iterator();
    }

    /**
     * Finishes deserialization. The TreeMap is rebuilt with the restored comparator because
     * readObject can only fill a HashMap. Branches saved as ready to commit, which are invalid,
     * are dropped.
     */
    public void setPersistent(Object obj) {
        PersistentObject spo = (PersistentObject) obj;
        BranchManager sbm = spo.getBranchManager();
        Record record = spo.getRecord();

        src = sbm.src;
        m_branch = sbm.m_branch;
        amountLimit = sbm.amountLimit;
        percentLimit = sbm.percentLimit;
        spo.setBranch(m_branch);

        branchHolder = new TreeMap<Record, Branch>(src);

        Branch curBranch = null;
        Record curRecord = null;
        // tempMap is filled only by readObject, so this must run after deserialization, and only
        // once, since tempMap is set to null at the end.
        Iterator<Map.Entry<Object, Object>> entryIter = tempMap.entrySet()
                .iterator();
        while (entryIter.hasNext()) {
            Map.Entry<Object, Object> entry = entryIter.next();
            curBranch = (Branch) entry.getValue();
            if (curBranch.isValid() && !curBranch.isPersistent()) {
                curRecord = (Record) entry.getKey();
                curRecord.setPersistent(record);
                curBranch.setPersistent(spo);
                updateAddedBranch(curRecord, curBranch);
                branchHolder.put(curRecord, curBranch);
            }
        }
        tempMap = null;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        UnsharedObjectsSerializor.writeMap(branchHolder, out);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        tempMap = new HashMap<Object, Object>();
        UnsharedObjectsSerializor.readMap(tempMap, in);
    }

    /**
     * An overflow makes export ready at once. Otherwise the first branch reporting ready stops the
     * scan, and later branches are not checked, so their flags are not consumed.
     */
    public boolean isReadyForExport(long time) {
        boolean res = false;

        if (isSizeOverflow())
            return true;

        // check sub branches
        Iterator<Branch> branchIterator = branchHolder.values().iterator();
        while (!res && branchIterator.hasNext())
            res = branchIterator.next().isReadyToCommit(new Long(time));

        return res;
    }

    protected boolean isSizeOverflow() {
        // The default limit of Long.MAX_VALUE turns the overflow check off.
        return ((amountLimit != Long.MAX_VALUE) && (getRecordCount() > amountLimit));
    }

    /*
     * prepares all branches that are not filtered out, then calls their
     * doPostPrepare()
     */
    public void doPrepare(Object fileDone) throws TopicException {

        // discard records if too much
        if (isSizeOverflow()) {
            // Forcing commits here, before the loop, makes overflow-dropped branches count as
            // ready and skips calcCommit for them.
            handleAmountOverflow();
        }

        Iterator<Map.Entry<Record, Branch>> branchIterator = branchHolder
                .entrySet().iterator();
        Record key = null;
        Branch currBranch = null;
        Map.Entry<Record, Branch> entry = null;

        // iterate all data and do preparation stuff, one step
        while (branchIterator.hasNext()) {
            entry = branchIterator.next();
            key = entry.getKey();
            currBranch = entry.getValue();

            // if it is not ready for commit
            if (!currBranch.isReadyToCommit()) {
                currBranch.calcCommit(fileDone);
            }

            // if it is not filtered out
            if (!filterBranch(key)) {
                // process the branch
                currBranch.doPrepare();
            }
        }

        // iterate again to call doPostPrepare()
        branchIterator = branchHolder.entrySet().iterator();

        while (branchIterator.hasNext()) {
            entry = branchIterator.next();
            key = entry.getKey();
            currBranch = entry.getValue();

            // if it is not filtered out
            if (!filterBranch(key)) {
                currBranch.doPostPrepare();
            }
        }
    }

    /*
     * forces the oldest branches to commit until the record count is brought
     * down to "percentLimit" of itself
     */
    protected void handleAmountOverflow() {
        // Example: 1000 records and percentLimit 0.8 give 200 to drop. Whole branches are
        // committed oldest first, so more than 200 may go.
        int amountToDrop = (int) ((1 - percentLimit) * getRecordCount());
        int drop = 0;
        Branch branch = null;

        // iterate all branches
        Iterator<Object> oldBranches = getBranchOrderedByTime();

        // enough records to drop or no more branches to go over
        while (oldBranches.hasNext() && (drop < amountToDrop)) {
            branch = (Branch) oldBranches.next();
            drop += branch.getRecordCount();
            branch.forceCommit(); // make this branch ready to commit
        }
    }

    public void doRollback() throws TopicException {
        Iterator<Branch> branchIterator = branchHolder.values().iterator();
        Branch currBranch = null;

        // iterate all branches
        while (branchIterator.hasNext()) {
            currBranch = branchIterator.next();

            currBranch.doRollback();
        }
    }

    /**
     * Branches that are ready to commit are removed even when filtered out and left uncommitted.
     * Keys are removed after the loop, not while iterating the map.
     */
    public void doCommit() throws TopicException {

        // the safe list will keep up the keys that needs to be removed
        ArrayList<Record> safeList = new ArrayList<Record>();
        Iterator<Map.Entry<Record, Branch>> entryIter = branchHolder.entrySet()
                .iterator();
        Record key = null;
        Branch currBranch = null;
        Map.Entry<Record, Branch> entry = null;

        // we do the actual commit at ready for commit branches and update safe
        // list
        while (entryIter.hasNext()) {
            entry = entryIter.next();
            key = entry.getKey();
            currBranch = entry.getValue();

            // if ready to commit
            if (currBranch.isReadyToCommit()) {
                // commit unless filtered out
                if (!filterBranch(key))
                    currBranch.doCommit();
                safeList.add(key);
            }
        }

        // iterate on safe list and remove.
        while (safeList.size() > 0)
            branchHolder.remove(safeList.remove(0));
    }

    protected void updateAddedBranch(Record rec, Branch branch) {
    }

    protected boolean filterBranch(Record keyRecord) {
        return false;
    }

    /* give maintenace methods for branche to clean themselves */
    public void doMaintenance(Object fileDone) throws TopicException {
        // Maintenance runs only on the prototype branch, not on each stored branch.
        m_branch.doMaintenance(fileDone);
    }

    public void write(FileOutputStream fileOutputStream) throws IOException {
        Iterator<Map.Entry<Record, Branch>> entryIter = branchHolder.entrySet()
                .iterator();
        Record key = null;

        fileOutputStream.write("<BranchManager>\n".getBytes());
        while (entryIter.hasNext()) {
            Map.Entry<Record, Branch> entry = entryIter.next();
            key = entry.getKey();
            Branch currBranch = entry.getValue();
            // Only branches still pending are written; ready ones are about to be committed.
            if (!currBranch.isReadyToCommit()) {
                fileOutputStream.write("<BranchEntry>\n".getBytes());
                fileOutputStream.write("<Key>\n".getBytes());
                fileOutputStream.write((key + "\n").getBytes());
                fileOutputStream.write("</Key>\n".getBytes());
                fileOutputStream.write("<Value>\n".getBytes());
                currBranch.write(fileOutputStream);
                fileOutputStream.write("</Value>\n".getBytes());
                fileOutputStream.write("</BranchEntry>\n".getBytes());
            }
        }
        fileOutputStream.write("</BranchManager>\n".getBytes());
    }
}
