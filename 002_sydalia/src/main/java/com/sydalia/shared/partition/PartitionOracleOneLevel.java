/*
 * Keeps the single-level range partitions of one table in step with their bookkeeping rows in
 * PS_PWPR_PARTITION_RANGE. The constructor stores the connection manager, table name and
 * technology, and the other methods read these fields. createSyncPartition makes sure a partition
 * covers a row date by calling splitPartition or addPartition and retrying when another writer
 * changes the ranges. mergeTwoPartitions prepares the bookkeeping delete and update on a write
 * connection and runs the merge ALTER on a separate connection under partition locks. It commits
 * the bookkeeping only after the ALTER succeeds. The other methods build the DDL text and prepared
 * statements that the partition operations run.
 */
package com.sydalia.shared.partition;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.pw.OracleDateUtil;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

public class PartitionOracleOneLevel extends PartitionOracle {
	/**
	 * The cast means any Table that is not a StatisticsTable fails here with a ClassCastException.
	 */
	protected PartitionOracleOneLevel(Table table, ConnectionManager cm) {
		super();
		m_cm = cm;
		m_tableName = table.getName();
		m_technology = ((StatisticsTable) table).getTechnology();
	}

	/**
	 * Ensures a partition covering rowDate exists. Lookups use readConnection, while the ALTER and
	 * bookkeeping writes use two pooled connections. The name computed before the loop is the
	 * target. Each pass re-reads the partition that covers rowDate, and a non-null result means
	 * another writer already created it, so the loop ends. If recomputed boundaries give a name
	 * other than the target, needNewSync starts a new outer pass with that name as the target.
	 */
	protected void createSyncPartition(Partition newPartition, Connection readConnection, Timestamp rowDate, int summaryLevel) throws PssInternalException {
		Connection alterCon = null;
		Connection writeCon = null;
		try {
			newPartition.setNextPartition(getNextPartitionByDate(readConnection, rowDate, 0));
			setPartitionName(newPartition);
			boolean needNewSync = true;
			while (needNewSync) {
				String syncPartitionName = newPartition.getPartitionName();
				needNewSync = false;
				newPartition = getPartitionByDate(readConnection, rowDate, 0);
				if (newPartition == null) {
					newPartition = new Partition();
					setPartitionBoundaries(newPartition, rowDate, summaryLevel, 0, readConnection);
					newPartition.setNextPartition(getNextPartitionByDate(readConnection, rowDate, 0));
					setPartitionName(newPartition);
					if (!newPartition.getPartitionName().equals(syncPartitionName))
						needNewSync = true;
					if (!needNewSync) {
						newPartition.setSummaryLevel(summaryLevel);
						boolean actionDone = false;
						// Connections are taken only once a split or add is needed, and they are
						// reused across later outer passes.
						if (alterCon == null)
							alterCon = m_cm.getConnection(connectionPoolName);
						if (writeCon == null) {
							//this connection is for updates to the ps_pwpr_partition_range
							writeCon = m_cm.getConnection(connectionPoolName);
							setAutoCommitOff(writeCon);
						}
						// Up to ten attempts are made. When a later partition exists, the new
						// range is split from it; otherwise a partition is added at the end of the
						// table.
						for (int i = 0; !actionDone && i < 10 && !needNewSync; i++) {
							Partition nextPartition = newPartition.getNextPartition();
							if (nextPartition != null) {
								actionDone = splitPartition(alterCon, writeCon, newPartition, nextPartition);
								//don't have to try catch block here, if there is an exception
								// we want it to propagate.
							}
							else {
								actionDone = addPartition(alterCon, writeCon, newPartition);
								//don't have to try catch block here, if there is an exception
								// we want it to propagate.
							}
							// After a failed attempt, the code checks again whether rowDate is
							// covered. If it is still uncovered, the next partition and name are
							// cleared and then recomputed with the boundaries, and a changed name
							// leaves this loop for a new outer pass. If another writer covered the
							// date meanwhile, the work counts as done.
							if (!actionDone && i < 10) {
								if (getPartitionByDate(readConnection, rowDate, 0) == null) {
									newPartition.setNextPartition(null);
									setPartitionBoundaries(newPartition, rowDate, summaryLevel, 0, readConnection);
									newPartition.setNextPartition(getNextPartitionByDate(readConnection, rowDate, 0));
									newPartition.setPartitionName(null);
									setPartitionName(newPartition);
									newPartition.setSummaryLevel(summaryLevel);
									if (!newPartition.getPartitionName().equals(syncPartitionName))
										needNewSync = true;
								}
								else
									actionDone = true;
							}
						}
						// Reached after ten failures on the same target name; the message carries
						// the count "10" and the table name.
						if (!actionDone && !needNewSync)
							throw new InfraException(null, m_logger.getMSGTranslation("2050314", null, new Object[] { "10", m_tableName }));
					}
				}
			}
		} finally {
			// Both pooled connections go back to the pool even when an exception propagates out of
			// the loop.
			if (alterCon != null)
				m_cm.freeConnection(alterCon);

			if (writeCon != null)
				m_cm.freeConnection(writeCon);
		}
	}

