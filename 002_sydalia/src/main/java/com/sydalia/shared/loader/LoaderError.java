package com.sydalia.shared.loader;

import com.sydalia.shared.dbms.jobHistory.JobHistory;

import java.sql.SQLException;

/**
 * The result of loading one rowset: its table, whether it ended well, the error it met, the
 * number of rows and the job history entry of the load.
 */
public class LoaderError {
	private String m_tableName;
	private boolean m_endedOK;
	private Throwable m_exception;
	private JobHistory m_jobHistory;
	/**
	 * Not set by the constructor: it stays 0 until setRowsNum is called, and gerNumRows returns
	 * it.
	 */
	private int m_rowsNum = 0;

	public LoaderError(String tableName, boolean endedOK, Throwable exception, JobHistory jobHistory) {
		m_tableName = tableName;
		m_endedOK = endedOK;
		m_exception = exception;
		m_jobHistory = jobHistory;
	}

	/**
	 * @return the first SQLException in the exception's chain of causes, or null
	 */
	public static SQLException getSQLException(Throwable exception) {
		// Walks outwards from the exception itself, so the outermost SQLException of the chain is
		// returned; a null exception gives null.
		for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
			if (cause instanceof SQLException) {
				return (SQLException) cause;
			}
		}
		return null;
	}

	public String getTableName() {
		return m_tableName;
	}

	public void setTableName(String tableName) {
		m_tableName = tableName;
	}

	public boolean isEndedOK() {
		return m_endedOK;
	}

	public void setEndedOK(boolean endedOK) {
		m_endedOK = endedOK;
	}

	public Throwable getException() {
		return m_exception;
	}

	public void setException(Throwable exception) {
		m_exception = exception;
	}

	public int gerNumRows() {
		return m_rowsNum;
	}

	public void setRowsNum(int rowsNum) {
		m_rowsNum = rowsNum;
	}

	/**
	 * @return the id of the load's job history entry, or 0 when it has none
	 */
	public long getJobHistoryId() {
		return m_jobHistory == null ? 0 : m_jobHistory.getJobId();
	}
}
