package com.sydalia.pw.baseline;

import com.sydalia.pw.maintain.MaintainDB;
import com.sydalia.pw.maintain.OracleMaintain;
import com.sydalia.pw.maintain.SqlServerMaintain;
import com.sydalia.pw.scheduler.DisposableTask;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.EnvironmentTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.pw.DBType;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

/**
 * This class is responsible for running the insert for baseline(s) SQL command
 * according to table's baseline definition.
 */
public abstract class Baseline extends DisposableTask
{

	protected final String BASELINE_ALONE = "stand-alone";

	protected final String BASELINE_ADD = "add-to-default";

	protected final String BASELINE_IGNORE = "ignore";

	protected final String BASELINE_DIMENSION = "dim";

	protected final String DIMENSION_COLUMN = "column";

	protected final String DIMENSION_COLUMN_NAME = "name";

	protected int m_time = 0;

	protected int m_baselineId = 0;

	protected String m_timeUnits = null;

	protected Connection m_con = null;

	protected StatisticsTable m_statTable = null;

	protected int m_numRows = 0;

	/**
	 * This field holds the data which will be logged into Precise log file
	 */
	public Properties m_props = new Properties();

	protected Element m_definition = null;

	protected JobHistory m_jh = null;

	private ConnectionManager m_cm = null;

	protected Logger m_baselineLog = LogService.loadLogger("com.sydalia.pw.baseline", null, "PW", "FP", null, null, false, null, InstanceServersController.getInstance());

	/**
	 * The Baseline constructor received all data necessary to perform the
	 * baseline run. All the data will be saved into class variables.
	 * <p>
	 * 
	 * @param alarmId
	 * @param threadGroup
	 * @param jobGroup
	 * @param baselineId
	 * @param time
	 * @param timeUnits
	 * @param statTable
	 * @param definition
	 * @param jh
	 */
	public Baseline(int alarmId, String threadGroup, JobGroup jobGroup, int baselineId, int time, String timeUnits, StatisticsTable statTable, Element definition, JobHistory jh)
	{
		super(alarmId, threadGroup, jobGroup);
		m_baselineId = baselineId;
		m_time = time;
		m_timeUnits = timeUnits;
		m_definition = definition;
		m_statTable = statTable;
		m_jh = jh;
	}

	/**
	 * Runs the baseline task.
	 */
	public void runTask()
	{
		try
		{
			m_props.setProperty("statTable", m_statTable.getName());
			m_cm = ConnectionManager.getInstance();
			// Preparing the connection
			m_con = m_cm.getConnection("pw");
			// Each insert and the truncate commit explicitly, so every baseline step is its own
			// transaction on this connection.
			m_con.setAutoCommit(false);
			Statement statement = null;
			try
			{
				statement = m_con.createStatement();
				String poolType = m_cm.getPoolType("pw");
				// The session settings fix how the database counts weekdays, so week-based
				// grouping in the insert SQL sees the same week start on both platforms.
				if (poolType.equalsIgnoreCase("oracle"))
				{
					// The territory setting sets Oracle's first day of the week, among other
					// locale rules.
					statement.execute("alter session set nls_territory='AMERICA'");
				}
				else if (poolType.equalsIgnoreCase("mssql"))
				{
					// Makes Sunday day 1 for DATEPART(weekday) on SQL Server.
					statement.execute("set datefirst 7");//set start day of week = sun
				}
				statement.close();
				
			}
			catch (Exception e)
			{
				// A failed session setting is only logged, and the baseline still runs with the
				// session defaults.
				m_baselineLog.log(Level.SEVERE, e.getMessage());
				if (statement != null)
				{
					statement.close();
				}	
			}

			// This replaces the JobHistory passed to the constructor, so rows and status are
			// always reported to a new "BASELINE" entry.
			m_jh = m_jobGroup.getNewJobHistory(-1, m_statTable.getBaselineTable().getName(), "BASELINE");

			// begin ready to accept pre LKP connection
			((ConnectionTimestamp) m_con).setActivatePres(true);

			// Fill up the temporary table with relevant data from the table
			// that we got it for
			insertIntoTempTable();

			// Clear the Baseline table
			truncateBaselineTable();

			// Insert statement for the instance
			if (!(m_statTable instanceof EnvironmentTable))
			{
				// Environment tables get no per-instance rows, only the identifier combinations
				// below.
				insertStatmentForInstance();
			}

			// Insert statements for different combinations of identifiers
			insertStatmentForIdentifiers(m_definition);

			// update the job history
			m_jh.setRowsProcessed(m_numRows);

			// the baseline statistics should be performed??
			String path = "/registry/products/pw/parameters/run-stats-after-baseline";
			// If the registry lookup throws, statistics are still computed. Only an explicit value
			// other than "true" turns them off.
			String runStats = "true";

			try
			{
				runStats = QuickRegistry.getValue(path);
			}
			catch (PssInternalException rExp)
			{
				// take default
			}

			if (runStats.equalsIgnoreCase("true"))
			{
				// estimate statistics for Baseline table
				estimateStatisticsForBaselineTable();
			}

			// end job history!
			m_jh.finishJob();

			m_baselineLog.log(Level.FINE, "-1", m_props.toString(), null);

			// Close connection
			m_cm.freeConnection(m_con);

		}
		catch (Exception e)
		{
			// Any failure ends here. The job is marked failed, the connection is returned, and
			// errors raised during this cleanup are dropped.
			m_baselineLog.log(Level.SEVERE, "2000300", null, new Object[] { m_statTable.getName(), m_props.toString() }, e);
			try
			{
				if (m_jh != null)
				{
					m_jh.updateJobFailed(e.getMessage());
				}
				if (m_cm != null && m_con != null)
				{
					m_cm.freeConnection(m_con);
				}
			}
			catch (Exception ex)
			{
				// do nothing because this is the cleanup process
			}
		}

	}