	/**
	 * Builds, but does not execute, the bookkeeping insert for an added partition, and the caller
	 * owns and closes the returned statement. The PWII id is bound as 0 and the subpartition
	 * column as NULL. If preparing fails, the statement is closed, the SQL is logged, and an
	 * InfraException is thrown.
	 */
	protected PreparedStatement getAddPartitionStatement(Connection con, Partition partition) throws PssInternalException {
		PreparedStatement pstmt = null;
		try {
			//update PS_PWPR_PARTITION_RANGE
			pstmt = con.prepareStatement("INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME,PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID,PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) VALUES (?,?,?,?,?,?,?)");
			int i = 0;
			pstmt.setString(++i, m_tableName);
			pstmt.setString(++i, partition.getPartitionName());
			DBUtilities.setPwNotNullableTimestamp(pstmt, ++i, partition.getStartDate());
			DBUtilities.setPwNotNullableTimestamp(pstmt, ++i, partition.getEndDate());
			pstmt.setInt(++i, 0);
			pstmt.setInt(++i, partition.getSummaryLevel());
			pstmt.setNull(++i, Types.VARCHAR);
			return pstmt;
		} catch (SQLException sqle) {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (SQLException exp) {
				m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
			}
			m_logger.log(com.sydalia.shared.util.logger.Level.CONFIG, "2050323", null, new Object[] { "INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME,PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID,PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) VALUES (?,?,?,?,?,?,?)" }, sqle);
			throw new InfraException(sqle, m_logger.getMSGTranslation("2050329", null, new Object[0]));
		}
	}

	/**
	 * Only the end date appears, because an Oracle range partition is defined by its exclusive
	 * upper bound (VALUES LESS THAN). Its lower bound is the end of the partition before it.
	 */
	protected String getAddPartitionAlterText(Partition partition) {
		return new StringBuffer().append("ALTER TABLE ").append(m_tableName).append(" ADD PARTITION ").append(partition.getPartitionName()).append(" VALUES LESS THAN(")
				.append(OracleDateUtil.getOracleToDate(partition.getEndDate())).append(") ").toString();
	}

