package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.AbstractBranch;
import com.sydalia.api.dataloader.outputmanager.Branch;
import com.sydalia.api.dataloader.outputmanager.FileHandler;
import com.sydalia.api.dataloader.outputmanager.OutputHandler;
import com.sydalia.api.dataloader.outputmanager.PersistentObject;
import com.sydalia.api.dataloader.outputmanager.TransFileHandler;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.utilities.DataLoaderRTException;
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
import java.util.TimeZone;

/**
 * Branch that writes each record straight to a transactional file handler,
 * or to the empty file handler once the branch's open file range has passed.
 */
public class TacBranch extends AbstractBranch {
	
	/**
	 * Branch that writes each record straight to a transactional file handler, or to the empty
	 * file handler once the branch's open file range has passed.
	 */
	private static final long serialVersionUID = 3048392305518932401L;
	
	protected transient OutputHandler emptyFileHandler;
	protected transient OutputHandler actualFileHandler = null;

	/**
     * the createTime is the timestamp when the Branch is created
     */
    protected transient long createTime;

    protected transient RecordProcessor recordProcessor;
    protected transient String fieldBranchStartTime;
    protected transient long branchPeriod;
    protected transient long summaryBranchDelay;
    protected transient long summaryCreateDelay;

    // file handler state read back from the stream
    protected transient long fileHandlerPointer;

    // serializable fields
    //
    protected transient Record record;

    /**
     * constructor
     * 
     */
    public TacBranch() {
        super();
        this.createTime = I3Time.getTime();

    }

    /**
     * constructor
     * 
     * @param branch
     */
    private TacBranch(TacBranch branch) {
        super();
        this.recordProcessor = branch.recordProcessor;

        if (branch.m_fileHandler != null) 
        {
            this.m_fileHandler = ((FileHandler) branch.m_fileHandler).createNew();
        }        
        
        this.emptyFileHandler = ((FileHandler) branch.emptyFileHandler).createNew();

        this.fieldBranchStartTime = branch.fieldBranchStartTime;
        this.branchPeriod = branch.branchPeriod;
        this.summaryBranchDelay = branch.summaryBranchDelay;
        this.summaryCreateDelay = branch.summaryCreateDelay;
        this.createTime = I3Time.getTime();
    }

    /**
     * initializes the branch from its configuration
     */
    public void init(Conf conf) {

        recordProcessor = (RecordProcessor) InstanceFactory
                .newInstance(conf.getConf("record-processor"));

        Conf outputManagerConf = null;
        try {
            outputManagerConf = conf.getConf("output-manager");
        } catch (ConfigurationException x) {
        }

        if (outputManagerConf != null) {
            this.m_fileHandler = (FileHandler)InstanceFactory
                    .newInstance(outputManagerConf);
            validateFileHandler(this.m_fileHandler);

            this.emptyFileHandler = (FileHandler) InstanceFactory
                    .newInstance(outputManagerConf.getConf("empty-file-handler"));
        } else {

            this.emptyFileHandler = (FileHandler) InstanceFactory
                    .newInstance(conf.getConf("empty-file-handler"));
        }

        this.fieldBranchStartTime = conf.getString("branch-start-time");
        // Defaults are 15 minutes after the period ends for the branch delay and 5 minutes after
        // creation for the create delay.
        this.summaryBranchDelay = conf.getLong("summary-branch-delay", 1000*60*15);
        this.summaryCreateDelay = conf.getLong(
        		"summary-create-time-delay", 1000 * 60 * 5);

        this.branchPeriod = conf.getLong("branch-period");
    }
    
    /**
     * overriding this from AbstractBranch
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#createNew()
     */
    public Branch createNew() {
        return (Branch) new TacBranch(this);
    }

    /**
     * store record in fileHandler
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#addRecord(com.sydalia.api.dataloader.infra.record.Record)
     */
    public void addRecord(Record aRecord) {
        // The first record seen fixes the branch start time; later records never replace it.
        if (this.record == null) {
            this.record = aRecord;
        }

        // The target handler is chosen once per branch; records arriving after the open range has
        // closed still go to the handler picked for the first record.
        if (actualFileHandler == null) {
        	if (this.isInOpenFileRange()) {
        		actualFileHandler = m_fileHandler;
        	} else {
        		actualFileHandler = emptyFileHandler;
        	}
        }

        try {
        	actualFileHandler.writeRecord(aRecord);
        } catch (Exception ex) {
        	throw new DataLoaderRTException(ex);
        }
    }