	/**
	 * Refreshes optimizer statistics on the baseline table through the maintenance class for the
	 * PW database type. Any database type other than Oracle or SQL Server throws.
	 */
	private void estimateStatisticsForBaselineTable() throws Exception
	{
		Statement stmt = null;
		Connection estimateCon = null;

		try
		{
			estimateCon = m_cm.getConnection("pw"); // get a connection

			MaintainDB maintainDB = null;
			String poolType = DBType.getPWDBType();

			if (poolType.equalsIgnoreCase("oracle"))
			{
				stmt = estimateCon.createStatement();
				// Fixes the decimal and group separators for this session so numeric text is read
				// the same way whatever the locale.
				stmt.execute("alter session set NLS_NUMERIC_CHARACTERS ='.,'");
				stmt.close();
				maintainDB = new OracleMaintain(estimateCon, m_jobGroup);
			}
			else
			{
				if (poolType.equalsIgnoreCase("mssql"))
				{
					maintainDB = new SqlServerMaintain(estimateCon, m_jobGroup);
				}
				else
				{
					throw new Exception("PW type is not valid.");
				}
			}

			// The statistics run is reported under the baseline job, not as a separate maintenance
			// job.
			maintainDB.setAddJob(false);
			maintainDB.computeStatisticsForTable(this.m_statTable.getBaselineTable(), m_cm.getPoolUserName("pw"));
		}
		catch (Exception exp)
		{
			throw exp;
		}
		finally
		{
			if (stmt != null)
				stmt.close();

			if (estimateCon != null)
				m_cm.freeConnection(estimateCon);
		}
	}

