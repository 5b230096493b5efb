package com.sydalia.shared.dbms.nrt.loader;

import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderInternal;
import com.sydalia.infra.sts.core.i3fp.loader.StsLoaderTypeNoMemory;
import com.sydalia.pw.purge.StsPurge;
import com.sydalia.pw.summary.StsSummaryController;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.CurrentInMemoryJobGroupsHolder;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobGroup;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobHistory;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.sts.StsEntryProperties;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.time.PsDateFormat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Random;

import net.sourceforge.retroweaver.runtime.java.util.Arrays_;

public class StsLoaderPW extends StsLoaderInternal
{ 
	private static final int BATCH_SIZE = 2000;
	
	protected final static Logger logger = LogService.loadLogger("com.sydalia.shared.dbms.nrt.loader",	null, "PW", "PWFP", null, null, false, null, null);
	protected static Logger tableLogger = null;
	protected static String m_pwDbmsType = null;

	protected final LoadClassInterface m_lci;
	protected final Connection m_conn;
	protected PreparedStatement m_insertStatement = null;
	private final Timestamp m_receivedTimestamp;
	protected final long m_receivedTime;
	protected final long m_sliceStartTime; 
	protected final String m_tableType, m_tableName;
	protected final InMemoryJobHistory m_jobHistory;
	protected final InMemoryJobGroup m_jobGroup;
	private int m_rowsAdded = 0;
	private final long m_startTime = System.currentTimeMillis();
	private final int m_context; // Holds the STS ENTITY_ID 
	
	/**
	 * While adding a row we realize that the relevant partition is missing.<br>
	 * This flag is used to guarantee, that just one thread initiate the creation
	 * of a new partition. The other threads just return without creating it.
	 */
	private static Boolean m_isAddPartitionActive = Boolean.valueOf(false); 
	protected static ErrorCodesHolder m_ech = null;
	
	protected StsLoaderPW(Connection conn, StsEntryProperties properties, 
						String[] columns, LoadClassInterface lci, InMemoryJobHistory imjh) 
		throws PssInternalException
	{
		super(false);

		m_conn = conn;
		m_tableName = properties.getTableName();
		// Static field overwritten by each new loader, so it holds the logger of the most recently
		// constructed table.
		tableLogger = LogService.loadLogger("com.sydalia.shared."+m_tableName+".dbms.nrt.loader",	null, "PW", "PWFP", null, null, false, null, null);	
		m_context = properties.getEntityId();
		m_jobHistory = imjh;
		m_jobGroup = (InMemoryJobGroup) imjh.getJobGroup();
		m_lci = lci;
		m_tableType = m_lci.getTableType();
		m_sliceStartTime = properties.getTimeslice();
		// Must come after m_lci, m_sliceStartTime and m_jobHistory are set, since the insert text
		// and failure reporting use them.
		m_insertStatement = prepareInsertStatement();
		// Truncates to whole seconds, e.g. 12345678 ms becomes 12345000 ms.
		m_receivedTime = (I3Time.getTime() / 1000) * 1000;
		m_receivedTimestamp = getReceivedTimestamp(m_receivedTime);
	}
	
	public static StsLoaderPW getLoader(Connection conn, StsEntryProperties properties, 
						String[] columns)	throws PssInternalException
	{
		// Called first so m_ech and the DBMS type are loaded before any checkMissingPartition
		// call.
		getPwDbmsType();
		String tableName = properties.getTableName();
		// Requires a pull task to have set the job group for this alarm id beforehand.
		InMemoryJobGroup imjg = CurrentInMemoryJobGroupsHolder.getCurrentJobGroup(
					getAlarmId(tableName));
		
		InMemoryJobHistory jobHistory = (InMemoryJobHistory) imjg.getNewJobHistory(
					properties.getEntityId(),
		            properties.getTableName(),
		            "LOAD");
		try
		{
			LoadClassInterface lci = LoadClasses.getSharedLoader(tableName, columns);
			
			if (lci.getTableType().equals("STATISTICS"))
			{
				return new StsLoaderStatisticPW(conn, properties, columns, lci
							, jobHistory);
			}
			
			if (lci.getTableType().equals("ENVIRONMENT"))
			{
				return new StsLoaderStatisticPW(conn, properties, columns, lci
							, jobHistory);
			}
			
			return new StsLoaderPW(conn, properties, columns, lci, jobHistory);
		}
		catch (Throwable t)
		{
			// Any failure, including the shared loader lookup, marks this job history failed
			// before rethrowing.
			jobHistory.updateJobFailed(t.getMessage());
			throw new InfraException(t, "get loader failed");
		}
	}