    /**
     * store record in fileHandler
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#addRecord(com.sydalia.api.dataloader.infra.record.Record)
     */
    public void addRecord(Record inputRec, Record outputRec) {
        if (this.record == null) {
            this.record = outputRec;
        }

        // The output record is processed before it is written, so the written record carries the
        // processed values.
        this.recordProcessor.process(inputRec, outputRec);

        if (actualFileHandler == null) {
        	if (this.isInOpenFileRange()) {
        		actualFileHandler = m_fileHandler;
        	} else {
        		actualFileHandler = emptyFileHandler;
        	}
        }
        
        try {
        	actualFileHandler.writeRecord(outputRec);
        } catch (Exception ex) {
        	throw new DataLoaderRTException(ex);
        }
    }

    /**
     * this will be true if the current time in within the File openFileRange,
     * where openFileRange = branch start time + branch period +
     * summaryBranchDelay added to it while calculating the commit
     * 
     * @return boolean
     */
    protected boolean isInOpenFileRange() {

        // (EffectiveEndTime + summaryOpenFileRange) >= now
        if ( this.getBranchStartTime() + this.getBranchPeriod() + this.summaryBranchDelay >= I3Time.getTime()) {
            return true;
        } else {
            return false;
        }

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
        // return branchStartTime
        return this.record.getLongValue(this.fieldBranchStartTime);
    }

    /**
     * checks whether the Branch can be committed yet: the branch's time
     * window plus summaryBranchDelay and its create time plus
     * summaryCreateDelay must both have passed.
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#isReadyToCommit()
     * 
     * @param obj
     *            - the commit request time as a Long
     */
    public void calcCommit(Object obj) {

        this.readyToCommit = false; // reset it to the default
        long commitRequestTime = ((Long) obj).longValue(); // cast it to a long,

        // we are ready to commit if..
        // the commit request time is more than summaryBranchDelay after the branch's
        // time window and more than summaryCreateDelay after the branch's create time.
        this.readyToCommit =
        	( this.getBranchStartTime() + this.getBranchPeriod() + this.summaryBranchDelay < commitRequestTime )  &&
        	( this.createTime + this.summaryCreateDelay < commitRequestTime );
    }

    /**
     * this returns true since the internal FileHandler knows how to save it's
     * own state
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#isPersistent()
     */
    public boolean isPersistent() {
        return true;
    }

    /**
     * this should be called after deserialization to set all transient fields
     * back up
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#setPersistent(java.lang.Object)
     */
    public void setPersistent(Object obj) {
        PersistentObject spo = (PersistentObject) obj;
        Record perRecord = spo.getRecord();
        // record comes from readObject0(), so setPersistent() must follow deserialization.
        this.record.setPersistent(perRecord);
        
        TacBranch persistentBranch = (TacBranch) spo.getBranch();

        this.recordProcessor = persistentBranch.recordProcessor;
        this.fieldBranchStartTime = persistentBranch.fieldBranchStartTime;

        this.summaryBranchDelay = persistentBranch.summaryBranchDelay;
        this.summaryCreateDelay = persistentBranch.summaryCreateDelay;

        this.branchPeriod = persistentBranch.branchPeriod;

        this.emptyFileHandler = ((FileHandler) persistentBranch.emptyFileHandler).createNew();

        if (persistentBranch.m_fileHandler != null)
        {
            this.m_fileHandler = ((FileHandler) persistentBranch.m_fileHandler).createNew();
        }        
        

        // The original branch's handler type is reused only as a template through createNew();
        // none of its open state is carried over.
        this.actualFileHandler = persistentBranch.actualFileHandler;
        if (actualFileHandler != null) {
        	actualFileHandler = ((FileHandler)actualFileHandler).createNew();
        } else if (this.m_fileHandler != null) {
        	((TransFileHandler) m_fileHandler).setInnerStatus(new Long(fileHandlerPointer));
        	if (isFileHandlerOpen()) {
        		actualFileHandler = m_fileHandler;
        	} else {
        		actualFileHandler = emptyFileHandler;
        	}
        	// Reset after use so a later setFileHandler() does not reapply a stale position.
        	fileHandlerPointer = 0;
        }
        
    }