	/**
	 * Empty the baseline table, retrying up to three times.
	 * <p>
	 * 
	 * @throws SQLException
	 *             if failed to truncate baseline table
	 */
	protected void truncateBaselineTable() throws SQLException
	{
		Statement stmt = null;
		int tries = 0;

		// The truncate is tried at most three times, with a rollback and a 3 second pause after
		// each failure. The pause also happens after the third failure, just before the last
		// SQLException is rethrown.
		while (tries < 3)
		{
			try
			{
				stmt = m_con.createStatement();
				stmt.execute(new StringBuffer().append("truncate table ").append(m_statTable.getBaselineTable().getName()).toString());
				m_con.commit();
				stmt.close();
				// Setting tries to 3 ends the loop on success.
				tries = 3;
			}
			catch (SQLException sqle)
			{
				if (stmt != null)
				{
					stmt.close();
				}

				tries++;

				m_baselineLog.log(Level.FINE, new StringBuffer().append("Failed to truncate baseline table: " + m_statTable.getBaselineTable().getName() + ". ").append(tries)
						.append(" time(s), rollback.").toString());
				m_con.rollback();
				if (tries < 3)
				{
					m_baselineLog.log(Level.FINE, new StringBuffer().append("Retry to truncate " + m_statTable.getBaselineTable().getName() + ".").toString());
				}

				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException ex)
				{
					// do nothing
				}

				if (tries == 3)
				{
					throw sqle;
				}
			}
		}
	}

	/**
	 * The method receives the preliminary insert for baseline statement and
	 * executes it for the baseline period.
	 * <p>
	 * 
	 * @param sqlText
	 *            the insert statement to execute
	 */
	public void runInsertStatement(String sqlText) throws SQLException
	{
		PreparedStatement pstmt = null;

		try
		{
			m_props.setProperty("sqlText", sqlText);
			// The SQL must have exactly two leading parameters: the period start as 1 and the
			// period end as 2.
			pstmt = m_con.prepareStatement(sqlText);

			// Handle start/end time for pre LKP
			DBUtilities.setPwNotNullableTimestamp(pstmt, 1, getStartTimestamp());
			DBUtilities.setPwNotNullableTimestamp(pstmt, 2, getEndTimestamp());

			int rows = pstmt.executeUpdate();
			// Only positive update counts are added to the running total reported to the job
			// history.
			if (rows > 0)
			{
				m_numRows += rows;
			}
			m_con.commit();

			// m_numRows is the total for the whole run so far, not just for this statement.
			m_baselineLog.log(Level.FINE, "-1", new StringBuffer().append("Rows inserted:").append(m_numRows).append(
					", from date:").append(getStartTimestamp()).append(", to date:").append(getEndTimestamp()).toString(), null);

		}
		catch (SQLException sqle)
		{
			m_baselineLog.log(Level.FINE, "-1", new StringBuffer().append("Fail to execute INSERT, UPDATE or DELETE statement. Rollback. ").append(sqle.getMessage()).toString(), null);
			m_con.rollback();
			throw sqle;
		}
		finally
		{
			if (pstmt != null)
			{
				pstmt.close();
			}
		}

	}

	/**
	 * This method return a timestamp of the start of data for that resolution.
	 * <p>
	 * 
	 * @return the first data for that resolution
	 */
	protected Timestamp getStartOfDataTimestamp()
	{
		PreparedStatement stmt = null;
		try
		{
			// MIN always returns one row. Its value is null when the table has no range rows, so a
			// null result means either no data or a failed query.
			stmt = m_con.prepareStatement("SELECT MIN(PWTR_START_TIMESTAMP) FROM PS_PWTR_TABLE_RANGE WHERE PWTR_TABLE_NAME=?");
			stmt.setString(1, getSelectTable());
			ResultSet rset = stmt.executeQuery();

			if (rset.next())
			{
				Timestamp t = rset.getTimestamp(1);
				stmt.close();
				return t;
			}

			stmt.close();
			return null;
		}
		catch (Exception e)
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (SQLException sqle)
			{
				// do nothing
			}

			return null;
		}
	}

	protected abstract String getSelectTable();

	/**
	 * Returns the start timestamp of baseline period.
	 * <p>
	 * 
	 * @return the start timestamp of baseline period.
	 */
	protected Timestamp getStartTimestamp()
	{
		// The period begins a number of units back from now, taken at the first second of that
		// day. Example: with units "D" and m_time 7, the start is midnight seven days ago. With
		// "W" it is the start of the current week minus m_time weeks. With "M" it is the first of
		// the current month minus m_time months.
		Timestamp currentTime = new Timestamp((new Date()).getTime());
		Timestamp startTime = null;

		if (m_timeUnits.equals("D"))
		{
			startTime = DateUtil.DecreaseDays(currentTime, m_time);
		}
		else if (m_timeUnits.equals("W"))
		{
			startTime = DateUtil.getFirstDayOfWeekTimestamp(currentTime);
			startTime = DateUtil.DecreaseWeeks(startTime, m_time);
		}
		else if (m_timeUnits.equals("M"))
		{
			startTime = DateUtil.getFirstDayOfMonthTimestamp(currentTime);
			startTime = DateUtil.minusMonthsTimeStamp(startTime, m_time);
		}

		startTime = DateUtil.setFirstSec(startTime);

		Timestamp dataStartTime = getStartOfDataTimestamp();
		// The start is never earlier than the oldest data recorded for the select table. A null
		// result leaves the calculated start unchanged.
		if (dataStartTime != null)
		{

			if (dataStartTime.after(startTime))
			{
				startTime = dataStartTime;
			}
		}

		m_props.setProperty("startTime", startTime.toString());
		return startTime;
	}

	/**
	 * Returns the end timestamp of baseline period.
	 * <p>
	 * 
	 * @return the end timestamp of baseline period
	 */
	protected Timestamp getEndTimestamp()
	{
		// The period always ends at the last second of a completed day. With "D" that is
		// yesterday. With "W" it is the day before the current week starts. With "M" it is the
		// last day of the previous month.
		Timestamp currentTime = new Timestamp((new Date()).getTime());

		Timestamp endTime = null;

		if (m_timeUnits.equals("D"))
		{
			endTime = currentTime;
		}
		else if (m_timeUnits.equals("W"))
		{
			endTime = DateUtil.getFirstDayOfWeekTimestamp(currentTime);
		}
		else if (m_timeUnits.equals("M"))
		{
			endTime = DateUtil.getFirstDayOfMonthTimestamp(currentTime);
		}

		endTime = DateUtil.DecreaseOneDay(endTime);
		endTime = DateUtil.setLastSec(endTime);
		m_props.setProperty("endTime", endTime.toString());
		return endTime;
	}

	/**
	 * The method return the dayTypes which the baseline should be performed on.
	 * (Work days/week days/weekend days etc..)
	 * <p>
	 * 
	 * @return the dayType for baseline table (By default - week days).
	 */
	protected String getDayType()
	{
		// The quotes are part of the value because it is placed straight into SQL text.
		return "'W'";
	}

	/**
	 * The method finds the insert for baseline SQL command needed for the
	 * different identifiers and executes them.
	 * <p>
	 * 
	 * @param definition
	 * @throws SQLException
	 *             if error occurred during the sql execution
	 */
	protected void insertStatmentForIdentifiers(Element definition) throws SQLException
	{
		boolean runDefaults = true;
		if (definition != null)
		{
			List<Element> dims = XmlUtility.getChildren(definition, BASELINE_DIMENSION);

			String dimType = null;
			Element dim = null;
			for (int i = 0; i < dims.size(); i++)
			{
				dim = dims.get(i);
				dimType = dim.getAttributeValue("type");
				// An unknown or missing type stops the whole identifier phase. Dimensions after it
				// are not run, but inserts already committed for earlier dimensions stay.
				if (dimType == null || (!dimType.equals(BASELINE_ADD) && !dimType.equals(BASELINE_ALONE) && !dimType.equals(BASELINE_IGNORE)))
				{
					m_baselineLog.log(Level.SEVERE, "2000301", null, new Object[] { m_statTable.getName(), dimType });

					throw new SQLException(m_baselineLog.getMSGTranslation("2000301", null, new Object[] { m_statTable.getName(), dimType }));
				}
				// A stand-alone dimension inserts exactly its own column combination and does not
				// stop the default per-identifier run.
				if (dimType.equals(BASELINE_ALONE))
				{
					List<String> columns = getIdentifiersListFromDim(XmlUtility.getChildren(dim, DIMENSION_COLUMN));
					insertStatmentForIdentifier(columns);
				}

				else if (dimType.equals(BASELINE_ADD))
				{
					// Any add-to-default dimension replaces the default run. Each such dimension
					// runs its columns together with every other identifier, one at a time.
					runDefaults = false;
					List<String> columns = getIdentifiersListFromDim(XmlUtility.getChildren(dim, DIMENSION_COLUMN));
					runAllIdentifiers(columns);
				}
			}
		}

		if (runDefaults)
		{
			// Insert statement for each identifier separately
			runAllIdentifiers(null);
		}

	}

	/**
	 * Runs insert for baseline for each identifier
	 * <p>
	 * 
	 * @param addedCols
	 *            list of columns that should be added to each iteration
	 * @throws SQLException
	 */
	protected void runAllIdentifiers(List<String> addedCols) throws SQLException
	{
		Properties types = m_statTable.getColumnsType();

		Column col = null;
		String colType = null;
		String tablePrefix = m_statTable.getShortcut();
		int numOfColumns = m_statTable.getColumnsNumber();
		List<String> dimColumns = null;
		for (int i = 0; i < numOfColumns; i++)
		{
			col = m_statTable.getColumn(i);
			colType = types.getProperty(col.getName());
			if (colType.equals("IDENTIFIER"))
			{
				String colName = col.getName();
				// The group, instance and summary-level identifiers are never run as a baseline
				// dimension of their own.
				if (!colName.equals(new StringBuffer().append(tablePrefix).append("_PWHG_ID").toString()) && !colName.equals(new StringBuffer().append(tablePrefix).append("_PWII_INSTANCE_ID").toString())
						&& !colName.equals(new StringBuffer().append(tablePrefix).append("_SUMMARY_LEVEL").toString()))
				{
					// A column already in the added set is skipped, so no combination lists the
					// same column twice.
					if (addedCols == null || !isColumnInAddedCols(addedCols, colName))
					{
						if (addedCols != null)
						{
							// A new list is built for each call, so the caller's addedCols is
							// never modified.
							dimColumns = new ArrayList<String>(addedCols);
							dimColumns.add(colName);
						}
						else
						{
							dimColumns = new ArrayList<String>();
							dimColumns.add(colName);
						}
						insertStatmentForIdentifier(dimColumns);
					}
				}
			}
		}
	}

	/**
	 * Is the specified column also added into all loops?
	 * <p>
	 * 
	 * @param addedColumns
	 *            list of columns
	 * @param colName
	 *            the name of the column to check
	 */
	protected boolean isColumnInAddedCols(List<String> addedColumns, String colName)
	{
		for (int i = 0; i < addedColumns.size(); i++)
		{
			if (addedColumns.get(i).equals(colName))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * The method builds the list of counter fields to be participate in the
	 * insert to baseline SQL command.
	 * <p>
	 * 
	 * @return string containing the counters list.
	 */
	protected String buildCountersList()
	{
		Properties types = m_statTable.getColumnsType();

		Column col = null;
		String colType = null;
		String text = new String();
		int numOfColumns = m_statTable.getColumnsNumber();
		for (int i = 0; i < numOfColumns; i++)
		{
			col = m_statTable.getColumn(i);
			colType = types.getProperty(col.getName());
			// Every column that is not an IDENTIFIER, DATE or OTHER is treated as a counter.
			if (!colType.equals("IDENTIFIER") && !colType.equals("DATE") && !colType.equals("OTHER"))
			{
				// This col is counter so insert it to the list of columns in
				// the baseline
				text = new StringBuffer().append(text).append(col.getName()).append(",").toString();

			}
		}
		// Take off the last ","
		text = text.substring(0, text.length() - 1); // the back comma
		return text;
	}

	/**
	 * The method finds and runs the insert statement for this specific
	 * instance.
	 * <p>
	 * 
	 * @throws SQLException
	 *             if error occurred during the sql execution
	 */
	protected abstract void insertStatmentForInstance() throws SQLException;

	/**
	 * The method executes insert for baseline statement for one identifier
	 * (dimension) according to the dayType and the InsertStatement class.
	 * <p>
	 * 
	 * @param identifiers the identifier name to be run
	 * @throws SQLException if error occurred during the sql execution
	 */
	protected abstract void insertStatmentForIdentifier(List<String> identifiers) throws SQLException;

	/**
	 * The method returns the string of counters list to be inserted into the
	 * baseline SQL command, with injected SUM as needed.
	 * <p>
	 * 
	 * @return string containing the counters list.
	 */
	protected abstract String buildCountersSelect();

	/**
	 * Fills up the temporary table from which the baseline will take the data.
	 * <p>
	 * 
	 * @throws SQLException
	 *             if error occurred during the sql execution
	 */
	protected abstract void insertIntoTempTable() throws SQLException;

	/**
	 * Returns just empty string if this is environment level.
	 * <p>
	 * 
	 * @param text
	 *            the text to return if this is not environment level.
	 * @return empty string if environment level or parameter text otherwise.
	 */
	protected String eliminateEnvString(String text)
	{
		if (m_statTable instanceof EnvironmentTable)
		{
			return "";
		}
		else
		{
			return text;
		}
	}

	/**
	 * This method checks if there are any extra columns added to the where
	 * clause.
	 * <p>
	 * 
	 * @return string containing the additional where clause.
	 */
	protected String checkAdditionalWhere()
	{
		String whereClause = "";
		List<Column> cols = m_statTable.getBaselinesWhereColumns();

		for (int i = 0; i < cols.size(); i++)
		{
			Column col = cols.get(i);
			// Each condition ends with " AND ", so the caller must append a further condition
			// after this text. The result is empty when there are no where columns.
			whereClause = new StringBuffer().append(whereClause).append(col.getName()).append(" = ").toString();

			String colType = col.getDataType();
			// Text and boolean types get their baseline value wrapped in single quotes. All other
			// types are inserted as-is.
			if (colType.equals("CHAR") || colType.equals("VARCHAR") || colType.equals("NVARCHAR") || colType.equals("BOOLEAN") || colType.equals("LONG VARCHAR"))
			{
				whereClause = new StringBuffer().append(whereClause).append("'").append(col.getBaselineValue()).append("' AND ").toString();
			}
			else
			{
				whereClause = new StringBuffer().append(whereClause).append(col.getBaselineValue()).append(" AND ").toString();
			}
		}

		return whereClause;
	}

	/**
	 * Returns string containing the list of identifiers to insert into the
	 * baseline SQL command separates with ',' (comma).
	 * <p>
	 * 
	 * @param identifiers
	 *            list of identifiers
	 * @return string containing the list of identifiers to insert into the SQL
	 *         command
	 */
	protected String getIdentifiersList(List<String> identifiers)
	{
		String idList = null;

		// Returns null for an empty list, not an empty string.
		for (int i = 0; i < identifiers.size(); i++)
		{
			if (idList == null)
			{
				idList = identifiers.get(i);
			}
			else
			{
				idList = new StringBuffer().append(idList).append(",").append(identifiers.get(i)).toString();
			}
		}

		return idList;
	}

	/**
	 * Returns string containing an "IS NOT NULL" condition for each of the
	 * given identifiers, joined with AND.
	 * <p>
	 * 
	 * @param identifiers
	 *            list of identifiers
	 * @return string containing the where clause with the identifiers
	 */
	protected String getIdentifiersWhereClause(List<String> identifiers)
	{
		String idList = "";

		for (int i = 0; i < identifiers.size(); i++)
		{
			// This compares references, not content. It is true only on the first pass, while
			// idList is still the initial literal, so AND is placed only between conditions.
			if (idList != "")
			{
				idList = new StringBuffer().append(idList).append("AND ").toString();
			}
			idList = new StringBuffer().append(idList).append(identifiers.get(i)).append(" IS NOT NULL ").toString();
		}

		return idList;
	}

	protected List<String> getIdentifiersListFromDim(List<Element> identifiers)
	{
		String identifier = null;
		List<String> identifiersNames = new ArrayList<String>();
		for (int i = 0; i < identifiers.size(); i++)
		{
			// A column element without a name attribute adds a null entry to the list.
			identifier = identifiers.get(i).getAttributeValue(DIMENSION_COLUMN_NAME);
			identifiersNames.add(identifier);
		}

		return identifiersNames;
	}
}
