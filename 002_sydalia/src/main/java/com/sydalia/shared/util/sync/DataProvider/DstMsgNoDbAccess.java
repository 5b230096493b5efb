/*
 * Keeps the message-based destination but keeps the last update time through a SyncTimeMgr instead
 * of asking the destination. The time manager's transaction is opened together with the message
 * transaction. It is committed from doInternalCommit, so a new time is stored only after the
 * message has been sent. Cleanup and cancel clear the time manager before the parent state.
 */
package com.sydalia.shared.util.sync.DataProvider;

import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.Config.TableConfig;

import java.sql.Timestamp;

public class DstMsgNoDbAccess extends DstMsgDbAccess {

	private SyncTimeMgr m_timeManager;

	/**
	 * A SyncTimeMgr failure is rethrown wrapped in InfraException.
	 */
	public DstMsgNoDbAccess(TableConfig tableConfig)
			throws PssInternalException {
		super(tableConfig);
		try {
			m_timeManager = new SyncTimeMgr(tableConfig);
		} catch (PssInternalException e) {
			throw new InfraException(e, "sync error");
		}
	}

	public boolean isValid() {
		// Requires both the FP installation and a valid time manager.
		if (super.isValid() && m_timeManager.isValid())
			return true;

		return false;
	}

	public boolean setDependencies(TaskParameters taskParameters) {
		// The time manager registers first. The parent call sits on the left of ||, so it runs
		// even when the time manager already returned true.
		boolean result = m_timeManager.setDependencies(taskParameters);
		// also depend on the focal installation
		result = super.setDependencies(taskParameters) || result;
		return result;
	}

	public void openTransaction() throws PssInternalException {
		// If the parent throws because a transaction is already open, the time manager is not
		// opened.
		super.openTransaction();
		m_timeManager.openTransaction();
	}

	protected void doInternalCommit() throws PssInternalException {
		super.doInternalCommit();
		// Runs after the parent's send, so a failed send leaves the time manager uncommitted.
		m_timeManager.commitTransaction();
	}

	public void cancelTransaction() throws PssInternalException {
		cleanup();
	}

	public void cleanup() throws PssInternalException {
		m_timeManager.cleanup();
		super.cleanup();
	}

	public Timestamp getDstMaxUpdateTime() throws PssInternalException {
		// Read from the time manager; no request is sent.
		return m_timeManager.getLastUpdateTime();
	}

	public void setDstMaxUpdateTime(Timestamp ts) throws PssInternalException {
		m_timeManager.setLastUpdateTime(ts);
	}
}
