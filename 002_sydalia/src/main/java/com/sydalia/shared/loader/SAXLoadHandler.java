package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.normalize.NormalizedCache;
import com.sydalia.shared.dbms.snapshots.SnapshotHandler;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.NormalizedTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.partition.PartitionLockManagerHolder;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for loaders that turn SAX column and value events into rows. columnsList, typesList,
 * valuesList and cacheList stay index-aligned, one entry per column, and columnCounter walks them
 * in value order.
 */
public abstract class SAXLoadHandler
{

	protected Connection m_conn = null;
	protected String tableName = null;
	/**
	 * Number of rows between commits; SINGLE_COMMIT (0) together with a StatisticsTable routes the
	 * load through a temporary table.
	 */
	protected int m_commitInterval = 1000;
	private int columnCounter = 0;

	protected final PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
	protected final PartitionLockManagerHolder partitionLockManagerHolderForSnapshot = new PartitionLockManagerHolder();

	protected List<String> columnsList = new ArrayList<String>();
	protected List<String> typesList = new ArrayList<String>();
	protected List<String> columnsLoadTypeList = new ArrayList<String>();
	protected List<String> valuesList = new ArrayList<String>();
	protected List<NormalizedCache> cacheList = new ArrayList<NormalizedCache>();
	protected List<?> uniqueIndexColumns = null;
	protected int uniqueIndexColumnsSize = 0;
	protected boolean isColumnListFull = false;
	protected Table m_table = null;
	protected String tableShortCut = null;
	protected int timestampLocation = -1;
	protected Logger log = LogService.loadLogger("com.sydalia.shared.loader", null, "IN", "INBA", null, null, false, null, InstanceServersController.getInstance());
	protected boolean m_ignoreDups = false;
	protected boolean m_ignoreForeign = false;
	protected JobHistory m_jh = null;
	protected String m_poolName = null;
	protected String dbmsType = null;
	protected String dbmsVer = null;

	protected final static int SINGLE_COMMIT = 0, NO_COMMIT = -1;

	public static final String TYPE = "type";

	/**
	 * constructor for the SAX load handler.
	 * @param conn - connection to the DB
	 * @param commitInterval - number of rows between commits
	 * @param table - the table which is loaded
	 * @throws ConnectionPoolException -
	 */
	public SAXLoadHandler(Connection conn, int commitInterval, Table table, boolean ignoreDups, boolean ignoreForeign, JobHistory jh, String poolName) throws ConnectionPoolException
	{
		m_conn = conn;
		tableName = table.getName();
		m_commitInterval = commitInterval;
		m_table = table;
		m_ignoreDups = ignoreDups;
		m_jh = jh;
		m_ignoreForeign = ignoreForeign;
		m_poolName = poolName;
		 
		// A ConnectionTimestamp reports its own pool type and version; any other connection is
		// looked up by pool name, so poolName must name a known pool in that case.
		if (conn instanceof ConnectionTimestamp)
		{
			dbmsType = ((ConnectionTimestamp)conn).getPoolType();
			dbmsVer = ((ConnectionTimestamp)conn).getPoolVersion();
		}
		else
		{
			dbmsType = ConnectionManager.getInstance().getPoolType(poolName);
			dbmsVer =  ConnectionManager.getInstance().getPoolVersion(poolName);
		}
		tableShortCut = table.getShortcut();
	}

