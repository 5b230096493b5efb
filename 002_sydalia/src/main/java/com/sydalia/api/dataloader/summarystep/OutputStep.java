/*
 * Transactional pipeline step that stores each record in a branch manager and drives that manager
 * through prepare, commit, rollback, reload and maintenance. Prepare and commit act on the branch
 * manager first and then on the transaction manager, which saves or commits the step's state with
 * that manager. A wakeup starts a two-phase commit once the manager says export is due. Reload
 * swaps in a branch manager loaded from saved state. Subclasses reuse defaultRecord as a
 * per-record template.
 */
package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.transaction.TransLoadException;
import com.sydalia.api.dataloader.infra.transaction.TransSaveException;
import com.sydalia.api.dataloader.outputmanager.BranchManager;
import com.sydalia.api.dataloader.outputmanager.PersistentObject;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.dataloader.steps.TransactiveStep;
import com.sydalia.api.dataloader.topic.MaintenanceTopicInterface;
import com.sydalia.api.dataloader.topic.ReloadTopicInterface;
import com.sydalia.api.dataloader.topic.TimestampTopicInterface;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.util.time.I3Time;

import java.util.Collection;

public class OutputStep extends TransactiveStep implements ReloadTopicInterface,
		TimestampTopicInterface, MaintenanceTopicInterface
{
    
    /**
     * Replaced wholesale by doReload when saved state exists.
     */
    protected BranchManager branchManager;
	/**
	 * Template record, built from the "default-record" configuration.
	 */
	protected Record		defaultRecord;
	/**
	 * Counts records accepted by doStep, for debug tracing.
	 */
	protected long 				recordCounter = 0;
	
	public void init(Conf conf)
	{
		super.init(conf);
		
		branchManager = (BranchManager)InstanceFactory.newInstance(conf.getConf("branch-manager"));
		
		defaultRecord = (com.sydalia.api.dataloader.infra.record.Record)InstanceFactory.newInstance(conf.getConf("default-record"));
	}
	
	public StepStatus doStep(Record inputRec, Collection<Record> recordList) throws StepException
	{
    	// The base step stores the input itself and passes the same record on to the next step.
    	branchManager.addRecord(inputRec);
	    recordCounter++;
		recordList.add(inputRec);
	    
	    return	StepStatus.OK;
	}
	
	public void doPrepare() throws TopicException {
		// The current time is passed to the branch manager as a Long for its prepare decision.
		long	curTime = I3Time.getTime();
	
		branchManager.doPrepare( new Long(curTime) );
	
		prepareToSave();
	}

	protected void prepareToSave() throws TopicException
	{
		try
		{
		    // The branch manager is handed to the transaction manager so its prepared state is
		    // what gets saved.
		    tranManager.prepare(this, branchManager);
		} catch(TransSaveException tsex) {
			throw new TopicException(tsex);
		} 
	}
	
	public void doCommit() throws TopicException {
		branchManager.doCommit(); 
		commitSave();
	}
	
	protected void commitSave() throws TopicException
	{
		try
		{
		    tranManager.commit(this);
		} catch(TransSaveException tsex) {
			throw new TopicException(tsex);
		} 
	}
	
	public void doRollback() throws TopicException {
		branchManager.doRollback();
		tranManager.rollback(this);
	}
	
	/* (non-Javadoc)
	 * @see com.sydalia.api.dataloader.topic.ReloadTopicInterface#doReload()
	 */
	public void doReload() throws TopicException {
		// The persistent object is built from the current manager before it is replaced, so
		// setPersistent can copy live, non-serialized state into the loaded one.
		PersistentObject spo = createPersistentObject();
		BranchManager    sbm = null;
		
		Object			obj = null;
		try
		{
			obj = tranManager.load(this);
			// A null load means nothing was saved, and the current manager is kept.
			if(obj == null) return;
			sbm = (BranchManager)obj;
		} catch(TransLoadException tle) {
			throw new TopicException(tle);
		} 
		sbm.setPersistent(spo);
		
		// The old manager is dropped only after setPersistent succeeds.
		branchManager = sbm;
	}
	
	protected PersistentObject createPersistentObject()
	{
		PersistentObject spo = new PersistentObject();
		spo.setRecord(getDefaultRecord());
		spo.setBranchManager(branchManager);
		return spo;
	}
	
	public boolean doWakeup(Object obj) throws TopicException {
		// A Long payload supplies the time; anything else, including null, uses the current time.
		long	currTime = getTime(obj); 
		if ( branchManager.isReadyForExport(currTime) )
		{
			super.sendTwoPhaseCommitMesssage();
		}
		else
		{
			Logger.trace(Logger.FINEST, "Summary records amount: " + branchManager.getRecordCount());
		}
		// Returns true whether or not an export was triggered.
		return true;
	}

	protected long getTime(Object obj)
	{
		// For example, a Long of 5000 yields 5000, while a String falls through to
		// I3Time.getTime().
		if( obj instanceof Long )
		{
			Long timeObj = (Long)obj;
			return	timeObj.longValue();
		}
		else
		{
			return I3Time.getTime();
		}
	}
	
	protected Record getDefaultRecord()
	{
		return defaultRecord;
	}
	
	public void doLoopDebug(Object obj) throws TopicException
	{
		Logger.trace(Logger.FINE, "Total OutputStep records: " + recordCounter);
		super.doLoopDebug(obj);
	}

	public void doMaintenance(Object obj) throws TopicException {
		branchManager.doMaintenance(obj);
	}
}
