/*
 * Extends the branch manager with an output handler manager. Each added branch gets the output
 * handler for its key record, and maintenance runs on both the base class and the handler manager.
 * Committed records can be collected only when the handler manager keeps them in memory.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Collection;

public class MultiFileBranchManager extends BranchManager
{
	//output handler manager, configured under "file-handler-manager"
	protected OutputHandlerManagerInterface outputHandlerManager;
	
	public void init(Conf conf)
	{
		super.init(conf);
		this.outputHandlerManager = (OutputHandlerManagerInterface)InstanceFactory.
			newInstance(conf.getConf("file-handler-manager"));
	}
	
	/**
	 * Hand the output handler manager of the persistent branch manager to the persistent object,
	 * then let the output handler manager and the base class restore their state from it.
	 */
    public void setPersistent(Object obj)
    {
		PersistentObject spo = (PersistentObject)obj;
		MultiFileBranchManager sbm = (MultiFileBranchManager)spo.getBranchManager();
		// The handler manager's setPersistent reads its state through getOutputHandlerMgr, so the
		// persistent object must hold it before that call.
		spo.setOutputHandlerMgr(sbm.outputHandlerManager);
		outputHandlerManager.setPersistent(obj);
        super.setPersistent(obj);
    }
    
    protected void updateAddedBranch(Record rec, Branch branchIn)
    {
		OutputHandler outputHandler = outputHandlerManager.getOutputHandler(rec);
		branchIn.setFileHandler(outputHandler);
    }
    
	public void doMaintenance(Object obj) throws TopicException
	{
		super.doMaintenance(obj);
		outputHandlerManager.doMaintenance(obj);
	}
	
	public Collection<Record> getAvailableCommittedRecords()
	{
		// Only a memory-based handler manager holds committed records. For any other kind, null is
		// returned rather than an empty collection.
		if (outputHandlerManager instanceof MemoryOutputHandlerManagerInterface)
		{
			MemoryOutputHandlerManagerInterface memoryOutputHandlerManager = 
				(MemoryOutputHandlerManagerInterface)outputHandlerManager;
			Collection<Record> resultRecords = memoryOutputHandlerManager.getAvailableCommittedRecords();
			return resultRecords;
		}
		
		return null;
	}	
}