	/**
	 * add the passed column to the current active column list.
	 * @param name a column name to add
	 * @throws LoaderException -
	 * @throws PssInternalException -
	 * @throws SQLException
	 */
	public void addColumnToList(String name) throws LoaderException, PssInternalException, SQLException
	{
		// The name is added before the lookup, so an unknown column leaves columnsList one entry
		// longer than the other lists when the exception is thrown.
		columnsList.add(name);
		//also add to valuesList and initialize to null value
		Column column = m_table.getColumn(name);

		if (null == column)
		{
			throw new LoaderException(log.getMSGTranslation("2050082",null,new Object[]{name,tableName}));
		}
		String type = EnhancedString.upper(column.getDataType());
				
		// INTEGER columns are widened by declared length: for example length 12 becomes LONG,
		// length 25 becomes BIGDECIMAL, and length 9 or less stays INTEGER.
		if (type.equals("INTEGER"))
		{
			if (column.getDataLength().intValue() > 19)
			{
				type = "BIGDECIMAL";
			}
			else if (column.getDataLength().intValue() > 9)
			{
				type = "LONG";
			}
		}
		typesList.add(type);

		// Reads the most recent load type, so addLoadType must be called for this column first;
		// with an empty load type list this throws IndexOutOfBoundsException. Load type "2" skips
		// normalization.
		if ( (column.getNormalizedValue() != null) && (!columnsLoadTypeList.get(columnsLoadTypeList.size() -1 ).equals("2")))
		{
			NormalizedCache nc = null;
			ArrayList<?> tables = DdmlFilesReader.getInstance("pw").getNormalizedTables();

			for (int i = 0; i < tables.size(); i++)
			{
				NormalizedTable table = (NormalizedTable)tables.get(i);
				if (table.getName().equalsIgnoreCase(column.getNormalizedValue()))
				{
					nc = NormalizedCache.getCache(table);

					break;
				}
			}
			// nc stays null if no normalized table matches, and then the column's values are
			// stored as they arrive.
			cacheList.add(nc);
		}
		else
		{
			cacheList.add(null);
		}
		valuesList.add(null);
	}

	/**
	 * add a given value to the current active values list.
	 * @param value a value to add
	 * @throws SQLException -
	 * @throws ConnectionPoolException 
	 */
	public void addValueToList(String value) throws SQLException , ConnectionPoolException
	{
		// Null and empty values both store null. The counter advances in every case, so each call
		// fills exactly one column slot.
		if ( (null != value) && (!value.equals("")) )
		{
			NormalizedCache nc = cacheList.get(columnCounter);
			if (nc != null)
			{
				// The "***EMPTY" marker is normalized as an empty string rather than stored as
				// null.
				if (value.equals("***EMPTY"))
				{
					value = "";
				}

				// load type "3" passes the value as a number
				if (columnsLoadTypeList.get(columnCounter).equals("3")) 
					value = nc.getSequance(Long.parseLong(value)).toString();
				else
					value = nc.getSequance(value).toString();
			}
			valuesList.set(columnCounter, value);
		}
		else
		{
			valuesList.set(columnCounter, null);
		}
		columnCounter++;
	}

	/**
	 * concatenate the given value to the previous value in the list.
	 * 
	 * @param value a string to concatenate
	 */
	protected void concatValueToList(String value)
	{
		if ( (null != value) && (!value.equals("")) )
		{
			// Appends to the column filled most recently, so it must follow an addValueToList
			// call; if the earlier value was null the text "null" is prepended.
			String oldString = valuesList.get(columnCounter - 1);
			valuesList.set(columnCounter - 1, oldString + value);
		}
	}

	/**
	 * set all the values in the values list to null and reset the column counter.
	 */
	protected void renullValuesList()
	{
		int size = valuesList.size();

		for (int counter = 0; counter < size; counter++)
		{
			valuesList.set(counter, null);
		}
		// Clears values but keeps the column lists, so the same column layout serves the next row.
		resetColumnCounter();
	}

	/**
	 * reset the counter of the columns for which values were added to 0.
	 */
	protected void resetColumnCounter()
	{
		columnCounter = 0;
	}

	/**
	 * add a new column into the list.
	 * this additional column has no corresponding column in the XML file and thus
	 * when an 'addVal' XML event occurs this column number must be reserved for it.
	 * @param colName - the column name to add to the list.
	 * @param colType - the column type.
	 * @param length - the column length.
	 */
	protected int addAdditionalColumn(String colName, String colType, int length) throws LoaderException
	{
		// Idempotent: an existing name returns its current index and leaves the lists unchanged.
		int ind = columnsList.indexOf(colName);

		if ( -1 == ind)
		{
			columnsList.add(colName);
			// Same INTEGER widening as addColumnToList, applied to the given length.
			if (colType.equals("INTEGER"))
			{
				if (length > 19)
				{
					colType = "BIGDECIMAL";
				}
				else if (length > 9)
				{
					colType = "LONG";
				}
			}
			typesList.add(colType);
			valuesList.add(null);
			cacheList.add(null);
			ind = columnsList.indexOf(colName);
		}
		// Returns the column number that later values for this column should be written to.
		return (ind); // return value is the column number that the value can be set to
	}

