package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * SAXStatsBatchLoaderHandler class - MS-SQL dbms version.
 * if there is a uniqueness error for one or more of the records
 * in the batch and m_ignoreDups is set to TRUE, the uniqueness error
 * will be ignored and the other records will be inserted into the table.
 * this behaviour is in contrast with the other drivers which do not insert
 * the rest of the records in the batch after a uniqueness error has occured.
 * the MS-SQL driver passes over the appropriate records and inserts whatever data
 * it can.
 */
class SAXMssqlStatsBatchLoader extends SAXStatisticsBatchLoaderHandler
{
	/**
	 * Suffix appended to the table shortcut to build the received-timestamp column name.
	 */
	protected static final String RECIEVED = "_RECIEVED_TIMESTAMP";
	protected final String recievedColumnName;
	private ErrorCodesHolder ech;

	public SAXMssqlStatsBatchLoader(Connection conn, int commitInterval, int  batchSize, Table table, boolean ignoreDups, boolean ignoreForeign, JobHistory jh, String poolName) throws PssInternalException
	{
		// The base class is given false for ignoreDups, and the real value is set right after;
		// duplicates are then filtered by error code in dbmsBatchUpdate.
		super(conn, commitInterval, batchSize, table, false, ignoreForeign, jh, poolName);
		this.recievedColumnName = tableShortCut + RECIEVED;
		m_ignoreDups = ignoreDups;
		m_poolName = poolName;
		this.ech  = ErrorCodesHolder.getInstance();
	}

	/**
	 * doesn't perform anything, since the MSSQL driver queues the batch
	 * automatically until the batch buffer is full.
	 * 
	 * @throws SQLException
	 */
	protected void setDriverBatchParameters() throws SQLException
	{
	}

	/**
	 * use the executeBatch method of the prepared statement.
	 * 
	 * @throws SQLException
	 */
	protected void dbmsExecuteUpdate() throws SQLException
	{
		// Sends whatever rows are still queued, used for the final partial batch, then clears it.
		int[] res = pstmt.executeBatch();

		if (this.log.isLoggerLevelEnabled(Level.FINER))
		{
			String s = "batch result - length: "+res.length +" ";

			for (int i = 0; i < res.length; i++)
			{
				s+= (i+":" +res[i]+",");
			}
			this.log.finer(s);
		}

		pstmt.clearBatch();
	}

	/**
	 * adds the "default" values columns to the handler columns list.
	 * since this is the class for building a batch when using ms-sql, all
	 * the columns for updating must be inluced.
	 * 
	 * @throws SQLException - from the getDefault()
	 */
	protected void addDbmsAdditionalColumnsNames() throws SQLException, PssInternalException
	{
		Column cl = null;

		for (int colInd = 0; colInd < m_table.getColumnsNumber(); colInd++)
		{
			cl = m_table.getColumn(colInd);

			// mssql batches must bind every table column, so columns missing from the XML are
			// added with their default as a fixed value.
			if (-1 == columnsList.indexOf(cl.getName()))
			{
				columnsList.add(cl.getName());

				String colType = EnhancedString.upper(cl.getDataType());
				if (colType.equals("INTEGER"))
				{
					if (cl.getDataLength().intValue() > 19)
					{
						colType = "BIGDECIMAL";
					}
					else if (cl.getDataLength().intValue() > 9)
					{
						colType = "LONG";
					}
				}
				typesList.add(colType);
				valuesList.add(cl.getDefault());
				cacheList.add(null);
			}
		}
	}

	/**
	 * add the updating prepared statement to the batch.
	 * every m_batchSize records the batch is executed.
	 * if the driver throws an exception because of a uniqueness error, and if m_ignoreDups
	 * is set to true, than the exception is suppresed, otherwise it is thrown.
	 * 
	 * @throws SQLException
	 * @throws PssInternalException
	 */
	protected void dbmsBatchUpdate() throws SQLException, PssInternalException
	{
		pstmt.addBatch();
		try
		{
			// execute the batch every m_batchSize rows
			if ((rowsCounter % m_batchSize) == 0)
			{
				int[] res = pstmt.executeBatch();

				if (this.log.isLoggerLevelEnabled(Level.FINER))
				{
					String s = "batch result - length: "+res.length +" ";
					
					for (int i = 0; i < res.length; i++)
					{
						
						if (res[i] != 1)
						{
							}
						s+= (i+":" +res[i]+",");
					}
					this.log.finer(s);
				}

				pstmt.clearBatch();
			}
		}
		catch (SQLException e)
		{
			// mssql driver identifies uniqueness errors only during the
			// execution of each batch(not when adding a prepared
			// statement to the batch).
			if (m_ignoreDups == false)
			{
				throw e;
			}
			else
			{
				// ignoring duplicates should not have effect on other errors.
				if(!ech.isUniqueIndexSqlCode(dbmsType, m_poolName, e.getErrorCode()))
				{
					throw e;
				}
			}
		}
	}
}
