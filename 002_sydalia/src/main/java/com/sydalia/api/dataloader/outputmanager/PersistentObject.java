package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;

/**
 * Carries the transient state of the configured output objects (default record, branch manager,
 * branch prototype, output handler manager) to the ones loaded from a saved transaction, through
 * their setPersistent.
 */
public class PersistentObject
{
	/**
	 * Holder with no checks. A field left unset stays null, and setPersistent receives that null.
	 */
	private Record m_record;
	private BranchManager m_branchManager;
	private Branch m_branch;
	private OutputHandlerManagerInterface m_outputHandlerMgr;

	public Record getRecord()
	{
		return m_record;
	}

	public void setRecord(Record record)
	{
		m_record = record;
	}

	public BranchManager getBranchManager()
	{
		return m_branchManager;
	}

	public void setBranchManager(BranchManager branchManager)
	{
		m_branchManager = branchManager;
	}

	public Branch getBranch()
	{
		return m_branch;
	}

	public void setBranch(Branch branch)
	{
		m_branch = branch;
	}

	public OutputHandlerManagerInterface getOutputHandlerMgr()
	{
		return m_outputHandlerMgr;
	}

	public void setOutputHandlerMgr(OutputHandlerManagerInterface outputHandlerMgr)
	{
		m_outputHandlerMgr = outputHandlerMgr;
	}
}
