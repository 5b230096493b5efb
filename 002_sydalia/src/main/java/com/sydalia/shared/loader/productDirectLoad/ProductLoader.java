package com.sydalia.shared.loader.productDirectLoad;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.jobHistory.PersistentJobGroup;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.pw.TimeRangeTableManager;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

/**
 * A product's direct loader of data files into the warehouse ("pw" pool). runLoadProcess calls
 * preLoadProcess, then getFiles, and loads each file returned with loadFile (a subclass may also
 * call loadFile itself from getFiles and return no files).
 * <p>
 * Loading a file: for each table of getTables() that isLoadDataToTable, a ProductTableLoader on
 * getTableColumns(table) is made (m_loader), setTableOptions and rowLoading fill it, the table's
 * extra statements (getTableStatments) run, and the table is committed; when getTimestamp(table)
 * is given, the time range of the table for getInstanceID(table) is widened to it. Each table
 * gets a job history entry. Then postFileLoading is called, or postFileLoadingWithError if a
 * table failed (the failed table is rolled back, the tables before it stay loaded).
 */
public abstract class ProductLoader
{
	public static final String POOL_NAME = "pw";

	protected static Logger m_logger = LogService.loadLogger("com.sydalia.shared.loader", null, "IN", "INBA", null, null, false, null);

	/** Whether the direct load answer ("1") is put in the request data at the end of runLoadProcess. */
	protected boolean m_pwResponse;
	protected JobGroup m_jobGroup;
	protected ServerClassDataInterface m_responseData;
	/** The file being loaded. */
	protected File m_curFile = null;
	/** The loader of the table being loaded. */
	protected ProductTableLoader m_loader = null;

	public ProductLoader(boolean pwResponse, int procId, int jobGroupId, Timestamp jobGroupStart, ServerClassDataInterface data)
	{
		this(pwResponse, new PersistentJobGroup(procId, jobGroupId, jobGroupStart), data);
	}

	public ProductLoader(boolean pwResponse, JobGroup jobGroup, ServerClassDataInterface data)
	{
		m_pwResponse = pwResponse;
		m_jobGroup = jobGroup;
		m_responseData = data;
	}

	/** The files to load; null or empty when there is nothing (more) to load. */
	public abstract Set<File> getFiles();

	/** Adds the rows of the current table of m_curFile to m_loader. */
	public abstract void rowLoading() throws PwLoadException;

	/** Sets the options (commit, duplicates, inserts) of m_loader for the current table. */
	public abstract void setTableOptions();

	public abstract Set<String> getTables();

	public abstract List<Object> getTableColumns(String tableName);

	/** SQL statements to run after the rows of the table, or null. */
	public abstract Set<String> getTableStatments(String tableName);

	/** The instance the table's data belongs to (0 for none). */
	public abstract int getInstanceID(String tableName);

	/** The time of the table's data, to widen its time range with, or null. */
	public abstract Timestamp getTimestamp(String tableName);

	public abstract boolean isLoadDataToTable(String tableName);

	public abstract void preLoadProcess();

	public abstract void postFileLoading();

	public abstract void postFileLoadingWithError();

	public void runLoadProcess() throws PssInternalException
	{
		preLoadProcess();
		Set<File> files = getFiles();
		// A subclass that loads from getFiles itself returns null or an empty set here.
		if (files != null)
		{
			for (File file : files)
				loadFile(file);
		}
		// The answer is written even when a file failed, since loadFile logs its own errors and
		// does not throw them.
		if (m_pwResponse && m_responseData != null)
		{
			try
			{
				// the requestor (PWProductRequestor) reads a first byte '1' as a direct load
				m_responseData.getOutputStream().write('1');
			}
			catch (Exception e)
			{
				// Failing to answer is only logged; the load is not undone.
				m_logger.log(Level.WARNING, "Cannot answer the load request", e);
			}
		}
	}

