package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordcomparator.RecordComparator;
import com.sydalia.api.dataloader.infra.transaction.UnsharedObjectsSerializor;
import com.sydalia.api.dataloader.outputmanager.AbstractBranch;
import com.sydalia.api.dataloader.outputmanager.Branch;
import com.sydalia.api.dataloader.outputmanager.FileHandler;
import com.sydalia.api.dataloader.outputmanager.OutputterException;
import com.sydalia.api.dataloader.outputmanager.PersistentObject;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.util.time.I3Time;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Branch that folds incoming records into one stored record per comparator key and writes all of
 * them to the file handler at commit time.
 */
public class SummaryBranch extends AbstractBranch {

    private static final long serialVersionUID = 3984002930103415692L;

    protected transient RecordProcessor recordProcessor;

    protected transient RecordComparator recordComparator;

    // Each key,value pair is a Record.
    protected transient TreeMap<Record, Record> summaryHash;

    // records read back from the stream until setPersistent() rebuilds the summaryHash
    protected transient Map<Object, Object> tempSummaryMap = null;

    // reads from the conf from the "branch-start-time" line
    // indicates the attribute from the input record that the
    // branchStartTime will be generated from (the 1st time of the summary)
    protected transient String fieldBranchStartTime;
    protected transient long branchPeriod;
    // default for the branch and update-time delays
    protected transient long summaryExportDelay;

    protected transient long summaryBranchDelay;
    protected transient long summaryLastUTDelay;

    protected transient long createTime;

    /**
     * constructor
     */
    public SummaryBranch() {
        super();

    }

    /**
     * constructor
     * 
     * @param branch
     */
    protected SummaryBranch(SummaryBranch branch) {
        super();
        this.recordProcessor = branch.recordProcessor;
        this.recordComparator = branch.recordComparator;

        if (branch.m_fileHandler != null) {
            this.m_fileHandler = ((FileHandler) branch.m_fileHandler).createNew();
        }

        this.fieldBranchStartTime = branch.fieldBranchStartTime;

        this.summaryBranchDelay = branch.summaryBranchDelay;
        this.summaryLastUTDelay = branch.summaryLastUTDelay;
        this.branchPeriod = branch.branchPeriod;
        this.lastUpdateTime = I3Time.getTime();
        this.createTime = this.lastUpdateTime;
        // The summary map is keyed by the comparator, so two records it judges equal share one
        // entry even if they are different objects.
        this.summaryHash = new TreeMap<Record, Record>(recordComparator);
    }

    /**
     * initializes the branch from its configuration
     * 
     * @param conf
     */
    public void init(Conf conf) {
        this.recordProcessor = (RecordProcessor) InstanceFactory.newInstance(conf.getConf("record-processor"));
        this.recordComparator = (RecordComparator) InstanceFactory.newInstance(conf.getConf("comparator"));

        // The output-manager section is optional; a missing one leaves m_fileHandler unset.
        Conf outputManagerConf = null;
        try {
            outputManagerConf = conf.getConf("output-manager");
        } catch (ConfigurationException x) {
        }

        if (outputManagerConf != null) {
            m_fileHandler = (FileHandler) InstanceFactory.newInstance(outputManagerConf);
        }

        this.summaryHash = new TreeMap<Record, Record>(recordComparator);
        this.fieldBranchStartTime = conf.getString("branch-start-time");
        
        this.summaryExportDelay = conf.getLong("summary-export-delay",
                90000L);
        // Both delays fall back to summary-export-delay, which itself defaults to 90000 ms (90
        // seconds).
        this.summaryBranchDelay = conf.getLong("summary-branch-delay",
        		this.summaryExportDelay);
        this.summaryLastUTDelay = conf.getLong("summary-update-time-delay",
        		this.summaryExportDelay);

        this.branchPeriod = conf.getLong("branch-period");
        this.lastUpdateTime = I3Time.getTime();
        this.createTime = this.lastUpdateTime;

    }

    /**
     * overriding this from AbstractBranch
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#createNew()
     */
    public Branch createNew() {
        return new SummaryBranch(this);
    }