	/**
	 * return a StringBuffer representing the where clause for the
	 * unique column values request.
	 * the StringBuffer is created according to the passed table
	 * name which can change according to whether the table is normal
	 * or temporary.
	 * 
	 * @param tabName the table name for the unique columns request.
	 * @return the where clause to select according to unique columns for the
	 * prepared statement.
	 */
	protected StringBuffer getUniqueColumnsWhereClause(String tabName)
	{
		boolean found = false;
		StringBuffer sqlText = new StringBuffer();
		// get all unique indices for the current table.
		// a column may appear in more than one index and if
		// so the column must be searched according to the data passed for it
		// and the result must be failing the insertion only if both columns are equal

		uniqueIndexColumns = m_table.getColumnsOfUniqueIndices();
		uniqueIndexColumnsSize = uniqueIndexColumns.size();

		if (uniqueIndexColumnsSize > 0)
		{
			sqlText.append(" NOT EXISTS (SELECT 1 FROM ");
			sqlText.append(tabName);
			sqlText.append(" WHERE ");

			String colName = null;

			for (int listIdx = 0; listIdx < uniqueIndexColumnsSize; listIdx++)
			{
				ArrayList<?> currColumns = (ArrayList<?>)uniqueIndexColumns.get(listIdx);

				for (int counter = 0; counter < currColumns.size(); counter++)
				{
					if ( (listIdx == 0) && (counter == 0))
					{
						sqlText.append("(");
					}
					else
					{
						if (counter == 0)
						{
							sqlText.append(" OR (");
						}
					}

					found = true;
					colName = (String)currColumns.get(counter);
					sqlText.append(colName);
					sqlText.append(" = ? ");

					if (counter + 1 < currColumns.size() )
					{
						sqlText.append(" AND ");
					}
				}
				sqlText.append(")");
			}
			sqlText.append(")");
		}

		// Returns null when the table has no unique index columns, so callers must handle a
		// missing clause.
		return (found ? sqlText : null);
	}

	/**
	 * fill the passed preparedStatement with columns values that appear
	 * in unique indices.
	 * 
	 * @param pstmt the prepared statement to fill with values.
	 * @throws PssInternalException - if a column is missing.
	 * @throws SQLException -
	 */
	protected void addDuplicateColumns(PreparedStatement pstmt) throws PssInternalException, SQLException
	{
		// Parameters are bound after the row's own columns, starting at columnsList.size()+1. When
		// loading into the temporary table the unique values are bound a second time, following
		// the first set.
		int counter = this.addDuplicateColumnsToQuery(pstmt, columnsList.size());
		if(!tableName.equals(m_table.getName())) {
			this.addDuplicateColumnsToQuery(pstmt, counter);
		}
	}

	protected int addDuplicateColumnsToQuery(PreparedStatement pstmt, int startCol) throws PssInternalException, SQLException {
		String colName = null;
		int colLocation = -1;
		int counter = startCol;

		// Requires getUniqueColumnsWhereClause to have run first, since it fills
		// uniqueIndexColumns and its size; the binding order matches that clause.
		for (int i = 0; i < uniqueIndexColumnsSize; i++)
		{
			List<?> currColumns = (List<?>)uniqueIndexColumns.get(i);

			int uCounter = 0;
			while (uCounter < currColumns.size())
			{
				colName = (String)currColumns.get(uCounter);
				// lets go over the current columns list and see if the column appears there
				colLocation = columnsList.indexOf(colName);

				if (colLocation == -1)
				{
					// Every unique-index column must be part of the loaded column list, or no
					// value exists to bind.
					throw new InfraException(null, log.getMSGTranslation("2050086",null,new Object[]{colName, m_table.getName()}));
				}

				try
				{
					DBUtilities.addVarToStatement(dbmsType, pstmt, counter + 1, valuesList.get(colLocation), typesList.get(colLocation));
					counter++;
					uCounter++;
				}
				catch (NumberFormatException nfe)
				{
					throw new PssInternalException(log.getMSGTranslation("2050081",null,new Object[]{valuesList.get(colLocation), typesList.get(colLocation), columnsList.get(colLocation), m_table.getName()}));
				}
			}
		}
		return counter;
	}

