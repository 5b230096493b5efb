/*
 * Branch that writes each record straight to a file and signs the open file once a delay has
 * passed since it was opened, apart from the transactional commit, which it never marks ready.
 * Signing is checked on each write after the first, on doPrepare and on isReadyToCommit(Object). A
 * signed file counts as closed, and the next write starts a new window.
 */
package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.AbstractBranch;
import com.sydalia.api.dataloader.outputmanager.Branch;
import com.sydalia.api.dataloader.outputmanager.FileHandler;
import com.sydalia.api.dataloader.outputmanager.OutputterException;
import com.sydalia.api.dataloader.outputmanager.PersistentObject;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.utilities.DataLoaderRTException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

public class SemiTranBranch extends AbstractBranch
{
	/**
	 * Milliseconds an open file may stay unsigned; "summary-branch-delay" defaults to 60000.
	 */
	protected transient long 			summaryBranchDelay;

	/**
	 * Wall-clock time when the current file window started.
	 */
	protected transient long 			fileCreateTime;
	/**
	 * True means no file window is open; the next write restarts the timer instead of checking it.
	 */
	protected transient boolean 		m_fileClosed;

	public SemiTranBranch() 
	{
		super();
	}
	
	/**
	 * A copy starts closed, so its first write sets a fresh window.
	 */
	private SemiTranBranch(SemiTranBranch branch)
	{
		if (branch.m_fileHandler != null)
		{
			m_fileHandler = ((FileHandler)branch.m_fileHandler).createNew();
		}
		
		summaryBranchDelay	= branch.summaryBranchDelay;
		fileCreateTime		= System.currentTimeMillis();
		m_fileClosed		= true;
	}

	public void init(Conf conf) 
	{
		Conf outputManagerConf = null;
		try
		{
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
		
		summaryBranchDelay	= conf.getLong("summary-branch-delay", 60000L);
		// init leaves m_fileClosed false, so a configured branch counts as open from the moment it
		// is initialised.
		fileCreateTime		= System.currentTimeMillis();
	}
	
	public Branch createNew() 
	{
		return new SemiTranBranch(this);
	}
	
	public void addRecord(Record aRecord)
	{
		try
		{
			// The record is written before the window check, so the record that trips the delay is
			// included in the signed file.
			m_fileHandler.writeRecord(aRecord);
			// For example, with a 60000 ms delay and a file opened at t=0, a write at t=30000 only
			// appends, a write at t=61000 appends and signs, and a write at t=62000 opens a new
			// window at 62000.
			if( isFileClosed() ) 
			{
				fileCreateTime	= System.currentTimeMillis();
				setFileClosed(false);
			} else {
				doSemiCommit();
			}
		}
		
		catch (OutputterException ex)
		{
			throw new DataLoaderRTException(ex);
		}

	}

	public void addRecord(Record inputRec, Record outputRec)
	{
		
		
	}

	protected void setFileClosed(boolean flag)
	{
		m_fileClosed = flag;
	}

	protected boolean isFileClosed() 
	{
		return m_fileClosed;
	}

	
	public void calcCommit(Object obj)
	{
		// Always false, so this branch never asks for a transactional commit.
		readyToCommit = false;
		return;
	}

	public boolean isReadyToCommit()
	{
		return readyToCommit;
	}
	public boolean isReadyToCommit(Object obj)
	{
		// Polling readiness also signs an overdue open file.
		if(!isFileClosed())
			 doSemiCommit();

		return readyToCommit;
	}
	
	// Signs the open file once the branch delay has passed since it was opened
	protected void doSemiCommit()
	{
		// The comparison is strict: with a 60000 ms delay, exactly 60000 ms does not sign.
		if( System.currentTimeMillis() > (fileCreateTime+summaryBranchDelay) )
		{
			try
			{
				m_fileHandler.signRecords();
			} catch(OutputterException ex) {
				// Errors from deleting are ignored, so the signing failure is the one that is
				// raised.
				try { m_fileHandler.deleteRecords(); } catch(Exception exp) {}
				throw new DataLoaderRTException(ex);
			} finally {
				// Marked closed even on failure, so the next write opens a new window rather than
				// retrying the signature.
				setFileClosed(true);
			}
		}
	}

	public boolean isPersistent()
	{
		// Persistent only when an output handler was configured.
		return (m_fileHandler != null);
	}

	public void setPersistent(Object obj)
	{
		PersistentObject spo = (PersistentObject) obj;
		SemiTranBranch	 persistentBranch = (SemiTranBranch)spo.getBranch();
		
		if (persistentBranch.m_fileHandler != null)
		{
			m_fileHandler = ((FileHandler)persistentBranch.m_fileHandler).createNew();
		}
		summaryBranchDelay	= persistentBranch.summaryBranchDelay;
		// fileCreateTime is not restored; because the branch is marked closed, the first write
		// sets it.
		m_fileClosed		= true;
	}

	protected void writeObject0(ObjectOutputStream out) throws IOException
	{
	}
	
	protected void readObject0(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
	}

	public void doPrepare() throws TopicException {
		// Only an open file is checked, so an idle closed branch does nothing here.
		if( !isFileClosed() )
			 doSemiCommit();
		
	}
	public void doCommit() throws TopicException {
		
	}

	public Record getRecord(Record aRecord) {
		return null;
	}

	public Collection<Record> getAllRecords() {
		return null;
	}

	public int getRecordCount() {
		return 0;
	}
}