	protected PreparedStatement prepareInsertStatement() throws PssInternalException
	{
		PreparedStatement ps = null;
		
		try
		{
			String sqlInsert = m_lci.getSqlInsertStatementText(m_sliceStartTime);
			
			tableLogger.fine(sqlInsert);
				
			ps = m_conn.prepareStatement(sqlInsert);
		}
		catch(SQLException se)
		{
			m_jobHistory.updateJobFailed(se.getMessage());
			checkMissingPartition(se);
			throw new InfraException(se, "prepare insert failed");
		}
		catch (Throwable re)
		{
			m_jobHistory.updateJobFailed(re.getMessage());
			throw new InfraException(re, "prepare insert failed");
		}
		
		return ps;
	}

	public void addRow(String[] data) throws PssInternalException
	{
		try
		{
			// Parameter 1 is always the received timestamp; setParameters fills the table columns.
			m_insertStatement.setTimestamp(1, m_receivedTimestamp);
			m_lci.setParameters(m_insertStatement, data);
			
			if (tableLogger.isLoggerLevelEnabled(Level.FINE))
			{
				tableLogger.fine("The data is: " + Arrays_.toString(data));
			}
			
			m_insertStatement.addBatch();
			m_rowsAdded++;
			// Every BATCH_SIZE rows the batch is sent, e.g. after rows 2000 and 4000; the rest is
			// sent by commitRows.
			if (m_rowsAdded % BATCH_SIZE == 0)
			{// TODO: What happens if an execution fails and there are more
			 // than BATCH_SIZE rows?
				m_insertStatement.executeBatch();
			}
		}
		catch(Exception e)
		{
			logger.warning("2000910", "Adding a row to table: "+ m_tableName+
						" failed.", new String[]{m_tableName}, e);
			logger.warning("2050037", "%s", new Object[] { "The data that failed: " + Arrays_.toString(data) }, new Object[] { e });
			// A unique constraint violation on a dimension batch is retried 1 time
			if ((m_rowsAdded % BATCH_SIZE != 0) ||
				( ! m_tableType.equals("DIMENSION")) ||
				(! (e instanceof SQLException)) ||
				(((SQLException) e).getErrorCode() != 1))
			{
				m_jobHistory.updateJobFailed(e.getMessage());
				try
				{	
					m_insertStatement.close();
				}
				catch (SQLException se)
				{
					// We were unable to close the PreparedStatement, we just do what we can
				}
				if (e instanceof SQLException)
				{
					checkMissingPartition((SQLException) e);
				}
				throw new InfraException(e, "add failed");
			}
			else
			{
				retryExecuteBatch(false);
			}
		}
	}