	/**
	 * create a temporary table if one is required(for snapshots or
	 * for each insert committal).
	 * 
	 * @throws PssInternalException
	 */
	public void createTemporaryTable() throws PssInternalException
	{
		Statement stmt = null;

		try
		{
			DdmlFilesReader dfr = DdmlFilesReader.getInstance("pw");

			// A temporary table is used when the table has snapshots, or when it is a statistics
			// table loaded with a single commit. This condition must stay the same as the one in
			// copyValuesFromTemporaryTable.
			if (dfr.getSnapshotHolder().doesTableHasSnapshot(m_table.getName()) || (m_commitInterval == SINGLE_COMMIT && m_table instanceof StatisticsTable))
			{
				// From here on inserts go to the temporary table, so tableName differs from
				// m_table.getName().
				tableName = m_table.getTmpTableName(dbmsType);
				String createTableStr = m_table.generateTemporaryTableRequest(dbmsType, dbmsVer);
				stmt = m_conn.createStatement();

				try
				{
					log.fine("Going to create temporary table for table: " + m_table.getName() + ". statement text is: " + createTableStr);
					stmt.executeUpdate(createTableStr);
					m_conn.commit();
					log.fine("Temporary table " + m_table.getName() + " was created and commited.");
				}
				catch (SQLException e)
				{
					log.fine("Exception occurd while trying to create temporary table: " + m_table.getName() + "Exception was: " + e.getMessage());

					// An existing temporary table is reused; only on mssql is it truncated here
					// before filling.
					if (ErrorCodesHolder.getInstance().isTableExistsSqlCode(dbmsType, "pw", e.getErrorCode()))
					{
						// temporary table already exists. therefore truncate it to make
						// it ready for being filled
						if (dbmsType.equalsIgnoreCase("mssql"))
						{
							stmt.executeUpdate("TRUNCATE TABLE " + tableName);
						}
					}
					else
					{
						// an unknown exception occured
						throw e;
					}
				}
				stmt.close();
			}
		}
		catch (Throwable th)
		{
			try
			{
				if (null != stmt)
				{
					stmt.close();
				}
			}
			catch (SQLException sqlE)
			{
				;
			}

			throw new InfraException(th, "Error creating temporary table: " + tableName + " for table: " + m_table.getName());
		}
	}