    /**
     * the branch is persistent once its summaryHash exists
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#isPersistent()
     */
    public boolean isPersistent() {
        if (this.summaryHash != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * this should be called after deserialization to set all transient fields
     * back up
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#setPersistent(java.lang.Object)
     */
    public void setPersistent(Object obj) {
        PersistentObject spo = (PersistentObject) obj;
        Record record = spo.getRecord();
        SummaryBranch persistentBranch = (SummaryBranch) spo.getBranch();

        this.recordProcessor = persistentBranch.recordProcessor;
        this.recordComparator = persistentBranch.recordComparator;

        if (persistentBranch.m_fileHandler != null) {
            this.m_fileHandler = ((FileHandler) persistentBranch.m_fileHandler).createNew();
        }

        this.fieldBranchStartTime = persistentBranch.fieldBranchStartTime;

        this.summaryExportDelay = persistentBranch.summaryExportDelay;
        this.summaryBranchDelay = persistentBranch.summaryBranchDelay;
        this.summaryLastUTDelay = persistentBranch.summaryLastUTDelay;
        this.branchPeriod = persistentBranch.branchPeriod;

        // Built with the comparator just copied from persistentBranch; building it before that
        // line would order the records with a null comparator.
        this.summaryHash = new TreeMap<Record, Record>(recordComparator);
        // Throws NullPointerException unless readObject0() ran first, since tempSummaryMap is only
        // filled there.
        Iterator<?> valIter = tempSummaryMap.keySet().iterator();
        Record curRecord = null;
        while (valIter.hasNext()) {
        	curRecord = (Record) valIter.next();
            // Each restored record is reattached to the shared persistent record before being
            // keyed, so comparator lookups can see its restored state.
            curRecord.setPersistent(record);
            this.summaryHash.put(
                    curRecord, curRecord);
        }

        // Drops the staging map so the deserialized records are held only by summaryHash.
        this.tempSummaryMap = null;
    }

    protected void writeObject0(ObjectOutputStream out) throws IOException {
        UnsharedObjectsSerializor.writeMap(this.summaryHash, out);
        out.writeLong(this.lastUpdateTime);
        out.writeLong(this.createTime);
    }

    protected void readObject0(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // The comparator is transient and not yet restored here, so entries are parked in a plain
        // map until setPersistent() rebuilds the sorted summaryHash.
        this.tempSummaryMap = new HashMap<Object, Object>();
        UnsharedObjectsSerializor.readMap(this.tempSummaryMap, in);
        this.lastUpdateTime = in.readLong();
        this.createTime = in.readLong();
    }

    /**
     * looks up the record matching the given one in the summaryHash
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#getRecord(com.sydalia.api.dataloader.infra.record.Record)
     */
    protected Record getRecord(Record record) {
        return this.summaryHash.get(record);
    }

    /**
     * utilized to get all the records
     */
    public Collection<Record> getAllRecords() {
        return this.summaryHash.values();
    }

    /**
     * adds the Record to the summaryHash if it is not there yet and
     * summarizes it into the stored record
     * 
     * @param record
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#addRecord(com.sydalia.api.dataloader.infra.record.Record)
     */
    public void addRecord(Record record) {
        Record rec = this.getRecord(record);

        // we did not find the record
        if (rec == null) {
            // we need to put the incoming record into the summaryHash
            this.summaryHash.put(
                    record, record);
            // A new key becomes its own summary record, so process() then folds the record into
            // itself once.
            rec = record;
        }

        // Called on both paths, so the processor must handle the first record of a key as well as
        // later ones.
        this.recordProcessor.process(record, rec);
         this.lastUpdateTime = I3Time.getTime();
    }

    /**
     * @see com.sydalia.api.dataloader.outputmanager.Branch#addRecord(com.sydalia.api.dataloader.infra.record.Record)
     */
    public void addRecord(Record inputRec, Record outputRec) {
        // The lookup uses outputRec as the key while inputRec supplies the values folded into the
        // stored record.
        Record rec = this.getRecord(outputRec);
        // we did not find the record
        if (rec == null) {
            // we need to put the incoming record into the summaryHash
            this.summaryHash.put(
                    outputRec, outputRec);
            rec = outputRec;
        }

        this.recordProcessor.process(inputRec, rec);
         this.lastUpdateTime = I3Time.getTime();
    }

    /**
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#getRecordCount()
     */
    public int getRecordCount() {
        return this.summaryHash.size();
    }

    /**
     * gets the branchPeriod that is set from the constructor
     * 
     * @return
     */
    public long getBranchPeriod() {
        return this.branchPeriod;
    }

    /**
     * Used to calculate the commit time for this branch
     * 
     * @return
     */
    public long getBranchStartTime() {
        // get the first record in the summaryHash
        Record keyRecord = this.summaryHash.get(
                this.summaryHash.firstKey());

        // return branchStartTime
        return keyRecord.getLongValue(
                this.fieldBranchStartTime);
    }

    /**
     * checks whether the Branch can be committed yet. A branch created
     * before the end of its period waits for the branch delay, otherwise
     * it waits for the update-time delay.
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#isReadyToCommit()
     * 
     * @param obj
     */
    public void calcCommit(Object obj) {

        this.readyToCommit = false; // reset it to the default
        long commitRequestTime = ((Long) obj).longValue(); // cast it to a long,

        // A branch created before its period ended waits for the period-based delay; one created
        // after that, for late data, waits on idle time instead.
        if (this.createTime < this.getBranchStartTime() + this.getBranchPeriod()) {
            this.readyToCommit = calcCommitForBranchDelay(commitRequestTime);
        } else {
            this.readyToCommit = calcCommitForUpdateTime(commitRequestTime);
        }
    }

    protected boolean calcCommitForBranchDelay(long commitRequestTime) {
    	// we are ready to commit if the commit request time is
        // summaryBranchDelay after the end of this branch's period
        if ( this.getBranchStartTime() + this.getBranchPeriod() + this.summaryBranchDelay < commitRequestTime ) {
        	return true;
        } else {
        	return false;
        }
    }

    protected boolean calcCommitForUpdateTime(long commitRequestTime) {
    	// we are ready to commit if the commit request time is
        // summaryLastUTDelay after the last update of this branch
        if ( this.getLastUpdateTime() + this.summaryLastUTDelay < commitRequestTime ) {
        	return true;
        } else {
        	return false;
        }
    }

    /**
     * writes all records to the file handler when the branch is ready for
     * commit
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#doPrepare()
     */
    public void doPrepare() throws TopicException {

        if (this.isReadyToCommit()) {
            try {
                // Writes every summary record in comparator order in a single call.
                this.m_fileHandler.writeRecord(this.summaryHash.values());
            } catch (OutputterException ex) {
                throw new TopicException(ex);
            }
        }
    }

    /**
     * Finalizes only when the prepare step also wrote, since both check isReadyToCommit().
     */
    public void doPostPrepare() throws TopicException {
    	if (isReadyToCommit()) {
    		try {
    			m_fileHandler.finalizeWriting();
    		} catch (OutputterException ex) {
    			throw new TopicException(ex);
    		}
    	}
    }

	

    /*
     * (non-Javadoc)
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#write(java.io.FileOutputStream)
     */
    public void write(FileOutputStream fileOutputStream) throws IOException {
        Iterator<Map.Entry<Record, Record>> entryIter = this.summaryHash
                .entrySet().iterator();
        Map.Entry<Record, Record> entry = null;

        Record key = null;
        Record value = null;

        fileOutputStream.write("<Records>\n".getBytes());
        while (entryIter.hasNext()) {
            entry = entryIter.next();

            key = entry.getKey();
            value = entry.getValue();

            fileOutputStream.write("<RecordEntry>\n".getBytes());

            fileOutputStream.write("<Key>\n".getBytes());
            fileOutputStream.write((new StringBuffer().append(key).append("\n").toString()).getBytes());
            fileOutputStream.write("</Key>\n".getBytes());

            fileOutputStream.write("<Value>\n".getBytes());
            fileOutputStream.write((new StringBuffer().append(value).append("\n").toString()).getBytes());
            fileOutputStream.write("</Value>\n".getBytes());

            fileOutputStream.write("</RecordEntry>\n".getBytes());

        }
        fileOutputStream.write("</Records>\n".getBytes());

        // Times are printed in GMT so the dump does not depend on the host's time zone.
        DateFormat dateFormate = new SimpleDateFormat("d MMM yyyy HH:mm:ss zzz");
        dateFormate.setTimeZone(TimeZone.getTimeZone("GMT"));

        fileOutputStream.write(
                (new StringBuffer().append("<lastUpdateTime>").append(
                        dateFormate.format(new Date(this.lastUpdateTime))).append(
                        "</lastUpdateTime>\n").toString()).getBytes());
        fileOutputStream.write(
                (new StringBuffer().append("<createTime>").append(
                        dateFormate.format(new Date(this.createTime))).append(
                        "</createTime>\n").toString()).getBytes());
    }
	
}