	public void commitRows() throws PssInternalException
	{
		Statement st = null;
		try
		{
			m_jobHistory.setRowsProcessed(m_rowsAdded);
			
			// Sends only the partial batch left over, e.g. 4500 rows leaves 500; an exact multiple
			// has nothing pending.
			if (m_rowsAdded % BATCH_SIZE > 0)
			{
				m_insertStatement.executeBatch();
			}
			
			String[] additionalStatementsText =
				m_lci.getAdditionalDMLsTexts(m_sliceStartTime);

			if (additionalStatementsText != null)
			{
				for(String statementText: additionalStatementsText)
				{
					st = m_conn.createStatement();
					st.executeUpdate(statementText);
					st.close();
				}
				st = null;
			}
			
			//Allows user specific code to be executed before final commit
			doPreCommit();

			m_conn.commit();
			m_jobHistory.finishJob();
			logger.fine("Successful load of " + m_rowsAdded + " rows into table " + m_tableName);
		}
		// We accept the combination of DIMENSION and error code 1 (which 
		// means "unique constraint violated" and is probably due to another
		// server uploading a dimension at the same time). This means we can 
		// re-execute the entities and commit them again.
		catch (SQLException se)
		{			
			// Retry re-executes the batch and commits; the finally block still closes the
			// statement.
			if (m_tableType.equals("DIMENSION") && (se.getErrorCode() == 1))
			{
				retryExecuteBatch(true);
				return;
			}
			try
			{	// Trying to rollback no matter the cause of the original error
				// Rollback failure is ignored so the original error is the one reported.
				m_conn.rollback();
			}
			catch (SQLException sExp)
			{
				// It is ok if we don't succeed in rollbacking
			}
			m_jobHistory.updateJobFailed(se.getMessage());
			checkMissingPartition(se);
			throw new InfraException(se, se.getMessage() + " in table: " + m_tableName);
		}
		catch (RuntimeException re)
		{
			m_jobHistory.updateJobFailed(re.getMessage());
			throw new InfraException(re, re.getMessage() + " in table: " + m_tableName);
		}
		finally
		{
			try
			{
				m_insertStatement.close();
				// Sets the PreparedStatement instance to null, so the cleanup()
				// will not try to close it if it is called. 
				m_insertStatement = null;
			}
			catch (SQLException se)
			{
				// We were unable to close the PreparedStatement, we just do what we can
			}

			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (SQLException se)
				{
					// We were unable to close the Statement, we just do what we can
				}
			}
			
			long endTime = System.currentTimeMillis();
			long duration = endTime - m_startTime;
			logger.fine("Loading table " + m_tableName + " for slice " +
						PsDateFormat.formatGMT(m_sliceStartTime) + " and instance " +
						m_context + " started at " + PsDateFormat.formatGMT(m_startTime) +
						" finished at " + PsDateFormat.formatGMT(endTime) +
						" duration " + duration);
		}
	}

	/**
	 * The problem with dimension tables is that more than 1 server sometimes try to update
	 * the same row simultaneously. In that case, no server manages to update the row, because
	 * only 1 can commit the changes at the end. 
	 * 
	 * In this case we retry the execution after a random waiting time, to prevent
	 * the lock from happening again.
	 */
	private void retryExecuteBatch(boolean shouldCommit) throws PssInternalException
	{
		// Random 0-199 ms pause so servers that collided are unlikely to retry at the same moment.
		long randomWait = new Random().nextInt(200); // Maximal latency 200 milliseconds
		try
		{
			Thread.sleep(randomWait);
		}
		catch (Exception e)
		{
			// If, for some reason, we fail to wait for a while, we don't mind
		}
		try
		{
			m_insertStatement.executeBatch();
			if (shouldCommit)
			{
				String[] additionalStatementsText =
					m_lci.getAdditionalDMLsTexts(m_sliceStartTime);

				if (additionalStatementsText != null)
				{
					for(String statementText: additionalStatementsText)
					{
						Statement st = m_conn.createStatement();
						try
						{
							st.executeUpdate(statementText);
						}
						finally
						{
							st.close();
						}
					}
				}

				//Allows user specific code to be executed before final commit
				doPreCommit();

				m_conn.commit();
				m_jobHistory.finishJob();
				logger.fine("Successful load of " + m_rowsAdded + " rows into table " + m_tableName);
			}
			logger.fine("Successful load of " + m_rowsAdded + " rows into table " + m_tableName);
		}
		catch (Exception re)
		{
			if (! shouldCommit)
			{
				// In case we are committing, the PreparedInstance will be closed in the 
				// commitRows() method. Otherwise we should do it here
				try
				{
					m_insertStatement.close();
				}
				catch (SQLException se)
				{
					// We were unable to close the PreparedStatement, we just do what we can
				}
			}
			try
			{	// Trying to rollback no matter the cause of the original error
				m_conn.rollback();
			}
			catch (SQLException sExp)
			{
				// It is ok if we don't succeed in rollbacking
			}
			m_jobHistory.updateJobFailed(re.getMessage());
			throw new InfraException(re, re.getMessage() + " in table: " + m_tableName);
		}

	}

	/**
	 * Allows user to execute statements on the connection previous to commit.
	 * NOTE: This commit may be issued on the loader connection (which is also used by entity loading)
	 * If you are using an unshared connection, it should be closed!!
	 * @throws SQLException
	 * @throws PssInternalException
	 */
	protected void doPreCommit() throws SQLException,  PssInternalException
	{}
	
	/**
	 * Generates the minute partition for the given timeslice. Also known as: partition end_time.
	 * 
	 * @param sliceStartTime when this timeslice started.
	 * @return the partition name for this timeslice. 
	 */
	public static String getPartitionName(long sliceStartTime)
	{
		long partEndTime = StsSummaryController.getPartitionEndTime(sliceStartTime);
		String partitionEndTime = PsDateFormat.formatGMT(partEndTime);
		// Example: a partition end of "2020-01-02 03:04..." gives "_20200102_0304"; relies on the
		// formatGMT layout of fixed positions.
		StringBuffer sb = new StringBuffer("_"); // Partitions names start with "_"
		sb.append(partitionEndTime.substring(0, 4)); // Year
		sb.append(partitionEndTime.substring(5, 7)); // Month
		sb.append(partitionEndTime.substring(8, 10)); // Day
		sb.append('_');
		sb.append(partitionEndTime.substring(11, 13)); // Hour
		sb.append(partitionEndTime.substring(14, 16)); // Minute
		return sb.toString();	
	}
	
	public void cleanup()
	{
		if (m_insertStatement != null)
		{
			try
			{
				m_jobHistory.updateJobFailed("Unhandled Exception");
				m_insertStatement.close();
			}
			catch(Exception e)
			{
				// All the trial to fulfill our duty were insufficient
			}
		}
	}
	
	protected void checkMissingPartition(SQLException se)
	{
		checkMissingPartition(se, m_tableName);
	}

	protected void checkMissingPartition(SQLException se, String tableName)
	{
		logger.fine("Failed to load into table " + tableName +
					" due to: " + se.getMessage() + ". SQL Code: " +
					se.getErrorCode());
		ConnectionManager cm = null;
		Connection con = null;
		try 
		{
			cm = ConnectionManager.getInstance();
			// Uses a separate pooled connection so partition work does not touch the loader's
			// transaction.
			con = cm.getConnection("pw");
			con.setAutoCommit(false);
			
			// Only the DBMS-specific "partition-not-exists" codes trigger creating partitions.
			if (! m_ech.isInListSqlCode(m_pwDbmsType, null, se.getErrorCode(),
					"partition-not-exists"))
			{
				return; // The PreparedStatement will be closed by the caller
			}
			
			if (m_isAddPartitionActive)
			{		// Another thread is already creating the partitions
				return;
			}
			
			// The Boolean field is replaced inside the block, so later threads may lock a
			// different object; the flag check reduces but does not strictly exclude overlap.
			synchronized (m_isAddPartitionActive)
			{
				if (m_isAddPartitionActive)
				{
					return; // Another thread is creating the partitions...
				}

				try
				{
					m_isAddPartitionActive = Boolean.valueOf(true);

					// Partition creation goes through the purge routine for this table only.
					StsPurge.stsPurge(m_jobGroup, tableName, 1, 
						Boolean.valueOf(false), con);
				}
				finally
				{
					m_isAddPartitionActive = Boolean.valueOf(false);
				}
			}
		}
		catch (Throwable t)
		{/*We had our try, but to no avail..*/
			logger.warning("2000910", "Check missing partition for table: "+ m_tableName+
						" failed.", new String[]{m_tableName}, t);
			// We don't close the PreparedStatement, it is being closed by the
			// caller
			return; 
		}
		finally
		{
			freeConnection(cm, con);
		}    
	}

	private void freeConnection(ConnectionManager cm, Connection con)
	{
		if (con == null)
		{
			return; // Nothing to do
		}
		
		cm.freeConnection(con);
	}
	
	public static String truncate(String str, int maxChars)
	{
		// Fast path: a string of at most half the limit chars is returned without copying.
		if (str.length() <= maxChars / 2)
		{
			return str;
		}
		
		char[] charArray = str.toCharArray();
		
		if (charArray.length <= maxChars)
		{
			return str;
		}
		
		// Cuts one character earlier instead of splitting a surrogate pair, so the result may be
		// maxChars - 1 long.
		if (Character.isHighSurrogate(charArray[maxChars - 1]))
		{
			return new String(charArray, 0, maxChars - 1);
		}
		
		return new String(charArray, 0, maxChars);
	}

	/**
	 * This method gets the type of the PW DBMS. It is also used to load the
	 * ErrorCodesHolder data. 
	 * 
	 * @return the PW DBMS type.
	 */
	public static String getPwDbmsType()
	{
		// Cached after the first success; on failure it stays null and the next call tries again.
		if (m_pwDbmsType == null)
		{
			try 
			{
				ConnectionManager cm = ConnectionManager.getInstance();
				m_pwDbmsType = cm.getPoolAttribute("pw", "type");
				m_ech = ErrorCodesHolder.getInstance();
			} 
			catch (Exception e) 
			{
				m_pwDbmsType = null;
				throw new RuntimeException("Failed to get PW DBMS type due to: " +
							e.getMessage(), e);
			}
		}   	
		
		return m_pwDbmsType;
	}

	protected static int getAlarmId(String tableName) throws PssInternalException
	{
		int alarmId;

		// Correlation tables load under the smart link pull job group, all others under the
		// servers pull group.
		if (StsLoaderTypeNoMemory.isCorrelation(tableName))
		{
		    alarmId = StsLoadSmartLinkPullProcess.ALARM_ID;
		}
		else
		{
            alarmId = StsLoadServersPullPwProcess.ALARM_ID;
		}
		
		return alarmId;
	}

	private Timestamp getReceivedTimestamp(long receivedTimeMillis) 
		throws PssInternalException
	{
		Timestamp receivedTimestamp = null;
		// Convert long to timestamp. Insert into table
		// TODO: Find a way not to do the formatting and parsing 
		// for every table (these must return Timestamp instance)
		try
		{
			// Formatting in GMT and parsing back turns the millisecond value into the Timestamp
			// used for every row of this load.
			receivedTimestamp = PsDateFormat.parse(PsDateFormat.formatGMT(receivedTimeMillis));
		}
		catch (ParseException pe)
		{
			throw new InfraException(pe, "parse failed");
		}
		return receivedTimestamp;
	}
}