	/**
	 * Loads the tables of one file; errors are logged and reported to postFileLoadingWithError.
	 */
	protected void loadFile(File file)
	{
		// Set first, so that loadTable and the subclass's callbacks all see the file being loaded.
		m_curFile = file;
		boolean ok = true;
		ConnectionManager cm = null;
		Connection con = null;
		try
		{
			cm = ConnectionManager.getInstance();
			con = cm.getConnection(POOL_NAME);
			Set<String> tables = getTables();
			// With no tables, the file still counts as loaded and postFileLoading is called.
			if (tables != null)
			{
				for (String table : tables)
				{
					// The first table that fails stops the file's other tables; the tables already
					// committed stay.
					if (isLoadDataToTable(table))
						loadTable(con, table);
				}
			}
		}
		catch (Exception e)
		{
			ok = false;
			m_logger.log(Level.SEVERE, "Failed to load file " + file.getName(), e);
		}
		finally
		{
			// The connection is freed whatever the outcome, and m_loader is reset so that no table
			// loader outlives its file.
			if (con != null)
				cm.freeConnection(con);
			m_loader = null;
		}
		if (ok)
			postFileLoading();
		else
			postFileLoadingWithError();
	}

	private void loadTable(Connection con, String table) throws PwLoadException, PssInternalException
	{
		int instanceId = getInstanceID(table);
		// Without a job group, no job history is kept.
		JobHistory jh = m_jobGroup == null ? null : m_jobGroup.getNewJobHistory(instanceId, table);
		if (jh != null)
			jh.setFileName(m_curFile.getName());
		try
		{
			m_loader = new ProductTableLoader(con, POOL_NAME, table, getTableColumns(table));
		}
		catch (PwLoadException e)
		{
			// A loader that cannot be made is rethrown before the try below, so close is never
			// called for it.
			if (jh != null)
				jh.updateJobFailed(e.getMessage());
			throw e;
		}
		// done turns true only after finish and the time range, so a failure in any step, even an
		// unchecked one, reaches close(true).
		boolean done = false;
		try
		{
			setTableOptions();
			rowLoading();
			runStatements(con, table);
			m_loader.finish();
			Timestamp time = getTimestamp(table);
			// The time range is widened only after the table's rows are finished.
			if (time != null)
				widenTimeRange(con, table, instanceId, time);
			done = true;
			if (jh != null)
			{
				// The row count is read after finish.
				jh.setRowsProcessed(m_loader.getRowsCount());
				jh.finishJob();
			}
		}
		catch (PwLoadException e)
		{
			if (jh != null)
				jh.updateJobFailed(e.getMessage());
			throw e;
		}
		finally
		{
			m_loader.close(!done);
		}
	}

	private void runStatements(Connection con, String table) throws PwLoadException
	{
		Set<String> statements = getTableStatments(table);
		if (statements == null)
			return;
		for (String sql : statements)
		{
			try
			{
				// Each statement gets its own Statement, which is closed even when it fails; the
				// first failure stops the rest and fails the table.
				Statement stmt = con.createStatement();
				try
				{
					stmt.execute(sql);
				}
				finally
				{
					stmt.close();
				}
			}
			catch (SQLException e)
			{
				throw new PwLoadException("Statement of table " + table + " failed: " + sql, e);
			}
		}
	}

	private void widenTimeRange(Connection con, String table, int instanceId, Timestamp time) throws PwLoadException
	{
		try
		{
			TimeRangeTableManager trtm = new TimeRangeTableManager(con, instanceId, table, StatisticsTable.getEnumSummaryLevel(table));
			try
			{
				// The range is widened to the single point time..time. The commit applies to
				// everything still pending on this connection.
				trtm.widenTimeRange(time, time);
				con.commit();
			}
			finally
			{
				// The statement is cleared whether or not the widening succeeded.
				trtm.clearStatement();
			}
		}
		catch (PssInternalException e)
		{
			// Both kinds become PwLoadException, so that loadTable marks the job failed.
			throw new PwLoadException("Cannot update the time range of " + table, e);
		}
		catch (SQLException e)
		{
			throw new PwLoadException("Cannot update the time range of " + table, e);
		}
	}
}