	/**
	 * copy the values from the temporary table to the original table.
	 * when using snapshots, a copy of the data is taken before inserting into
	 * the original table. these snapshots are deleted when no longer needed.
	 * another temporary table used to commit only once is emptied after the
	 * values are copied to the original table.
	 * 
	 * @throws PssInternalException
	 */
	public void copyValuesFromTemporaryTable() throws PssInternalException
	{
		Statement stmt = null;
		DdmlFilesReader dfr = DdmlFilesReader.getInstance("pw");

		// ----------------------------
		// create snapshots if requested
		// ----------------------------
		if (dfr.getSnapshotHolder().doesTableHasSnapshot(m_table.getName()))
		{
			try
			{
				log.fine("Creating snapshots for table: " + m_table.getName());
				SnapshotHandler sh = new SnapshotHandler(partitionLockManagerHolderForSnapshot);
				sh.loadSnapshots(m_conn, m_table.getName(), tableName, getLoadedInstances(), m_jh.getJobGroup(), dfr);
			}
			catch (Throwable th)
			{
				throw new InfraException(th, log.getMSGTranslation("2050084",null,new Object[]{m_table.getName()}));
			}
		}

		// -------------------------------------------------------------------------
		// copy values from the temp table to the original table in case it is needed
		// -------------------------------------------------------------------------
		if (dfr.getSnapshotHolder().doesTableHasSnapshot(m_table.getName()) || (m_commitInterval == SINGLE_COMMIT && m_table instanceof StatisticsTable))
		{
			try
			{
				StringBuffer columnsBuff = new StringBuffer();

				// The column list comes from the table definition, not from the loaded columns, so
				// both sides of INSERT ... SELECT list columns in the same order.
				for (int currentColumn = 0; currentColumn < m_table.getColumnsNumber(); currentColumn++)
				{
					if (currentColumn > 0)
					{
						columnsBuff.append(",");
					}
					Column currColumn = m_table.getColumn(currentColumn);
					columnsBuff.append(currColumn.getName());
				}

				String sql = null;
				log.fine("Inserting values from temporary table: " + tableName + " to table: " + m_table.getName());
				stmt = m_conn.createStatement();

				sql = "INSERT INTO " + m_table.getName() + " (" + columnsBuff + ") " + "SELECT " + columnsBuff + " FROM " + tableName;

				int numInserted = stmt.executeUpdate(sql);
				log.fine("Inserted " + numInserted + " rows into " + m_table.getName());

				// On mssql the temporary table is emptied after the copy, and also on failure, so
				// the next load starts empty.
				if (dbmsType.equals("mssql"))
				{
					stmt.executeUpdate("TRUNCATE TABLE " + tableName);
				}
				stmt.close();
			}
			catch (Throwable th)
			{
				try
				{
					if (stmt != null)
					{
						if (dbmsType.equals("mssql"))
						{
							stmt.executeUpdate("TRUNCATE TABLE " + tableName);
						}
						stmt.close();
					}
					else
					{
						stmt = m_conn.createStatement();

						if (dbmsType.equals("mssql"))
						{
							stmt.executeUpdate("TRUNCATE TABLE " + tableName);
						}

						stmt.close();
					}
				}
				catch (SQLException sqlE)
				{
					
				}

				throw new InfraException(th, log.getMSGTranslation("2050085",null,new Object[]{m_table.getName()}));
			}
		}
	}

	/** 
	 * performs a commit operation when the connection is a ConnectionTimestamp
	 * it creates a new timestamp and inserts into the appropriate row.
	 */
	protected abstract void performCommit() throws SQLException, PssInternalException;

	/**
	 * prepare necessary objects for an 'endColums' XML event.
	 */
	public abstract void handleEndOfColumns() throws SQLException, PssInternalException;

	/**
	 * prepare necessary objects for an 'endRow' XML event.
	 */
	public abstract void handleEndOfRow() throws SQLException, PssInternalException;

	/**
	 * prepare the prepared statement for updating, and execute it.
	 */
	protected abstract void doExecute() throws SQLException, PssInternalException;

	/**
	 * returns an array of LoadedInstaceInformation of the loaded data.
	 * 
	 * @return an array of LoadedInstaceInformation
	 */
	protected abstract LoadedInstanceInformation[] getLoadedInstances();

	/**
	 * if needed, executes the updating prepared statement.
	 * 
	 * @throws SQLException
	 * @throws PssInternalException
	 */
	public abstract void forceExecute() throws SQLException, PssInternalException;

	/**
	 * closes the prepared statement.
	 * 
	 * @throws PssInternalException - if an unknown SQLException is thrown
	 */
	public abstract void closeHandler() throws PssInternalException, SQLException;

	/**
	 * returns the partitionLockManagerHolder instance.
	 * @return the partitionLockManagerHolder instance.
	 */
	public PartitionLockManagerHolder getPartitionLockManagerHolder()
	{
		return (partitionLockManagerHolder);
	}
	
	/**
	 * adds a given load type to the list of column load types.
	 * @param value - the load type of the next column.
	 */
	public void addLoadType(String value)
	{
		columnsLoadTypeList.add(value);
	}

}