    /**
     * store the tac branch internal state into the output stream
     * 
     * @param out
     * @throws IOException
     */
    protected void writeObject0(ObjectOutputStream out) throws IOException {
        // The field order here must match readObject0(): position, record, lastUpdateTime,
        // createTime.
        out.writeUnshared(((TransFileHandler) m_fileHandler).getInnerStatus());
        out.writeUnshared(record);
        out.writeLong(this.lastUpdateTime);
        out.writeLong(this.createTime);
    }

    /**
     * load the tac branch internal state from the input stream
     * 
     * @param in
     * @throws IOException
     * @throws ClassNotFoundException
     */
    protected void readObject0(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        fileHandlerPointer = ((Long) in.readObject()).longValue();
        record = (Record) in.readObject();
        this.lastUpdateTime = in.readLong();
        this.createTime = in.readLong();
    }

    /**
     * indicates whether the output file have been open for this branch
     * 
     * @return
     */
    protected boolean isFileHandlerOpen() {
    	if (fileHandlerPointer > 0) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * records the access time; this branch keeps no records of its own
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#getRecord(com.sydalia.api.dataloader.infra.record.Record)
     */
    public Record getRecord(Record aRecord) {
    	// Returning null makes callers treat each record as new while still marking the branch as
    	// used.
    	this.lastUpdateTime = I3Time.getTime();
    	return null;
    }

    /**
     * utilized to get all the records
     */
    public Collection<Record> getAllRecords() {
        return null;
    }

    /**
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#getRecordCount()
     */
    public int getRecordCount() {
        return 0;
    }

    /**
     * closes the output file when the branch is ready for commit
     * 
     * @see com.sydalia.api.dataloader.outputmanager.Branch#doPrepare()
     */
    public void doPrepare() throws TopicException {
        if (this.isReadyToCommit()) {
            try {
                // Only file-based handlers are closed; other OutputHandler types are left open.
                if (this.actualFileHandler instanceof FileHandler)
                {
                    ((FileHandler) this.actualFileHandler).closeFile();
                }

            } catch (IOException ioe) {
                throw new TopicException(ioe);
            }
        }
    }


	/*
	 * (non-Javadoc)
	 * @see com.sydalia.api.dataloader.outputmanager.Branch#write(java.io.FileOutputStream)
	 */
	public void write(FileOutputStream fileOutputStream) throws IOException {
		fileOutputStream.write((new StringBuffer().append("<Record>").append(
				this.record).append("</Record>").toString()).getBytes());

		DateFormat dateFormate = new SimpleDateFormat("d MMM yyyy HH:mm:ss zzz");
		dateFormate.setTimeZone(TimeZone.getTimeZone("GMT"));

		fileOutputStream.write((new StringBuffer().append("<lastUpdateTime>")
				.append(dateFormate.format(new Date(this.lastUpdateTime)))
				.append("</lastUpdateTime>\n").toString()).getBytes());
		fileOutputStream.write((new StringBuffer().append("<createTime>")
				.append(dateFormate.format(new Date(this.createTime)))
				.append("</createTime>\n").toString()).getBytes());
	}
	
	public void setFileHandler(FileHandler fileHandler)
	{
	    validateFileHandler(fileHandler);
	    super.setFileHandler(fileHandler);
	    ((TransFileHandler) fileHandler).setInnerStatus(new Long(this.fileHandlerPointer));
	    this.actualFileHandler = null;
	}
	
	private void validateFileHandler(OutputHandler fileHandler)
    {
        if (!(fileHandler instanceof TransFileHandler))
        {
            // Only transactional handlers can save and restore the file position that this branch
            // persists.
            throw new ConfigurationException("TacBranch: TacBranch's FileHandler (" + fileHandler.getClass().getName() + ") is not Transactive" );
        }
    }

}
