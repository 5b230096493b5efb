package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.partition.Partition;
import com.sydalia.shared.partition.PartitionHandler;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;

/**
 * SAXStatsBatchLoaderHandler class - oracle dbms version.
 * this class's behaviour is as follows: 
 * after an "end of row" event, a prepared statement is executed. after all the rows in
 * the batch, the batch is sent to the server in a single call.
 * if, at any time, an uniqueness error occurs, the following actions are taken:
 * 1. if ignore dups is turned on, the error is ignored
 * 2. if ignore dups is not turned on, the error is thrown, and all the records in the batch
 * which were previously executed and all other records in the batch will be rolled back. the
 * updating prepared statement is closed and (re)opened.
 */
class SAXOracleStatsBatchLoader extends SAXStatisticsBatchLoaderHandler
{
	public SAXOracleStatsBatchLoader(Connection conn, int commitInterval, int batchSize, Table tableName, boolean ignoreDups, boolean ignoreForeign, JobHistory jh, String poolName) throws PssInternalException, ConnectionPoolException
	{
		super(conn, commitInterval, batchSize, tableName, ignoreDups, ignoreForeign, jh, poolName);
	}
	
	/**
	 * user oracle's sendBatch method.
	 * 
	 * @throws SQLException
	 */
	protected void dbmsExecuteUpdate() throws SQLException
	{
		((OraclePreparedStatement)pstmt).sendBatch();
	}

	/**
	 * set oracle's prepared statement batching settings.
	 * this method will use the ExecuteBatch calls directly.
	 * a certain problem may occur when the user turns on the ignore dups option.
	 * the summarized/detailed/etc table can have rows commited without
	 * adding rows to the exception tables when a uniqueness error occurs that is relevant
	 * to any row in all the other batchs.
	 * example:
	 * a batchsize of 1000 is choosen.
	 * after 1000 rows are sent, a uniqueness error occurs at the 100th record in
	 * the next batch.
	 * only the first batch will be commited.
	 * if ignore_dups is set to true, then only the first 99 rows are commited to the
	 * summary table.
	 *  
	 * @throws SQLException 
	 */
	protected void setDriverBatchParameters() throws SQLException
	{
		((OraclePreparedStatement)pstmt).setExecuteBatch(m_batchSize);
	}

	/**
	 * no need to add default value columns for oracle, since oracle
	 * does have a default value and the sql statement is built accordingly
	 * by the handler.
	 */
	protected void addDbmsAdditionalColumnsNames() throws SQLException, PssInternalException
	{
	}

	/**
	 * for oracle, pstmt.executeUpdate does nothing since all records are already in the batch.
	 * when coming here, the executeBatch method is called for the prepared statement.
	 * furthermore, oracle needs to be tuned by the Loader when a new partition is added.
	 * a new calculated partition is added when a new row is being inserted into the table
	 * and when a new instanceID was received from the XML document.
	 * note: since dbmsBatchUpdate is in protected mode, it must be called from a method
	 * in its own package.
	 */
	protected void dbmsBatchUpdate()throws SQLException, PssInternalException
	{
//		 partition is added with respect to this mechanism:
		//		 If  wasMinTimeChanged()
		//		new CalculatedPartition
		//		addOnePartitionNameForShare
		Partition partition = null;
		// A partition is added only when the row moves the minimum time and the insert targets the
		// real table, not a temporary one.
		if (m_lii.wasMinTimeChanged() && m_table.getName().equals(tableName))
		{
			// The cast assumes the connection is a ConnectionTimestamp; any other connection
			// throws ClassCastException here.
			PartitionHandler ph = PartitionHandler.handlerFactory(m_table, ((ConnectionTimestamp)m_conn).getPoolType());
			if (ph != null)
			{
				partition = ph.createPartition(m_lii.getInstanceID(), m_conn, currentTime, ((StatisticsTable)m_table).getSummaryLevel());
				if (partition != null)
				{
					// Records both the new partition and the table itself as share locks for this
					// load.
					partitionLockManagerHolder.addOnePartitionNameForShare(partition.getPartitionName(), m_table.getName());
					partitionLockManagerHolder.addOnePartitionNameForShare(m_table.getName(), m_table.getName());
				}
			}
		}

		// With setExecuteBatch in effect, this queues the row, and the Oracle driver sends the
		// batch once m_batchSize rows are queued.
		pstmt.executeUpdate();

		
	}
}
