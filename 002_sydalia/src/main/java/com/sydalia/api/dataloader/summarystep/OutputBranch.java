/*
 * Branch that writes every record straight to its file handler, with no summarising, and reports
 * itself ready to commit whenever commit readiness is calculated.
 */
package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.Branch;
import com.sydalia.api.dataloader.outputmanager.BranchAdapter;
import com.sydalia.api.dataloader.outputmanager.FileHandler;
import com.sydalia.api.dataloader.outputmanager.PersistentObject;
import com.sydalia.api.dataloader.utilities.DataLoaderRTException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

public class OutputBranch extends BranchAdapter
{
	public OutputBranch() 
	{
		super();
	}
	
	/**
	 * A copy gets its own handler from the source handler's createNew; a source without a handler
	 * yields a copy without one.
	 */
	private OutputBranch(OutputBranch branch)
	{
		if (branch.m_fileHandler != null)
		{
			m_fileHandler = ((FileHandler)branch.m_fileHandler).createNew();
		}
	}

	public void init(Conf conf) 
	{
		Conf outputManagerConf = null;
		try
		{
			// A missing "output-manager" entry is tolerated and leaves the handler unset.
			outputManagerConf = conf.getConf("output-manager");
		}
		
		catch (ConfigurationException x)
		{
			//nothing to do;
		}

		if (outputManagerConf != null) 
		{
			m_fileHandler = (FileHandler)InstanceFactory.newInstance(outputManagerConf);	
		}
	}
	
	public Branch createNew() 
	{
		return new OutputBranch(this);
	}
	
	public void addRecord(Record record)
	{
		try
		{
			// Any failure, checked or not, is rethrown wrapped in the unchecked
			// DataLoaderRTException.
			m_fileHandler.writeRecord(record);
		}
		
		catch (Exception ex)
		{
			throw new DataLoaderRTException(ex);
		}
	}
	
	public void setPersistent(Object obj)
	{
		OutputBranch persistentBranch = (OutputBranch)((PersistentObject)obj).getBranch();
		// The handler is rebuilt from the persisted branch rather than reused.
		if (persistentBranch.m_fileHandler != null)
		{
			m_fileHandler = ((FileHandler)persistentBranch.m_fileHandler).createNew();
		}
	}
	
	public void calcCommit(Object obj)
	{
		// The argument is ignored, so this branch never delays a commit.
		readyToCommit = true;
	}
}
