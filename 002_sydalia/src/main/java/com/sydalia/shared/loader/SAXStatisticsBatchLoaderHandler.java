/*
 * Loads statistics rows parsed from XML into a database table as batched inserts, committing in
 * hour-sized chunks and recording the covered time range of each instance. handleEndOfColumns runs
 * once, after all column names are known. It appends computed columns, builds and prepares the
 * INSERT, and finds the instance and timestamp columns. handleEndOfRow then runs per row:
 * saveInformation decides whether the row is kept and tracks instance changes,
 * addAdditionalColumnsValues fills the computed columns (for availability tables after fillHoles
 * adds down-time rows), and the values are bound and batched. performCommit flushes the batch
 * under partition share locks and updates range and summary-controller entries for every instance
 * in m_loadedInstances.
 */
package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.downtime.DownTimeCache;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.partition.Partition;
import com.sydalia.shared.partition.PartitionHandler;
import com.sydalia.shared.partition.PartitionUtilitySQLServer;
import com.sydalia.shared.pw.HourGroupsManager;
import com.sydalia.shared.pw.TimestampController;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.time.I3Time;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public abstract class SAXStatisticsBatchLoaderHandler extends SAXLoadHandler {

	protected PreparedStatement pstmt = null;
	protected int rowsCounter = 0;
	/**
	 * Only a default; the constructor always replaces it with the batchSize argument.
	 */
	protected int m_batchSize = 100;
	/**
	 * Starts at -1, so the first row always counts as a change of instance in saveInformation.
	 */
	protected int instanceId = -1;
	protected HourGroupsManager hgm = null;
	protected DownTimeCache dtc = null;
	protected StringBuffer sqlText = null;
	/**
	 * Per-instance time tracking for the rows in the current commit; when commits are enabled it
	 * is cleared on each instance change, so it then holds one instance.
	 */
	protected HashMap<Integer, LoadedInstanceInformation> m_loadedInstances = new HashMap<Integer, LoadedInstanceInformation>();
	/**
	 * Snapshot of valuesList taken once the column list is complete; resetDefaultValues restores
	 * it before each row.
	 */
	protected ArrayList<String> defaultsList = new ArrayList<String>();

	protected int instanceIdColumnIndex = 0;
	protected int timestampColumnIndex = 0;
	protected Timestamp currentTime = null;
	protected LoadedInstanceInformation m_lii = null;
	/**
	 * Parsed per row from the real availability column by saveInformation and copied into the
	 * down-time column when the slice is not in down time.
	 */
	protected int currentRealAvail = -1;
	protected int currentRealUnavail = -1;


	protected static final String PWHG_ID = "_PWHG_ID";
	protected static final String PWII_ID = "_PWII_INSTANCE_ID";
	protected static final String TIMESTAMP = "_TIMESTAMP";
	protected static final String RECIEVED_TIMESTAMP = "_RECIEVED_TIMESTAMP";
	protected static final String REAL_AVAILABILITY_COL = "_REAL_AVAILABILITY_AVG";
	protected static final String AVAIL_WITH_DOWNTIME_COL = "_AVAIL_WITH_DOWNTIME_AVG";
	protected static final String REAL_UNAVAILABILITY_COL = "_REAL_UNAVAILABILITY_SUM";
	protected static final String UNAVAIL_WITH_DOWNTIME_COL = "_UNAVAIL_WITH_DOWNTIME_SUM";

	/**
	 * Instance field initializers run after the super constructor returns, so tableShortCut must
	 * already be set there for these names to get their prefix.
	 */
	protected String recievedTimestampColumnName = new StringBuffer().append(tableShortCut).append(RECIEVED_TIMESTAMP).toString();
	protected String hourGroupColumnName = new StringBuffer().append(tableShortCut).append(PWHG_ID).toString();
	protected String instanceIdColumnName = new StringBuffer().append(tableShortCut).append(PWII_ID).toString();
	protected String timestampColumnName = new StringBuffer().append(tableShortCut).append(TIMESTAMP).toString();
	protected String realAvailColumnName = new StringBuffer().append(tableShortCut).append(REAL_AVAILABILITY_COL).toString();
	protected String availWithDownTimeColumnName = new StringBuffer().append(tableShortCut).append(AVAIL_WITH_DOWNTIME_COL).toString();
	protected String realUnavailColumnName = new StringBuffer().append(tableShortCut).append(REAL_UNAVAILABILITY_COL).toString();
	protected String unavailWithDownTimeColumnName = new StringBuffer().append(tableShortCut).append(UNAVAIL_WITH_DOWNTIME_COL).toString();

	private int hourGroupIdColumnIndex = -1;
	private int availWithDownTimeColumnIndex = -1;
	private int realAvailColumnIndex = -1;
	private int unavailWithDownTimeColumnIndex = -1;
	private int realUnavailColumnIndex = -1;
	private int recievedTimestampIndex = -1;

	/**
	 * Fixed when the handler is created, so every row loaded through this handler gets the same
	 * received timestamp, except rows written by fillHoles.
	 */
	private final String recievedTimestamp = new Timestamp(I3Time.getTime()).toString();


	/** default value is local time zone */	
	protected TimeZone tz = TimeZone.getDefault();
    /**
     * Static, so it is computed once when the class loads (seven years before that moment) and not
     * recomputed for later handlers.
     */
    protected static Timestamp minDateToLoad = DateUtil.addYearsTimeStamp(new Timestamp(I3Time.getTime()), -7);

	public SAXStatisticsBatchLoaderHandler(Connection conn, int commitInterval, int batchSize, Table table, boolean ignoreDups, boolean ignoreForeign, JobHistory jh, String poolName) throws PssInternalException,ConnectionPoolException
	{
		super(conn, commitInterval, table, ignoreDups, ignoreForeign, jh, poolName);

		m_batchSize = batchSize;
		hgm = HourGroupsManager.getInstance();
		dtc = DownTimeCache.getInstance();

	}

	/**
	 * Order matters: saveInformation sets currentTime, instanceId and m_lii, and doExecute may
	 * commit the previous hour before the current row is bound to pstmt.
	 */
	@Override	public void handleEndOfRow() throws SQLException, PssInternalException {
		boolean save = saveInformation();
		if(save)
		{
			doExecute();
			addAdditionalColumnsValues();


			int counter = 0;
			int valSize = valuesList.size();
			while (counter < valSize)
			{
				try
				{
					// JDBC parameter indexes are 1-based, so list position counter binds to
					// placeholder counter + 1; each value is converted by its matching entry in
					// typesList.
					DBUtilities.addVarToStatement(dbmsType, pstmt, counter +1, valuesList.get(counter), typesList.get(counter));
					counter++;
				}
				catch (NumberFormatException nfe)
				{
					throw new PssInternalException(log.getMSGTranslation("2050081", null, new Object[]{valuesList.get(counter), typesList.get(counter), columnsList.get(counter), m_table.getName()}));
				}
			}
			// The duplicate-safe statement has extra placeholders after the column values, filled
			// here.
			if (m_ignoreDups)
				addDuplicateColumns(pstmt);
			rowsCounter++;

			dbmsBatchUpdate();
		}

		// Runs even for skipped rows, so the next row never inherits values from this one.
		resetDefaultValues();


	}




	/**
	 * Must be called once, before the first row, since it prepares pstmt and sets the column
	 * indexes that every row relies on.
	 */
	public void handleEndOfColumns() throws SQLException, PssInternalException
	{
		addAdditionalColumnsNames();
		buildSQLText();
		isColumnListFull = true;
	}

	private void resetDefaultValues()
	{
		valuesList.clear();
		valuesList.addAll(defaultsList);
		resetColumnCounter();
	}

	/**
	 * The hour group column is added only when the input did not supply it; the received-timestamp
	 * column is always added.
	 */
	private void addAdditionalColumnsNames() throws SQLException, PssInternalException
	{
		hourGroupIdColumnIndex = columnsList.indexOf(hourGroupColumnName);
		if(hourGroupIdColumnIndex == -1)
			hourGroupIdColumnIndex = addAdditionalColumn(hourGroupColumnName, "INTEGER", Types.INTEGER);
		recievedTimestampIndex = addAdditionalColumn(recievedTimestampColumnName, "TIMESTAMP", 0);

		if(m_table.getTableType().equals("AVAILABILITY"))
		{
			realAvailColumnIndex = columnsList.indexOf(realAvailColumnName);
			if(realAvailColumnIndex < 0){
				//the real avail column is mandatory
				throw new PssInternalException("ERROR " + REAL_AVAILABILITY_COL +" column was not received for availability table");
			}
			// The down-time availability column exists only for AVAILABILITY tables, and its
			// unavailability counterpart only when the real unavailability column was received.
			availWithDownTimeColumnIndex = addAdditionalColumn(availWithDownTimeColumnName, "INTEGER", Types.DECIMAL);

			realUnavailColumnIndex = columnsList.indexOf(realUnavailColumnName);
			if(realUnavailColumnIndex > -1)
			{
				unavailWithDownTimeColumnIndex = addAdditionalColumn(unavailWithDownTimeColumnName, "INTEGER", Types.DECIMAL);
			}
		}


		// DBMS-specific columns are added before the defaults snapshot, so their initial values
		// are part of every reset.
		addDbmsAdditionalColumnsNames();

		defaultsList.clear();
		defaultsList.addAll(valuesList);
	}


	/**
	 * Returns the zone's raw offset plus one hour (3600000 ms) when daylight time is in effect at
	 * millis; for example a zone at raw +1h in daylight time returns 7200000.
	 */
	public long getOffset(long millis){

		long ret = tz.getRawOffset();
		if (tz.inDaylightTime( new Date(millis))) {
			ret += 3600000;
		}

		return ret;
	}



	private void addAdditionalColumnsValues() throws SQLException, PssInternalException
	{

		long millis = currentTime.getTime();


		// The default of "100" stays when the slice is in down time; then the
		// unavailability-with-down-time value stays null.
		String dt = "100";
		String unavaildt = null;
		if(m_table.getTableType().equals("AVAILABILITY"))
		{
			fillHoles();
			try{
			// Any failure of the down-time check aborts the row with an InfraException.
			if(!dtc.isSliceInDownTime(instanceId, currentTime))
			{
				dt = String.valueOf(currentRealAvail);
				if(unavailWithDownTimeColumnIndex > -1){
					unavaildt = String.valueOf(currentRealUnavail);
				}
			}
			}catch(Exception ex){
				throw new InfraException(ex, log.getMSGTranslation("2050088", null, null));
			}
			valuesList.set(availWithDownTimeColumnIndex, dt);
			if(unavailWithDownTimeColumnIndex > -1){
				valuesList.set(unavailWithDownTimeColumnIndex, unavaildt);
			}

		}

		//hour group from GMT time
		if(valuesList.get(hourGroupIdColumnIndex) == null)
		{
			long millisOffset = 0;
			String tableSuffix = m_table.getSuffix();
			// Tables with suffix D, W or M look up the hour group from the timestamp millis
			// unchanged; any other suffix first adds the zone offset, e.g. 10:00 in a zone at +2h
			// becomes 12:00.
			if( !(tableSuffix.equalsIgnoreCase("D") || tableSuffix.equalsIgnoreCase("W") || tableSuffix.equalsIgnoreCase("M"))){
				millisOffset = getOffset(millis);

			}

			int hgId = hgm.getHourGroupIdOfGMT(millis + millisOffset);
			valuesList.set(hourGroupIdColumnIndex, Integer.toString(hgId));
		}


		valuesList.set(recievedTimestampIndex, recievedTimestamp);

	}

	private Timestamp m_endTime = null;
	private String m_techCode = "";
	/**
	 * Last row time per instance already handled by fillHoles, so a later row resumes from there
	 * when it is beyond the stored range end.
	 */
	private HashMap<Integer, Timestamp> m_filledUpTo = new HashMap<Integer, Timestamp>();

	private static final String GET_TABLE_RANGE_INFO = "SELECT PWTR_END_TIMESTAMP FROM PS_PWTR_TABLE_RANGE WHERE PWTR_PWII_ID = ? AND PWTR_TABLE_NAME = ?";
	private static final String PWTR_END_TIMESTAMP = "PWTR_END_TIMESTAMP";
	private static final String GET_TECH_OF_INSTANCE = "SELECT INCE_INTE_CODE FROM PS_INCE_INSTANCE WHERE INCE_ID = ?";
	private static final String INCE_INTE_CODE = "INCE_INTE_CODE";
	/**
	 * Slice lengths: 15 minutes, or 5 minutes for instances whose tech code is "SP".
	 */
	private static final int MillisInTimeslice15 = 900000;
	private static final int MillisInTimeslice5 = 300000;

	/**
	 * Writes extra rows for the gap between the stored table-range end of this instance and the
	 * current row's time, one per time slice, but only for slices that fall in down time. Each
	 * such row gets 100 as its availability with down time. The slice is 15 minutes (900000 ms),
	 * or 5 minutes (300000 ms) when the instance's tech code is "SP". For example, with a range
	 * end of 10:00, a row at 11:00 and 15-minute slices, the candidates are 10:15, 10:30
	 * and 10:45. An SQLException here is only logged, so the current row is still loaded.
	 */
	private void fillHoles() throws SQLException, PssInternalException {
		PreparedStatement pstmtRange = null;
		PreparedStatement pstmtTech = null;
		ResultSet rsRange = null;
		ResultSet rsTech = null;
		List<String> valuesListOriginal = null;
		try
		{
			pstmtRange = m_conn.prepareStatement(GET_TABLE_RANGE_INFO);
			pstmtRange.setInt(1, instanceId);
			pstmtRange.setString(2, m_table.getName());
			rsRange = pstmtRange.executeQuery();

			if(rsRange.next()){

				m_endTime =  rsRange.getTimestamp(PWTR_END_TIMESTAMP);
				// The stored range end is read again on every availability row, so this map keeps
				// gaps already filled in this handler from being filled twice.
				Timestamp filledUpTo = m_filledUpTo.get(instanceId);
				if(m_endTime != null && filledUpTo != null && filledUpTo.after(m_endTime))
					m_endTime = filledUpTo;
				if(m_endTime != null){
					int MillisInTimeslice = MillisInTimeslice15;
					pstmtTech = m_conn.prepareStatement(GET_TECH_OF_INSTANCE);
					pstmtTech.setInt(1, instanceId);
					rsTech = pstmtTech.executeQuery();
					if(rsTech.next()){
						m_techCode = rsTech.getString(INCE_INTE_CODE);
						if(m_techCode.equalsIgnoreCase("SP"))
							MillisInTimeslice = MillisInTimeslice5;
					}

					long currentTimeInMillis = currentTime.getTime();
					long m_endTimeInMillis = m_endTime.getTime();
					int hgId = 0;
					// A gap of exactly one slice or less needs no filling.
					if((currentTimeInMillis - m_endTimeInMillis) > MillisInTimeslice ){

						// The loop overwrites timestamp, availability, received timestamp and hour
						// group of the shared valuesList, so the current row's values are saved
						// for restoring afterwards.
						valuesListOriginal = new ArrayList<String>(valuesList);


						// Strict comparison stops before the current row's own slice; with a 10:00
						// end, 10:35 current time and 15-minute slices, 10:15 and 10:30 are tried.
						while(m_endTimeInMillis + MillisInTimeslice < currentTimeInMillis){
							m_endTimeInMillis += MillisInTimeslice;

							//only time slices in down time are filled
							try {
								if(!dtc.isSliceInDownTime(instanceId, new Timestamp(m_endTimeInMillis)))
									continue;
							} catch (Exception e) {

								// When the down-time check throws, the error is logged and the
								// slice is filled as if it were in down time.
								log.log(Level.SEVERE, new StringBuffer().append("Unable to check isSliceInDownTime for instance: ").
										append(instanceId).append(" and timeslice: ").append(new Timestamp(m_endTimeInMillis)).toString(), e);
							}

							valuesList.set(timestampColumnIndex, new Timestamp(m_endTimeInMillis).toString());
							valuesList.set(availWithDownTimeColumnIndex, "100");
							valuesList.set(recievedTimestampIndex, new Timestamp(m_endTimeInMillis).toString());

							// Filled rows always add the zone offset, whatever the table suffix.
							hgId = hgm.getHourGroupIdOfGMT(m_endTimeInMillis + getOffset(m_endTimeInMillis));
							valuesList.set(hourGroupIdColumnIndex, Integer.toString(hgId));




							int counter = 0;
							while (counter < valuesList.size())
							{
								try
								{

									DBUtilities.addVarToStatement(dbmsType, pstmt, counter +1, valuesList.get(counter), typesList.get(counter));
									counter++;
								}
								catch (NumberFormatException nfe)
								{
									throw new PssInternalException(log.getMSGTranslation("2050081", null, new Object[]{valuesList.get(counter), typesList.get(counter), columnsList.get(counter), m_table.getName()}));
								}
							}
							if (m_ignoreDups)
								addDuplicateColumns(pstmt);
							rowsCounter++;


							// Extends the instance's tracked range so the filled slices are
							// covered when the range is stored.
							m_lii.updateTime(new Timestamp(m_endTimeInMillis));
							dbmsBatchUpdate();
						}

						valuesList.clear();
				    	// Restores the current row's values, which addAdditionalColumnsValues then
				    	// completes.
				    	valuesList = new ArrayList<String>(valuesListOriginal);

					}
					// Records the current row time, so the next row starts filling after it.
					if(currentTime.after(m_endTime))
						m_filledUpTo.put(instanceId, currentTime);
				}

			}
		}
		catch (SQLException sqle)
		{
			log.log(Level.SEVERE, "Unable to get a result for the query", sqle);
			// If the query fails in the middle of filling, the current row's values are put back
			// so it can still be loaded.
			if(valuesListOriginal != null)
				valuesList = new ArrayList<String>(valuesListOriginal);
		}finally{
			if (pstmtRange != null)
				pstmtRange.close();
			if (rsRange != null)
				rsRange.close();
			if (pstmtTech != null)
				pstmtTech.close();
			if (rsTech != null)
				rsTech.close();
		}
	}



	/**
	 * Returns false for rows older than minDateToLoad or for hours already loaded for the
	 * instance; also switches and commits when the instance changes.
	 */
	private boolean saveInformation() throws SQLException, PssInternalException {
		boolean save = true;
		String value = valuesList.get(timestampColumnIndex);
		// Timestamp.valueOf needs the JDBC escape format yyyy-mm-dd hh:mm:ss[.f...] and throws
		// IllegalArgumentException otherwise.
		currentTime = Timestamp.valueOf(value);
		if(currentTime.before(minDateToLoad)){
			log.fine(new StringBuffer().append("not loading record with timestamp: ").append(currentTime).
						append(" because it before: ").append(minDateToLoad).toString());
			return false;
		}
		if(m_table.getTableType().equals("AVAILABILITY"))
		{
			// A non-integer value throws NumberFormatException from here; it is not translated as
			// binding errors are.
			currentRealAvail = Integer.parseInt(valuesList.get(realAvailColumnIndex));

			if(realUnavailColumnIndex > -1)
				currentRealUnavail = Integer.parseInt(valuesList.get(realUnavailColumnIndex));
		}

		int currInstance;
		if(!m_table.getTableType().equals("ENVIRONMENT"))
		{
			value = valuesList.get(instanceIdColumnIndex);
			currInstance = Integer.parseInt(value);
		}
		else
		{
			// ENVIRONMENT tables have no instance column, so all their rows count as instance 0.
			currInstance = 0;
		}
		if(currInstance != instanceId )
		{
			instanceId = currInstance;
			// With commits enabled, rows of the previous instance are committed and its range
			// closed before the new instance is tracked; with an interval of 0, instances
			// accumulate in the map until the final commit.
			if (m_lii != null && !(m_commitInterval == 0))
			{
				m_lii.updatePrevTime();
				if (rowsCounter > 0)
					performCommit();
				m_lii.closeTableRange();
				m_loadedInstances.clear();
			}
			m_jh.setInstanceId(currInstance);
		}
		if ( (m_lii = m_loadedInstances.get(new Integer(instanceId))) == null )
		{
			m_lii = new LoadedInstanceInformation(m_conn, m_table.getName(), instanceId);
			m_loadedInstances.put(new Integer(instanceId), m_lii);
		}
		//do not insert if the hour is already loaded
		if (m_commitInterval != 0 && m_lii.isHourLoaded(currentTime))
		{
			save = false;
		}
		else
		{
			save = true;
			m_lii.updateTime(currentTime);
		}
		return save;
	}

	/**
	 * Builds insert into <tablename> (column,..... ,column)VALUES ();
	 */
	protected void buildSQLText() throws SQLException, PssInternalException
	{
		if (m_ignoreDups)
			buildDuplicateSQLText();
		else
			buildNoDuplicateSQLText();

		log.fine(new StringBuffer().append("the sql text to perform : ").append(sqlText.toString()).toString());

		// The statement is prepared before the mandatory column checks below, so a missing column
		// throws after pstmt already exists.
		pstmt = m_conn.prepareStatement(sqlText.toString() );

		setDriverBatchParameters();

		if(!m_table.getTableType().equals("ENVIRONMENT"))
		{
			instanceIdColumnIndex = columnsList.indexOf(instanceIdColumnName);
			if(instanceIdColumnIndex < 0)
				throw new PssInternalException(log.getMSGTranslation("2050089", null, new Object[]{instanceIdColumnName}));
		}

		timestampColumnIndex = columnsList.indexOf(timestampColumnName);
		//column is mandatory
		if (timestampColumnIndex < 0)
		{
			throw new PssInternalException(log.getMSGTranslation("2050089", null, new Object[]{timestampColumnName}));
		}
	}

	/**
	 * For columns A, B, C this builds "INSERT INTO T (A,B,C) VALUES (?,?,?)"; the last column gets
	 * no trailing comma.
	 */
	protected void buildNoDuplicateSQLText() throws SQLException
	{
		//build insert into <tablename> (column,..... ,column)VALUES ();
		sqlText = new StringBuffer();
		sqlText.append("INSERT INTO ");
		sqlText.append(tableName);
		sqlText.append(" (");
		String columnName;
		String vars = "";
		for(int counter = 0; counter < columnsList.size(); counter++)
		{
			columnName = columnsList.get(counter);
			if (counter < columnsList.size() - 1)
			{
				sqlText.append(columnName + ",");
				vars += "?,";
			}
			else
			{
				sqlText.append(columnName);
				vars += "?";
			}
		}
		sqlText.append(") VALUES (");
		sqlText.append(vars);
		sqlText.append(")");
	}

	/**
	 * Builds an INSERT ... SELECT whose bound values are selected from a subquery on
	 * PW_PWGI_GENERAL_INFORMATION, filtered by the unique-column clause; for columns A, B it
	 * starts "INSERT INTO T (A,B)(SELECT ?,? from ...".
	 */
	protected void buildDuplicateSQLText() throws SQLException
	{
		sqlText = new StringBuffer();
		sqlText.append("INSERT INTO ");
		sqlText.append(tableName);
		sqlText.append(" (");
		String columnName;
		String vars = "";
		for(int counter = 0; counter < columnsList.size(); counter++)
		{
			columnName = columnsList.get(counter);
			if (counter < columnsList.size() - 1)
			{
				sqlText.append(columnName + ",");
				vars += "?,";
			}
			else
			{
				sqlText.append(columnName);
				vars += "?";
			}
		}
		sqlText.append(")(SELECT ");
		sqlText.append(vars);
		sqlText.append(" from (select PWGI_VERSION from PW_PWGI_GENERAL_INFORMATION) SUB1");
		StringBuffer tmp = getUniqueColumnsWhereClause(m_table.getName());
		if (tmp != null)
		{
			sqlText.append(" WHERE " + tmp);
			// When loading into a different table than the target, the clause for that loading
			// table is added as well.
			if(!tableName.equals(m_table.getName()))
				sqlText.append(" AND " + getUniqueColumnsWhereClause(tableName));
		}
		sqlText.append(")");

	}

	public int getInstanceId()
	{
		return instanceId;
	}

	/**
	 * Closes the statement and the table range of each tracked instance, then releases shared and
	 * exclusive partition locks.
	 */
	public synchronized void closeHandler() throws PssInternalException, SQLException
	{
		closePreparedStatement();
		log.finer(new StringBuffer().append("releasing loaded instances ").append(m_loadedInstances.size()).toString());
		for(LoadedInstanceInformation lii : m_loadedInstances.values())
		{
			lii.closeTableRange();
		}
		m_loadedInstances.clear();
		// release the shared and exclusive partition locks
		getPartitionLockManagerHolder().releaseShareAndExclusive();

	}

	public void closePreparedStatement() throws SQLException
	{
		if (pstmt != null)
		{
			pstmt.close();
			pstmt = null;
		}
	}

	/**
	 * Intervals 0 and -1 disable per-hour commits; otherwise a commit happens when the instance's
	 * tracked hour changed.
	 */
	public void doExecute() throws SQLException, PssInternalException
	{
		if(m_commitInterval == 0 || m_commitInterval == -1)
			return;

		if (m_lii.wasHourChanged())
			performCommit();
	}

	/**
	 * Commits the remaining rows and closes the handler; an interval of -1 skips both the commit
	 * and the close.
	 */
	public void forceExecute() throws SQLException, PssInternalException
	{
		if (m_commitInterval == -1)
			return;

		if(rowsCounter > 0)
		{
			log.finer(new StringBuffer().append("forcing execution, number of rows: ").append(rowsCounter).toString());
			m_lii.updatePrevTime();
			performCommit();
			rowsCounter = 0;
		}
		closeHandler();
	}

	/**
	 * Flushes the pending batch and commits, after creating any needed partitions and taking share
	 * locks on them; on any failure the connection is rolled back and an InfraException is thrown.
	 */
	protected void performCommit() throws SQLException, PssInternalException
	{
		String tname = m_table.getName();
		String ttype = m_table.getTableType();
		String pfName = ( (StatisticsTable)m_table).getPartitionFunctionName();

		String nltName = ( (StatisticsTable)m_table).getNextLevelTableName();
		try
		{
			// Added before the commit, so the count includes rows that a failed commit rolls back.
			m_jh.setRowsProcessed(m_jh.getRowsProcessed() + rowsCounter);
			//first create partitions if needed
			String poolType = ((ConnectionTimestamp)m_conn).getPoolType();

			PartitionHandler ph = PartitionHandler.handlerFactory(m_table, poolType);
			//if ph is null - it just means that the table is not partitioned
			if(ph != null)
			{
				//one call per loaded instance
				for(LoadedInstanceInformation lii : m_loadedInstances.values())
				{
					log.finer(new StringBuffer().append("Checking if need to create partition for: ").
									append("tableName: ").append(tname).append(" instanceID: ").append(lii.getInstanceID()).
									append(" with startTime: ").append(lii.getPrevStartTime()).append("and endTime: ").
									append(lii.getEndTime()).toString());
					// Creates partitions for each instance's span from its previous start time to
					// its end time.
					List<Partition> partitionsList = ph.createPartition(lii.getInstanceID(), m_conn, lii.getPrevStartTime(), lii.getEndTime(), ((StatisticsTable)m_table).getSummaryLevel());

					if(!ttype.equals("ENVIRONMENT"))
					{

						if(poolType.equals("mssql") && PartitionUtilitySQLServer.isCompositePartition(((ConnectionTimestamp)m_conn).getPoolVersion(), poolType))
						{
							//  Do the shared lock on the composite partition function too..
							partitionLockManagerHolder.addOnePartitionNameForShare(pfName, pfName);
						}
					}

				    partitionLockManagerHolder.fillPartitionNamesForShare(partitionsList, tname);

					if(! ttype.equals("ENVIRONMENT"))
					{
						partitionLockManagerHolder.addOnePartitionNameForShare(tname, tname);
					}
				}
			}
			// The batch goes to tableName; when that differs from the target table, the rows are
			// then copied over under the acquired share locks.
			dbmsExecuteUpdate();
			if(!tname.equals(tableName))
			{
				partitionLockManagerHolder.aquireShare();
				copyValuesFromTemporaryTable();
			}

			log.finer(new StringBuffer().append("commiting loaded instances ").append(m_loadedInstances.size()).toString());

			TimestampController tsc = TimestampController.getInstance();
		    // One timestamp is used for every instance's summary-controller entries in this
		    // commit.
		    Timestamp timeBeforeUpdate = new Timestamp(I3Time.getTime());
			for(LoadedInstanceInformation lii : m_loadedInstances.values()){
				log.finer(new StringBuffer().append("updating PWSC_SUMMARY_CONTROLLER and PWTR_TABLE_RANGE for instance:").
						append(lii.getInstanceID()).append(" next level ").append(nltName).toString());

				//update the summary controller table when there is a next level table
				if(nltName != null){
					//first call will be to push a row with the start time of the updated period
					tsc.addEntry(m_conn, tname, lii.getInstanceID(), timeBeforeUpdate, lii.getPrevStartTime());

					//second call will be to push the end time of the updated period
					tsc.addEntry(m_conn, tname, lii.getInstanceID(), timeBeforeUpdate, lii.getPrevEndTime());
				}

				// Stores the instance range before the commit, so range and data are committed
				// together.
				lii.updateTableRange();
				m_jh.setDataStartTime(lii.getStartTime());
				m_jh.setDataEndTime(lii.getEndTime());
			}
			m_conn.commit();
			// Reset only after a successful commit; after a failure, rowsCounter keeps its value.
			rowsCounter = 0;
			log.finer("after commiting");
		}
		catch(Exception exp)
		{
			if (m_conn != null)
			{
				m_conn.rollback();
			}
			throw new InfraException(exp, "commit failed");
		}
		finally
		{
			// release the share locks
			partitionLockManagerHolderForSnapshot.releaseShare();
			// Share locks are released in all cases, including after a rollback.
			partitionLockManagerHolder.releaseShare();
		}


	}

	/**
	 * Copies the tracked instances into an array in the map's iteration order.
	 */
	protected LoadedInstanceInformation[] getLoadedInstances()
	{
		int i = 0;
		LoadedInstanceInformation[] ret = new LoadedInstanceInformation[m_loadedInstances.size()];
		for(LoadedInstanceInformation lii : m_loadedInstances.values())
		{
			ret[i++] = lii;
		}
		return ret;


	}

	//db specific abstract methods
	protected abstract void setDriverBatchParameters() throws SQLException;
	/**
	 * Called once for each row bound to pstmt, including rows added by fillHoles.
	 */
	protected abstract void dbmsBatchUpdate() throws SQLException, PssInternalException;


	/**
	 * Adds DBMS-specific columns; runs before the defaults snapshot is taken.
	 */
	protected abstract void addDbmsAdditionalColumnsNames() throws SQLException, PssInternalException;



	/**
	 * Runs the pending batch; performCommit calls it before copying and committing.
	 */
	protected abstract void dbmsExecuteUpdate() throws SQLException;



	

}
