package com.sydalia.shared.partition;

import com.sydalia.pw.maintain.OracleMaintain;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.pw.OracleDateUtil;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class PartitionOracleTwoLevels extends PartitionOracle
{
	
	/**
	 * Finds whether a row exists for the given end date, table and instance, meaning that
	 * instance's subpartition is recorded.
	 */
	protected String CHECK_SUB_PARTITION = "SELECT DISTINCT 1 FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_END_TIMESTAMP = ? AND PWPR_TABLE_NAME = ? and PWPR_PWII_ID = ? ";

	protected static final String SELECT_INSTANCES =
				"SELECT PWPR_PWII_ID FROM PS_PWPR_PARTITION_RANGE " +
				"WHERE PWPR_TABLE_NAME = ? AND PWPR_END_TIMESTAMP = ?";
	/**
	 * Subpartition names are rebuilt from the new partition name plus "_S" and the instance id, as
	 * elsewhere.
	 */
	protected static final String UPDATE_START_DATE =
		"UPDATE PS_PWPR_PARTITION_RANGE SET " +
		"PWPR_START_TIMESTAMP = ?, " +
		"PWPR_PARTITION_NAME = ?, " +
		"PWPR_SUBPARTITION_NAME = ? || '_S' || PWPR_PWII_ID " +
		"WHERE PWPR_TABLE_NAME = ? AND PWPR_END_TIMESTAMP = ?";
	public static final String SUBPARTITION_SPLITTER = "_S";
	
	/**
	 * Constructor
	 * @param table The table
	 * @param cm A ConnectionManager object to get connections (read and write) from the connection pool
	 */
	protected PartitionOracleTwoLevels (Table table, ConnectionManager cm)
	{
		m_cm = cm;
		m_tableName = table.getName();
		m_technology = ((StatisticsTable)table).getTechnology();
		// The base class uses this query to check whether a subpartition exists; it takes the
		// parameters bound in prepareStmtIsSubPartitionExists.
		m_checkSubPartition = CHECK_SUB_PARTITION ;
	}
	
	/**
	 * Makes sure a partition covering rowDate exists, splitting the next partition or adding one
	 * at the end, and then makes sure it has a subpartition for m_instance. Connections are taken
	 * lazily and both are always freed on exit.
	 */
	protected void createSyncPartition(Partition newPartition, Connection readConnection, Timestamp rowDate, int summaryLevel) throws PssInternalException{

		int i;
		Partition nextPartition;
		Connection alterCon = null;
		Connection writeCon = null;
		String syncPartitionName = null;
		boolean needNewSync = true;
		boolean actionDone = false;

		try {
			// Seeds the next partition so the first pass of the loop has a name to compare
			// against.
			newPartition.setNextPartition(getNextPartitionByDate(readConnection, rowDate, 0));

			// Loops until the partition covering rowDate keeps the same name across one pass, so a
			// concurrent change of boundaries by another agent makes the whole check run again
			// against the new layout.
			while (needNewSync) {
				syncPartitionName = newPartition.getPartitionName();
				needNewSync = false;
				newPartition= getPartitionByDate(readConnection, rowDate, 0);
				if (newPartition == null) {
					newPartition = new Partition();
					setPartitionBoundaries(newPartition, rowDate, summaryLevel, 0, readConnection);
					newPartition.setNextPartition(getNextPartitionByDate(readConnection, rowDate, 0));
					newPartition.setInstance(m_instance);
					setPartitionName(newPartition);

					newPartition.setSummaryLevel(summaryLevel);
					// A name that differs from the one seen at the top of the pass means the
					// layout moved under us; the next pass starts over with the new name.
					if (!newPartition.getPartitionName().equals(syncPartitionName)) {
						 needNewSync= true;
					}
					if (needNewSync == false) {
						actionDone = false;
						if (alterCon == null) {
							alterCon = m_cm.getConnection(connectionPoolName);
						}
						if (writeCon == null) {
							writeCon = m_cm.getConnection(connectionPoolName);
							setAutoCommitOff(writeCon);
						}
						// Up to 10 attempts; each failed split or add re-reads the range table,
						// because another agent may have created the partition for this date in
						// the meantime.
						for (i=0; !actionDone && i< 10; i++ ) {
							nextPartition = newPartition.getNextPartition();

							if (nextPartition != null) {
								actionDone = splitPartition(alterCon, writeCon, newPartition, nextPartition);
							}else{
								actionDone = addPartition(alterCon, writeCon, newPartition);
							}
							if (!actionDone) {
								if ( i < 10) {
									// may be another agent added the partition
									Partition tempnewPartition = getPartitionByDate(readConnection, rowDate, 0);
									// Nobody else created it, so the boundaries are recomputed
									// from scratch; the name is cleared first so setPartitionName
									// derives it again from the new boundaries.
									if(tempnewPartition == null){
										newPartition.setNextPartition(null);
										setPartitionBoundaries(newPartition, rowDate, summaryLevel, 0, readConnection);
										newPartition.setNextPartition(getNextPartitionByDate(readConnection, rowDate, 0));
										newPartition.setInstance(m_instance);
										newPartition.setPartitionName(null);
										setPartitionName(newPartition);
										newPartition.setSummaryLevel(summaryLevel);

										if (!newPartition.getPartitionName().equals(syncPartitionName)) {
											 needNewSync= true;
											 break;
										}
									}
									else{
										// Another agent created it; if the name matches what we
										// expected, the work counts as done.
										newPartition = tempnewPartition;
										if (!newPartition.getPartitionName().equals(syncPartitionName)) {
											 needNewSync= true;
											 break;
										} else {
											 actionDone = true;
										}
									}
								}
							}
						}
						// Only reached when all 10 attempts failed and no concurrent change was
						// detected.
						if (!actionDone && !needNewSync)
							throw new InfraException(null, m_logger.getMSGTranslation("2050314",null, new Object[] {"10", m_tableName}));
					}
				}

				// Also covers the case where the partition already existed; below, only the
				// subpartition for this instance may still be missing.
				if (!newPartition.getPartitionName().equals(syncPartitionName)) {
					needNewSync = true;
				}
				if (needNewSync == false) {
					newPartition.setInstance(m_instance);
					newPartition.setSummaryLevel(summaryLevel);
					// The partition can exist without a subpartition for m_instance, since each
					// instance gets its own subpartition inside a shared partition.
					if (!isSubpartitionExists(newPartition, readConnection)) {
						if (alterCon == null) {
							alterCon = m_cm.getConnection(connectionPoolName);
						}
						if (writeCon == null) {
							writeCon = m_cm.getConnection(connectionPoolName);
							setAutoCommitOff(writeCon);
						}
						createSubPartition(alterCon, writeCon, newPartition);
					}
				}
			}
		}
		finally {
			if (alterCon != null)
				m_cm.freeConnection(alterCon);
			if (writeCon != null)
				m_cm.freeConnection(writeCon);
		}
	}


	/**
	 * Returns the PreparedStatement that will be used to split the given partition.
	 * @param newPartition The Partition object created as a result of the split
	 * @param originalPartition The Partition object that is being split
	 * @return The PreparedStatement that will be used to split the partition
	 */
	protected PreparedStatement[] getSplitStatement(Partition newPartition, Partition originalPartition, Connection con)
	throws PssInternalException{


		PreparedStatement pstmt = null;
		// Copies every instance row of the original partition into rows for the new one, so each
		// instance keeps a subpartition named "<partition>_S<instance id>" in the new partition
		// too. For partition P and instance 3 the subpartition name is P_S3.
		String insertSqlText = new StringBuffer().append("INSERT INTO ")
			.append("PS_PWPR_PARTITION_RANGE ").append("(PWPR_TABLE_NAME, PWPR_PARTITION_NAME, PWPR_END_TIMESTAMP, ")
			.append("PWPR_START_TIMESTAMP, PWPR_PWII_ID, PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) SELECT ")
			.append("PWPR_TABLE_NAME, '").append(newPartition.getPartitionName()).append("', ").append(OracleDateUtil.getOracleToDate(newPartition.getEndDate())).append(", ")
			.append(OracleDateUtil.getOracleToDate(newPartition.getStartDate())).append(", PWPR_PWII_ID, PWPR_SUMMARY_LEVEL, '").append(newPartition.getPartitionName()).append("' || '_S' || PWPR_PWII_ID ")
			.append("FROM PS_PWPR_PARTITION_RANGE where ")
			.append("PWPR_TABLE_NAME = '").append(m_tableName).append("' and ")
			.append("PWPR_END_TIMESTAMP = ").append(OracleDateUtil.getOracleToDate(originalPartition.getEndDate())).toString();

		try {
			pstmt = con.prepareStatement(insertSqlText);
		}
		catch (SQLException sqle) {
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] {insertSqlText}, sqle);
			throw new InfraException(sqle, m_logger.getMSGTranslation("2050332",null, new Object[0]));
		}

		return new PreparedStatement[]{pstmt};
	}
	/**
	 * Returns the alter text used to execute add partition
	 * @param partition The Partition object to add
	 * @return The alter text used to execute add partition
	 */
	protected String getAddPartitionAlterText(Partition partition){

		// Subpartition names follow "<partition>_S<instance>", the same pattern the range table
		// rows store, so lookups by name match the table's metadata.
		String subPartitionName = new StringBuffer().append(partition.getPartitionName()).append(SUBPARTITION_SPLITTER).append(partition.getInstance()).toString();
		return new StringBuffer().append("ALTER TABLE ").append(m_tableName)
			.append(" ADD PARTITION ").append(partition.getPartitionName())
			.append(" VALUES LESS THAN(").append(OracleDateUtil.getOracleToDate(partition.getEndDate())).append(") ")
			.append("(subpartition ").append(subPartitionName).append(" values(").append(partition.getInstance()).append("))").toString();
	}

	/**
	 * Returns the PreparedStatement used to execute add partition
	 * @param con A connection object to create a prepaared statement from
	 * @param partition The Partition object to add
	 * @return The PreparedStatement used to execute add partition
	 */
	protected PreparedStatement getAddPartitionStatement(Connection con, Partition partition) throws PssInternalException{

		// Same "_S" naming as SUBPARTITION_SPLITTER.
		String subPartitionName = new StringBuffer().append(partition.getPartitionName()).append("_S").append(partition.getInstance()).toString();
		PreparedStatement pstmt = null;

		try {
			pstmt = con.prepareStatement("INSERT INTO " +
				"PS_PWPR_PARTITION_RANGE " +
				"(PWPR_TABLE_NAME," +
				"PWPR_PARTITION_NAME, " +
				"PWPR_START_TIMESTAMP, " +
				"PWPR_END_TIMESTAMP, " +
				"PWPR_PWII_ID," +
				"PWPR_SUMMARY_LEVEL, " +
				"PWPR_SUBPARTITION_NAME) " +
				"VALUES " +
				"(?,?,?,?,?,?,?)");

			int i = 0;
			pstmt.setString(++i, m_tableName);
			pstmt.setString(++i, partition.getPartitionName());
			pstmt.setTimestamp(++i, partition.getStartDate());
			pstmt.setTimestamp(++i, partition.getEndDate());
			pstmt.setInt(++i, partition.getInstance());
			pstmt.setInt(++i, partition.getSummaryLevel());
			pstmt.setString(++i, subPartitionName);

			return pstmt;
		}
		catch (SQLException sqle){

			try {
				if (pstmt != null) pstmt.close();
			}catch (SQLException exp){
				m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
			}
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] {"INSERT INTO " +
				"PS_PWPR_PARTITION_RANGE " +
				"(PWPR_TABLE_NAME," +
				"PWPR_PARTITION_NAME, " +
				"PWPR_START_TIMESTAMP, " +
				"PWPR_END_TIMESTAMP, " +
				"PWPR_PWII_ID," +
				"PWPR_SUMMARY_LEVEL, " +
				"PWPR_SUBPARTITION_NAME) " +
				"VALUES " +
				"(?,?,?,?,?,?,?)"}, sqle);

			throw new InfraException(sqle, m_logger.getMSGTranslation("2050329", null, new Object[]{}));
		}
	}

	/**
	 * Creates a sabpartition within the given partition
	 * @param alterCon The Connection object used to run the alter table statement
	 * @param writeCon The Connection object used to change PS_PWPR_PARTITION_RANGE
	 * @param partition The partition in which we create the sub partition
	 *
	 */
	private void createSubPartition(Connection alterCon, Connection writeCon, Partition partition)throws PssInternalException{

		PreparedStatement pstmt = null;
		Statement alterStmt = null;

		String subPartitionName = new StringBuffer().append(partition.getPartitionName()).append(SUBPARTITION_SPLITTER).append(partition.getInstance()).toString();

		try {
			// The range row is inserted first on writeCon but only committed after the ALTER
			// succeeds, so a failed ALTER leaves no orphan row.
			pstmt = writeCon.prepareStatement("INSERT INTO " +
				"PS_PWPR_PARTITION_RANGE " +
				"(PWPR_TABLE_NAME," +
				"PWPR_PARTITION_NAME, " +
				"PWPR_START_TIMESTAMP, " +
				"PWPR_END_TIMESTAMP, " +
				"PWPR_PWII_ID," +
				"PWPR_SUMMARY_LEVEL, " +
				"PWPR_SUBPARTITION_NAME) " +
				"VALUES " +
				"(?,?,?,?,?,?,?)");

			int i = 0;
			pstmt.setString(++i, m_tableName);
			pstmt.setString(++i, partition.getPartitionName());
			pstmt.setTimestamp(++i, partition.getStartDate());
			pstmt.setTimestamp(++i, partition.getEndDate());
			pstmt.setInt(++i, partition.getInstance());
			pstmt.setInt(++i, partition.getSummaryLevel());
			pstmt.setString(++i, subPartitionName);

			pstmt.execute();
		}
		catch (SQLException sqle){

			try {
				if (pstmt != null) pstmt.close();
			}catch (SQLException exp){
				m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
			}
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] {"INSERT INTO " +
				"PS_PWPR_PARTITION_RANGE " +
				"(PWPR_TABLE_NAME," +
				"PWPR_PARTITION_NAME, " +
				"PWPR_START_TIMESTAMP, " +
				"PWPR_END_TIMESTAMP, " +
				"PWPR_PWII_ID," +
				"PWPR_SUMMARY_LEVEL, " +
				"PWPR_SUBPARTITION_NAME) " +
				"VALUES " +
				"(?,?,?,?,?,?,?)"}, sqle);

			throw new InfraException(sqle, m_logger.getMSGTranslation("2050334", null, new Object[]{m_tableName, partition.getPartitionName(), new Integer(partition.getInstance())}));
		}

		String alterText = new StringBuffer().append("ALTER TABLE ").append(m_tableName)
			.append(" MODIFY PARTITION ").append(partition.getPartitionName())
			.append(" ").append("ADD SUBPARTITION ").append(subPartitionName)
			.append(" VALUES(").append(partition.getInstance()).append(")").toString();
		PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();

		try{

			alterStmt = alterCon.createStatement();
			// The table name is used as both lock key and table, so this share lock covers the
			// whole table while the subpartition is added.
			partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);
			partitionLockManagerHolder.aquireShare();

			alterStmt.execute(alterText);
			partitionLockManagerHolder.releaseShare();
			alterStmt.close();
			pstmt.close();
			writeCon.commit();
		}
		catch (SQLException sqe){
			try {
				writeCon.rollback();
				pstmt.close();
				if (alterStmt != null) alterStmt.close();
			}catch (SQLException exp){
				m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
			}
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] {alterText}, sqe);

			int errorCode  = sqe.getErrorCode();

			// For these two error codes the failure is not thrown; the partition range repair
			// routine runs on a separate "pw" connection and the method returns normally, even if
			// the repair itself fails.
			if (errorCode == 14159 || errorCode == 2149 ){

				m_logger.log(Level.WARNING, "2050334", null, new Object[]{m_tableName, partition.getPartitionName(), new Integer(partition.getInstance())}, sqe);

				Connection fixPartitionRangeCon = null;

				try{

					JobGroup jobGroup = JobGroup.produce(-1);
					fixPartitionRangeCon = m_cm.getConnection("pw");
					OracleMaintain om = new OracleMaintain(fixPartitionRangeCon, jobGroup);
					fixPartitionRangeCon.setAutoCommit(false);
					om.fixPartitionRange(fixPartitionRangeCon);
					fixPartitionRangeCon.setAutoCommit(true);
					m_cm.freeConnection(fixPartitionRangeCon);
					fixPartitionRangeCon = null;
					return;
				}catch(Exception e){
					m_logger.log(Level.WARNING, "2050359", null, null, e);
					if (fixPartitionRangeCon != null){
						m_cm.freeConnection(fixPartitionRangeCon);
						fixPartitionRangeCon = null;
					}
					return;
				}

			}else{
				throw new InfraException(sqe,m_logger.getMSGTranslation("2050334", null, new Object[]{m_tableName, partition.getPartitionName(), new Integer(partition.getInstance())}));
			}
		}finally{
			// Released again here so the lock is freed on every exit path, including the early
			// returns.
			partitionLockManagerHolder.releaseShare();
		}
	}
	/**
	 * Sets the IS_SUBPARTITION_EXISTS statement
	 * @param pstmt the statement
	 * @partition The Partition object we check if it exists
	 **/
	protected void prepareStmtIsSubPartitionExists(PreparedStatement pstmt, Partition partition)throws SQLException{
		int i = 0;

		DBUtilities.setPwNotNullableTimestamp(pstmt,++i, partition.getEndDate());
		pstmt.setString(++i, m_tableName);
		pstmt.setInt(++i, partition.getInstance());
	}

	/**
	 * Returns the retention WHERE clause for two level partitioned tables
	 * @param summaryLevel The summary level for which we get the retention
	 * @return The retention WHERE clause for two level partitioned tables
	 */
	protected String getRetentionText(int summaryLevel){
		return getRetentiontTwoLevel(summaryLevel);
	}


	/**
	 * Merges the two given partitions
	 * @param alterCon The Connection object used to execute change SubPartitionTemplate and merge partition
	 * @param writeCon The Connection object used to creaet the prepared statement for inserts into PS_PWPR_PARTITION_RANGE
	 * @param firstPartition The Partition object to be merged
	 * @param nextPartition The Partition object to be merged
	 * @return The Partition object created as a result of the merge
	 */
	protected Partition mergeTwoPartitions(Connection alterCon, Connection writeCon, Partition firstPartition, Partition nextPartition) throws PssInternalException{

		PreparedStatement[] pstmtVec = null;
		Statement alterStmt = null;
		PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
		//check consistency
		if (!firstPartition.getEndDate().equals(nextPartition.getStartDate()))
			throw new InfraException(null, m_logger.getMSGTranslation("2050321", null, new Object[]{m_tableName, firstPartition.getPartitionName(), nextPartition.getPartitionName()}));

		String newPartitionName = getPartitionName(firstPartition.getStartDate(), nextPartition.getEndDate());
		Partition newPartition = new Partition(newPartitionName, m_tableName, firstPartition.getStartDate(), nextPartition.getEndDate(), 0, nextPartition.getSummaryLevel(), null);
		String lockVal = getLockVal(m_tableName,firstPartition.getPartitionName());
		// Both partitions are locked in first-then-next order; callers locking pairs in another
		// order could block each other.
		synchronized(m_partitionLockManager.syncObject(lockVal, true))
		{
			lockVal = getLockVal(m_tableName,nextPartition.getPartitionName());
			synchronized(m_partitionLockManager.syncObject(lockVal, true))
			{
				try{
					// The range table statements run before the ALTER but are only committed after
					// it, so a failed merge rolls back the metadata.
					pstmtVec = getMergePartitionStatements(writeCon, firstPartition, nextPartition, newPartitionName);

					for (int i=0; i<pstmtVec.length; i++)
						pstmtVec[i].execute();
				}catch(SQLException sqle){
					throw new InfraException(sqle,m_logger.getMSGTranslation("2050326",null, new Object[] {firstPartition.getPartitionName(), nextPartition.getPartitionName(), m_tableName}));
				}
				String alterText = getMergePartitionsAlterText(firstPartition, nextPartition, newPartitionName);
				try {
					try {
						alterStmt = alterCon.createStatement();
						// The template is set from the next partition's instances so that the
						// merged partition gets a subpartition for each of them.
						changePartitionTemplate(nextPartition, writeCon, alterCon, m_tableName);
						partitionLockManagerHolder.addOnePartitionNameForExclusive(firstPartition.getPartitionName(), m_tableName);
						partitionLockManagerHolder.addOnePartitionNameForExclusive(nextPartition.getPartitionName(), m_tableName);
						// Exclusive locks on the two merged partitions plus a share lock on the
						// table are held for the ALTER.
						partitionLockManagerHolder.aquireExclusive();
						partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);
						partitionLockManagerHolder.aquireShare();
						alterStmt.execute(alterText);

						for (int j=0; j<pstmtVec.length; j++)
							pstmtVec[j].close();
						// rebuilds the indexes
						if (!isOracleVersionHigherThan9()) {
							rebuildIndexes(alterCon, newPartitionName, writeCon, nextPartition.getEndDate());
						}
						writeCon.commit();
						alterStmt.close();
					}catch (SQLException sqe){
						try {
							writeCon.rollback();
						}catch (SQLException exp){
							m_logger.log(Level.CONFIG, "Unable to rollback", exp);
						}

						m_logger.log(Level.CONFIG, "2050323", null, new Object[] {alterText}, sqe);

						throw new InfraException(sqe, m_logger.getMSGTranslation("2050326",null, new Object[] {firstPartition.getPartitionName(), nextPartition.getPartitionName(), m_tableName}));
					} catch (PssInternalException pss) {
						try {
							writeCon.rollback();
						}catch (SQLException exp){
							m_logger.log(Level.CONFIG, "Unable to rollback", exp);
						}

						throw pss;
					}

				}finally {
					try {
						// Statements closed earlier are closed again here; this runs on every exit
						// path.
						for (int i=0; i<pstmtVec.length; i++){
							pstmtVec[i].close();
						}
						if (alterStmt != null) alterStmt.close();
					}catch (SQLException exp){
						m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
					}
					partitionLockManagerHolder.releaseShareAndExclusive();
				}
			}
		}
		return newPartition;
	}
	/**
	 * Returns the set of PreparedStatements that are executed when merging two partitions
	 * @param writeCon The Connection object used to creaet the prepared statement for inserts into PS_PWPR_PARTITION_RANGE
	 * @param firstPartition The Partition object to be merged
	 * @param secondPartition The Partition object to be merged
	 * @param newPartitionName The name of the Partition object created as a result of the merge
	 * @return An array of PreparedStatements that are executed when merging two partitions
	 */
	protected PreparedStatement[] getMergePartitionStatements(Connection writeCon, Partition firstPartition, Partition secondPartition, String newPartitionName) throws PssInternalException{

		PreparedStatement pstmtInsert = null;
		PreparedStatement pstmtUpdate = null;
		PreparedStatement pstmtDelete = null;

		int i = 0;

		//insert into PWPR_PARTITION_RANGE for the oldest partition
		String insertSubpartitions = new StringBuffer().append("INSERT INTO ")
			.append("PS_PWPR_PARTITION_RANGE (PWPR_PWII_ID, PWPR_TABLE_NAME, PWPR_END_TIMESTAMP, ")
			.append("PWPR_START_TIMESTAMP, PWPR_PARTITION_NAME, PWPR_SUBPARTITION_NAME, PWPR_SUMMARY_LEVEL) SELECT ")
			.append("PWPR_PWII_ID, PWPR_TABLE_NAME, ").append(OracleDateUtil.getOracleToDate(secondPartition.getEndDate())).append(", ")
			.append("PWPR_START_TIMESTAMP, '").append(newPartitionName).append("', '").append(newPartitionName).append("' || '_S'|| PWPR_PWII_ID, ")
			.append("PWPR_SUMMARY_LEVEL ")
			.append("FROM PS_PWPR_PARTITION_RANGE T1 ")
			.append("WHERE ")
			.append("PWPR_TABLE_NAME = '").append(m_tableName).append("' AND ")
			.append("PWPR_END_TIMESTAMP = " ).append(OracleDateUtil.getOracleToDate(firstPartition.getEndDate())).append(" AND NOT EXISTS ")
			.append("(SELECT DISTINCT 1 FROM PS_PWPR_PARTITION_RANGE T2 WHERE ")
			.append("T1.PWPR_TABLE_NAME = T2.PWPR_TABLE_NAME AND ")
			.append("T1.PWPR_PWII_ID = T2.PWPR_PWII_ID AND ")
			.append("T2.PWPR_END_TIMESTAMP = ").append( OracleDateUtil.getOracleToDate(secondPartition.getEndDate())).append(")")
			.toString();

		try{
			pstmtInsert = writeCon.prepareStatement(insertSubpartitions);
		}catch (SQLException sqe){
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] {insertSubpartitions}, sqe);
			throw new InfraException(sqe, m_logger.getMSGTranslation("2050333", null, new Object[]{}));
		}
		//update PWPR_PARTITION_RANGE (get subpartitions from the newest partition)
		String updateExistingSubpartitions = "UPDATE PS_PWPR_PARTITION_RANGE SET PWPR_START_TIMESTAMP = ?, PWPR_PARTITION_NAME = ?, PWPR_SUBPARTITION_NAME = ? || '_S' || PWPR_PWII_ID WHERE PWPR_TABLE_NAME = ? AND PWPR_END_TIMESTAMP = ?";
		try{
			pstmtUpdate = writeCon.prepareStatement(updateExistingSubpartitions);
			i = 0;
			DBUtilities.setPwNotNullableTimestamp(pstmtUpdate,++i, firstPartition.getStartDate());
			pstmtUpdate.setString(++i, newPartitionName);
			pstmtUpdate.setString(++i, newPartitionName);
			pstmtUpdate.setString(++i, m_tableName);
			DBUtilities.setPwNotNullableTimestamp(pstmtUpdate,++i, secondPartition.getEndDate());
			i = 0;
		}catch (SQLException sqe){
			try {
				if (pstmtInsert != null) pstmtInsert.close();
				if (pstmtUpdate != null) pstmtUpdate.close();
			}catch (SQLException exp){
				m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
			}
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] {updateExistingSubpartitions}, sqe);
			throw new InfraException(sqe, m_logger.getMSGTranslation("2050333", null, new Object[]{}));
		}
		//delete rows of oldest partition
		String deleteOldestSubpartitions = "DELETE FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_TABLE_NAME = {pss cast(VARCHAR,?)} AND PWPR_END_TIMESTAMP = ? AND (PWPR_PWII_ID = ? OR ? = 0)";

		try{
			((ConnectionTimestamp)writeCon).setActivatePres(true);
			pstmtDelete = writeCon.prepareStatement(deleteOldestSubpartitions);
			pstmtDelete.setString(++i, m_tableName);

			DBUtilities.setPwNotNullableTimestamp(pstmtDelete,++i, firstPartition.getEndDate());
			pstmtDelete.setInt(++i, 0);
			pstmtDelete.setInt(++i, 0);
			((ConnectionTimestamp)writeCon).setActivatePres(false);
		}catch (SQLException sqe){
			((ConnectionTimestamp)writeCon).setActivatePres(false);
			try {
				if (pstmtInsert != null) pstmtInsert.close();
				pstmtUpdate.close();
				if (pstmtDelete != null) pstmtDelete.close();
			}catch (SQLException exp){
				m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
			}
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] {deleteOldestSubpartitions}, sqe);
			throw new InfraException(sqe, m_logger.getMSGTranslation("2050333", null, new Object[]{}));
		}

		// Order matters: insert, then update, then delete, so the first partition's rows are still
		// there when the insert reads them.
		return new PreparedStatement[]{pstmtInsert, pstmtUpdate, pstmtDelete};
	}
	/**
	 * Changes the subpartition template for the two given level partition
	 * @param partition The Partition object from which instances list the template is defined
	 * @param readCon The Connection object used to execute select statement
	 * @param alterCon The Connection object used to execute the alter table statement
	 * @param tableName The name of the table
	 */
	protected void changePartitionTemplate(Partition partition, Connection readCon, Connection alterCon, String tableName) throws PssInternalException{

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try{

			pstmt = readCon.prepareStatement(SELECT_INSTANCES);
			int i = 0;
			pstmt.setString(++i, m_tableName);
			DBUtilities.setPwNotNullableTimestamp(pstmt,++i, partition.getEndDate());

			rs = pstmt.executeQuery();

		}catch (SQLException sqle){
			throw new InfraException(sqle, m_logger.getMSGTranslation("2050323", null, new Object[]{SELECT_INSTANCES}));
		}

		Statement alterStmt = null;
		StringBuffer alterText = new StringBuffer(new StringBuffer().append("ALTER TABLE ").append(m_tableName)
													 .append(" SET SUBPARTITION TEMPLATE (").toString());
		boolean isFirst = true;
		PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
		try {

			while (rs.next()){
				if (!isFirst)
					alterText.append(", ");
				else
					isFirst = false;

				// The same column is read as text for the name and as a number for the value list.
				alterText.append(new StringBuffer().append("SUBPARTITION S")
												   .append(rs.getString(1))
												   .append(" VALUES(")
												   .append(rs.getInt(1))
												   .append(")").toString());
			}
			// With no instance rows the template ends up as an empty list "()".
			alterText.append(")");
			rs.close();
			pstmt.close();
			alterStmt = alterCon.createStatement();

			// An exclusive lock on the whole table is held while the template changes.
			partitionLockManagerHolder.addOnePartitionNameForExclusive(tableName, tableName);
			partitionLockManagerHolder.aquireExclusive();

			alterStmt.execute(alterText.toString());

			alterStmt.close();

		}catch (SQLException sqle){
			throw new InfraException(sqle, m_logger.getMSGTranslation("2050323", null, new Object[] {alterText}));
		}finally {
			try {
				pstmt.close();

				if (rs != null) rs.close();
				if (alterStmt != null) alterStmt.close();

			}catch (SQLException exp){
				m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
			}
			partitionLockManagerHolder.releaseExclusive();
		}
	}

	/**
	 * Returns the alter text used to execute purge partition
	 * @param readCon The Connection object used to get the partition rows from PS_PWPR_PARITION_RANGE
	 * @param partition The Partition object to purge
	 * @return The alter text used to execute purge partition
	 */
	protected String getPurgePartitionAlterText(Connection readCon, Partition partition) throws PssInternalException{

		Statement stmt = null;
		ResultSet rs = null;

		String sqlText = new StringBuffer()
			.append("SELECT DISTINCT 1 FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_TABLE_NAME = '").append(m_tableName).append("' AND ")
			.append("PWPR_END_TIMESTAMP = ").append(OracleDateUtil.getOracleToDate(partition.getEndDate())).append(" AND PWPR_PWII_ID <> ").append(partition.getInstance())
			.toString();

		try{

			stmt = readCon.createStatement();
			rs = stmt.executeQuery(sqlText);

			if (rs.next()){
				rs.close();
				stmt.close();
				return new StringBuffer()
					.append("ALTER TABLE ").append(m_tableName).append(" DROP SUBPARTITION ")
					.append(partition.getPartitionName()).append("_S").append(partition.getInstance()).toString();
			}else{
				rs.close();
				stmt.close();
				return new StringBuffer()
					.append("ALTER TABLE ").append(m_tableName).append(" DROP PARTITION ")
					.append(partition.getPartitionName()).toString();
			}

		}catch (SQLException sqle){
			try {
				if (stmt != null) stmt.close();
				if (rs != null) rs.close();
			}catch (SQLException exp){
				m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
			}
			throw new InfraException(sqle, m_logger.getMSGTranslation("2050323", null, new Object[]{sqlText}));
		}
	}
	/**
	 * Returns the alter text used to execute exchange partition
	 * @param currentPartition The Partition object whose subpartition is exchanged
	 * @param tempTableName The table the subpartition is exchanged with
	 * @return The alter text used to execute exchange partition
	 */
	protected String getExchangePartitionAlterText(Partition currentPartition, String tempTableName){
		String subpartitionName = new StringBuffer().append(currentPartition.getPartitionName()).append(SUBPARTITION_SPLITTER).append(currentPartition.getInstance()).toString();

		return new StringBuffer().append("ALTER TABLE ").append(m_tableName)
			.append(" EXCHANGE SUBPARTITION ").append(subpartitionName)
			.append(" WITH TABLE ").append(tempTableName).append(" INCLUDING INDEXES").toString();
	}
	/**
	 * Rebuilds LOCAL indexes in the given partition
	 * @param alterCon The Connection object oin which the rebuild is made.
	 * @param partitionName The name of the partition in which we rebuild the indexes
	 * @readcon The Connection object used to read the subpartitions of the given partition
	 * @param partitionEndDate The partition end date
	 */
	protected void rebuildIndexes(Connection alterCon, String partitionName, Connection readCon, Timestamp partitionEndDate){

		PreparedStatement pstmt=null;
		ResultSet rset=null;
		String sqlToRun=null;

		try
		{
			sqlToRun="SELECT PWPR_SUBPARTITION_NAME " +
			"FROM PS_PWPR_PARTITION_RANGE " +
			"WHERE PWPR_TABLE_NAME= ? " +
			"AND PWPR_END_TIMESTAMP = ? ";
			pstmt=readCon.prepareStatement(sqlToRun);
			pstmt.setString(1, m_tableName);
			DBUtilities.setPwNotNullableTimestamp(pstmt, 2, partitionEndDate);

			rset=pstmt.executeQuery();
			String subPartitionName;
			while(rset.next())
			{
				subPartitionName = rset.getString(1);
				rebuildIndexes(alterCon, partitionName, subPartitionName);
			}

			pstmt.close();
			rset.close();
		}
		catch(SQLException sqle)
		{
			m_logger.log(Level.SEVERE, "2050323", null, new Object[] {sqlToRun}, sqle);
		}
		finally
		{
			try
			{
				if(pstmt!=null) pstmt.close();
				if(rset!=null) rset.close();
			}
			catch (SQLException exp){}
		}
	}

	/**
	 * Rebuilds LOCAL indexes in the given partition
	 * @param alterCon The Connection object in which the rebuild is made.
	 * @param partitionName The name of the partition in which we rebuild the indexes
	 * @param subPartitionName - the sub-partition on whcih the rebuild is performed
	 */
	public boolean rebuildIndexes(Connection alterCon, String partitionName, String subPartitionName)
	{
		boolean rebuilt;
		Statement rebuild = null;
		String sqlToRun=null;
		PartitionLockManagerHolder partitionLockManagerHolder =  new PartitionLockManagerHolder();

		try{
			rebuild = alterCon.createStatement();
			partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);
			partitionLockManagerHolder.aquireShare();

			sqlToRun = new StringBuffer()
				.append("ALTER TABLE ")
				.append(m_tableName)
				.append(" MODIFY SUBPARTITION ")
				.append(subPartitionName)
				.append(" REBUILD UNUSABLE LOCAL INDEXES").toString();
			try
			{
				rebuild.execute(sqlToRun);
				rebuilt = true;
			}
			catch (SQLException sqle)
			{
				// retry once
				try
				{
					rebuild.execute(sqlToRun);
				}
				catch (SQLException sqle2)
				{
					m_logger.log(Level.SEVERE, "2050323", null, new Object[] {sqlToRun}, sqle2);
					return false;
				}
				rebuild.close();
				return true;
			}
		}
		catch(SQLException sqle){
			m_logger.log(Level.SEVERE, "2050323", null, new Object[] {sqlToRun}, sqle);
			return false;
		}
		finally{
			partitionLockManagerHolder.releaseShare();
			try {
				if (rebuild != null) rebuild.close();
			}
			catch (SQLException exp){}
		}
		return rebuilt;
	}

	/**
	 * No defragmentation is done for two level partitioned tables; always returns true
	 * @param alterCon The Connection object in which the rebuild is made.
	 * @param partitionName The name of the partition in which we rebuild the indexes
	 * @param subPartitionName - the sub-partition on whcih the rebuild is performed
	 */
	public boolean defragIndexes(Connection alterCon, String partitionName, String subPartitionName) {
		return true;
	}
}