	/**
	 * Returns a one-element array that holds the insert for the newly split-off partition. The
	 * timestamps are bound with plain setTimestamp, and no statement for the original partition's
	 * row is prepared here. The caller executes and closes what it receives.
	 */
	protected PreparedStatement[] getSplitStatement(Partition newPartition, Partition originalPartition, Connection con) throws PssInternalException {
		PreparedStatement pstmtInsert = null;
		try {
			//1.Insert the new partition info
			pstmtInsert = con.prepareStatement("INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME,PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID,PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) VALUES (?,?,?,?,?,?,?)");
			int i = 0;
			pstmtInsert.setString(++i, m_tableName);
			pstmtInsert.setString(++i, newPartition.getPartitionName());
			pstmtInsert.setTimestamp(++i, newPartition.getStartDate());
			pstmtInsert.setTimestamp(++i, newPartition.getEndDate());
			pstmtInsert.setInt(++i, 0);
			pstmtInsert.setInt(++i, newPartition.getSummaryLevel());
			pstmtInsert.setNull(++i, Types.VARCHAR);
		} catch (SQLException sqle) {
			try {
				if (pstmtInsert != null)
					pstmtInsert.close();
			} catch (SQLException exp) {
				m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
			}
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] { "INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME,PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID,PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) VALUES (?,?,?,?,?,?,?)" }, sqle);
			throw new InfraException(sqle, m_logger.getMSGTranslation("2050332", null, new Object[0]));
		}
		return new PreparedStatement[] { pstmtInsert };
	}

	protected String getRetentionText(int summaryLevel) {
		return getRetentionOneLevel(summaryLevel);
	}

	/**
	 * Merges two adjacent partitions into one whose range runs from the first start to the next
	 * end, and names it from those two dates. For example, [A,B) and [B,C) become [A,C) with the
	 * next partition's summary level. If the first end differs from the next start, an
	 * InfraException is thrown before any lock or statement is taken.
	 */
	protected Partition mergeTwoPartitions(Connection alterCon, Connection writeCon, Partition firstPartition, Partition nextPartition) throws PssInternalException {

		if (!firstPartition.getEndDate().equals(nextPartition.getStartDate()))
			throw new InfraException(null, m_logger.getMSGTranslation("2050321", null, new Object[] { m_tableName, firstPartition.getPartitionName(),
					nextPartition.getPartitionName() }));
		PreparedStatement[] pstmtVec = null;
		Statement alterStmt = null;
		String newPartitionName = getPartitionName(firstPartition.getStartDate(), nextPartition.getEndDate());
		Partition newPartition = new Partition(newPartitionName, m_tableName, firstPartition.getStartDate(), nextPartition.getEndDate(), 0, nextPartition
				.getSummaryLevel(), null);

		// Monitors from the lock manager, keyed by table and partition name, serialise work on
		// both partitions within this process. They are always taken first-partition then
		// next-partition.
		String lockVal = getLockVal(m_tableName, firstPartition.getPartitionName());
		synchronized (m_partitionLockManager.syncObject(lockVal, true)) {
			lockVal = getLockVal(m_tableName, nextPartition.getPartitionName());
			synchronized (m_partitionLockManager.syncObject(lockVal, true)) {
				PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
				try {
					// The bookkeeping delete and update run first and stay uncommitted until the
					// DDL has run. A failure here is rolled back before any ALTER is issued.
					pstmtVec = getMergePartitionStatements(writeCon, firstPartition, nextPartition, newPartitionName);
					for (int i = 0; i < pstmtVec.length; i++)
						pstmtVec[i].execute();
				} catch (SQLException sqle) {
					try {
						writeCon.rollback();
					} catch (SQLException exp) {
						m_logger.log(Level.CONFIG, "Unable to rollback", exp);
					}
					throw new InfraException(sqle, m_logger.getMSGTranslation("2050326", null, new Object[] { firstPartition.getPartitionName(),
							nextPartition.getPartitionName(), m_tableName }));
				}

				String alterText = null;
				try {
					alterText = getMergePartitionsAlterText(firstPartition, nextPartition, newPartitionName);
					alterStmt = alterCon.createStatement();
					// Both partitions get exclusive locks, and the table gets a share lock keyed
					// with the table name twice. These locks are held while the ALTER runs and are
					// released in finally.
					partitionLockManagerHolder.addOnePartitionNameForExclusive(firstPartition.getPartitionName(), m_tableName);
					partitionLockManagerHolder.addOnePartitionNameForExclusive(nextPartition.getPartitionName(), m_tableName);
					partitionLockManagerHolder.aquireExclusive();
					partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);
					partitionLockManagerHolder.aquireShare();
					alterStmt.execute(alterText);
					for (int i = 0; i < pstmtVec.length; i++)
						pstmtVec[i].close();

					// The merged partition's local indexes are rebuilt only when
					// isOracleVersionHigherThan9 returns false, and the rebuild's boolean result
					// is not checked.
					if (!isOracleVersionHigherThan9()) {
						rebuildIndexes(alterCon, newPartitionName, null);
					}

					// The range table records the merge only once the ALTER has succeeded.
					writeCon.commit();
					alterStmt.close();
				} catch (SQLException sqe) {
					try {
						writeCon.rollback();
					} catch (SQLException exp) {
						m_logger.log(Level.CONFIG, "Unable to rollback", exp);
					}
					m_logger.log(com.sydalia.shared.util.logger.Level.CONFIG, "2050323", null, new Object[] { alterText }, sqe);
					// For error code 14274, after rollback the error is only logged, and the
					// method goes on to return newPartition. Any other SQL error becomes an
					// InfraException.
					if (sqe.getErrorCode() == 14274) {
						m_logger.log(Level.CONFIG, "Failed to merge partitions with error " + 14274);
					} else {
						throw new InfraException(sqe, m_logger.getMSGTranslation("2050326", null, new Object[] { firstPartition.getPartitionName(),
								nextPartition.getPartitionName(), m_tableName }));
					}
				} finally {
					try {
						for (int i = 0; i < pstmtVec.length; i++)
							pstmtVec[i].close();

						if (alterStmt != null)
							alterStmt.close();
					} catch (SQLException exp) {
						m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
					}
					// Share and exclusive locks are released whatever the outcome, after the
					// statements are closed.
					partitionLockManagerHolder.releaseShareAndExclusive();
				}
			}
		}
		return newPartition;
	}

	/**
	 * Returns [delete, update] and only prepares them. The delete removes the first partition's
	 * row, matched by its end timestamp. The update rewrites the second partition's row, matched
	 * by its own end timestamp, with the merged name, the first's start date and the second's
	 * summary level. The caller runs them in array order.
	 */
	protected PreparedStatement[] getMergePartitionStatements(Connection writeCon, Partition firstPartition, Partition secondPartition, String newPartitionName)
			throws PssInternalException {
		PreparedStatement pstmtDelete = null;
		int i = 0;
		// The cast requires writeCon to be a ConnectionTimestamp. setActivatePres is switched on
		// here and switched off once the update is prepared, or when preparing it fails.
		try {
			((ConnectionTimestamp) writeCon).setActivatePres(true);
			//delete the first partition from PS_PWPR_PARTITION_RANGE
			pstmtDelete = writeCon.prepareStatement("DELETE FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_TABLE_NAME = {pss cast(VARCHAR,?)} AND PWPR_END_TIMESTAMP = ? AND (PWPR_PWII_ID = ? OR ? = 0)");
			pstmtDelete.setString(++i, m_tableName);
			DBUtilities.setPwNotNullableTimestamp(pstmtDelete, ++i, firstPartition.getEndDate());
			// The PWII id is bound as 0 twice, so (PWPR_PWII_ID = ? OR ? = 0) becomes (id = 0 OR 0
			// = 0) and matches rows with any id.
			pstmtDelete.setInt(++i, 0);
			pstmtDelete.setInt(++i, 0);
			// Resets the counter so the update's parameters start again at index 1.
			i = 0;
		} catch (SQLException sqe) {
			try {
				if (pstmtDelete != null)
					pstmtDelete.close();
			} catch (SQLException exp) {
				m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
			}
			m_logger.log(com.sydalia.shared.util.logger.Level.CONFIG, "2050323", null, new Object[] { "DELETE FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_TABLE_NAME = {pss cast(VARCHAR,?)} AND PWPR_END_TIMESTAMP = ? AND (PWPR_PWII_ID = ? OR ? = 0)" }, sqe);
			throw new InfraException(sqe, m_logger.getMSGTranslation("2050333", null, new Object[0]));
		}

		PreparedStatement pstmtUpdate = null;
		try {
			//updating the second partition's range with the new name and start date
			pstmtUpdate = writeCon.prepareStatement("UPDATE PS_PWPR_PARTITION_RANGE SET PWPR_PARTITION_NAME = ?, PWPR_START_TIMESTAMP = ?, PWPR_SUMMARY_LEVEL = ? WHERE PWPR_TABLE_NAME = {pss cast(VARCHAR,?)} AND PWPR_END_TIMESTAMP = ? AND (PWPR_PWII_ID = ? OR ? = 0)");
			pstmtUpdate.setString(++i, newPartitionName);
			DBUtilities.setPwNotNullableTimestamp(pstmtUpdate, ++i, firstPartition.getStartDate());
			pstmtUpdate.setInt(++i, secondPartition.getSummaryLevel());
			pstmtUpdate.setString(++i, m_tableName);
			DBUtilities.setPwNotNullableTimestamp(pstmtUpdate, ++i, secondPartition.getEndDate());
			pstmtUpdate.setInt(++i, 0);
			pstmtUpdate.setInt(++i, 0);
			((ConnectionTimestamp) writeCon).setActivatePres(false);
		} catch (SQLException sqe) {
			((ConnectionTimestamp) writeCon).setActivatePres(false);
			try {
				// The delete prepared earlier is closed as well, since the caller never receives
				// it after this exception.
				pstmtDelete.close();
				if (pstmtUpdate != null)
					pstmtUpdate.close();
			} catch (SQLException exp) {
				m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
			}
			m_logger.log(com.sydalia.shared.util.logger.Level.CONFIG, "2050323", null, new Object[] { "UPDATE PS_PWPR_PARTITION_RANGE SET PWPR_PARTITION_NAME = ?, PWPR_START_TIMESTAMP = ?, PWPR_SUMMARY_LEVEL = ? WHERE PWPR_TABLE_NAME = {pss cast(VARCHAR,?)} AND PWPR_END_TIMESTAMP = ? AND (PWPR_PWII_ID = ? OR ? = 0)" }, sqe);
			throw new InfraException(sqe, m_logger.getMSGTranslation("2050333", null, new Object[0]));
		}
		return new PreparedStatement[] { pstmtDelete, pstmtUpdate };
	}

	/**
	 * Builds the DROP PARTITION DDL from the partition's name alone.
	 */
	protected String getPurgePartitionAlterText(Connection con, Partition partition) {
		return new StringBuffer().append("ALTER TABLE ").append(m_tableName).append(" DROP PARTITION ").append(partition.getPartitionName()).toString();
	}

	/**
	 * The DDL swaps the partition's data with tempTableName and carries the indexes along.
	 */
	protected String getExchangePartitionAlterText(Partition currentPartition, String tempTableName) {
		return new StringBuffer().append("ALTER TABLE ").append(m_tableName).append(" EXCHANGE PARTITION ").append(currentPartition.getPartitionName()).append(
				" WITH TABLE ").append(tempTableName).append(" INCLUDING INDEXES").toString();
	}

	public boolean defragIndexes(Connection alterCon, String partitionName, String subPartitionName) {
		//nothing to defrag here, always reports success
		return true;
	}

	/**
	 * rebuild the unusable local indexes of the partition, retrying once on failure
	 * @param alterCon connection to run the "alter table" statement
	 * @return true if succesful
	 */
	public boolean rebuildIndexes(Connection alterCon, String partitionName, String subPartitionName) {
		Statement rebuild = null;
		String sqlToRun = null;

		sqlToRun = new StringBuffer().append("ALTER TABLE ").append(m_tableName).append(" MODIFY PARTITION ").append(partitionName).append(
				" REBUILD UNUSABLE LOCAL INDEXES").toString();
		try {
			rebuild = alterCon.createStatement();
			// A first SQLException is dropped and the same statement is run once more. Only a
			// second failure reaches the outer catch, is logged at SEVERE and returns false.
			// Errors from closing the statement are ignored.
			try{
			rebuild.execute(sqlToRun);
			}
			catch(SQLException sqle){
				rebuild.execute(sqlToRun);
			}
			return true;
		} catch (SQLException sqle) {
			m_logger.log(com.sydalia.shared.util.logger.Level.SEVERE, "2050323", null, new Object[] { sqlToRun }, sqle);
			return false;
		} finally {
			try {
				if (rebuild != null)
					rebuild.close();
			} catch (SQLException sqle) {
			}
		}
	}

	protected void rebuildIndexes(Connection alterCon, String partitionName, Connection readCon, Timestamp partitionEndDate) {
		//the read connection and end date are not needed in this technology.
		rebuildIndexes(alterCon, partitionName, null);
	}
}
