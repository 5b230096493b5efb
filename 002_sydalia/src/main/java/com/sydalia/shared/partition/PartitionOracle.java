package com.sydalia.shared.partition;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.ddml.DatabaseEntity;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.pw.OracleDateUtil;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

public abstract class PartitionOracle extends PartitionHandler {

	/** This variable indicates if the version of pw is higher then 9 (i.e true) else false. */
	protected boolean m_isOracleVersionHigherThan9;  
	
	/**
	 * create concrete implementation of OraclePartitionHandler subclass
	 * @param Table table
	 */
	protected static final PartitionHandler oracleHandlerFactory(Table table, ConnectionManager cm) {
		PartitionOracle instance = null;
		boolean isPartitioned = false;

		try {
    		isPartitioned = cm.isPWUsePartitions(null);
		} catch (Exception e) {
			m_logger.log(Level.SEVERE, "2050350", null, null, e);
		}

		if (isPartitioned) {

            if (table.getTableType().equals("ENVIRONMENT"))
    		    instance = new PartitionOracleOneLevel(table, cm);
            else {
                instance = new PartitionOracleTwoLevels(table, cm);
            }

			try{
				MultiLevelVersion mlv= new MultiLevelVersion(cm.getPoolVersion(getConnectionPoolName()));
				instance.setOracleVersionHigherThan9(!(mlv.compareTo(new MultiLevelVersion("100"))==-1));
			}catch (InvalidVersionException ex) {
				instance.setOracleVersionHigherThan9(false);
			}
		
		}
		return instance;
	}

	/**
	 * split a partition.<br>
	 * The split is done according to the given date, event though if another date would be more
	 * suitable for splitting.
	 * 
	 * if the split is unsuccessful because of one of the expected Oracle errors, it is assumed that
	 * another process has split the partition, and false is returned.
	 * @param alterCon the alter connection is used to split the partition
	 * @param writeCon the write connection is used to rebuild the indexes and update ps_pwpr_partition_range
	 * @param newPartition the new Partition to create, together with all data necessary. (e.g. table name, sub partition name, SL, start date, end date
	 * @param originalPartition the original partition to be split with all data necessary. (e.g. table name, sub partition name, SL, start date, end date
	 * @exception PssInternalException is thrown in case of error
	 */
    protected boolean splitPartition(Connection alterCon, Connection writeCon, Partition newPartition, Partition originalPartition) throws PssInternalException{		
        Statement alterStmt = null;
		PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
		boolean result = true;

		StringBuffer sqlTextbuffer = new StringBuffer(); 
        sqlTextbuffer.append("ALTER TABLE ").append(m_tableName);
        sqlTextbuffer.append(" SPLIT PARTITION ").append(originalPartition.getPartitionName());
        sqlTextbuffer.append(" AT (").append(OracleDateUtil.getOracleToDate(newPartition.getEndDate())).append(")");
        sqlTextbuffer.append(" INTO ( PARTITION ").append(newPartition.getPartitionName());
        sqlTextbuffer.append(", PARTITION ").append(originalPartition.getPartitionName()).append(")");
        String sqlText = sqlTextbuffer.toString();
		
        PreparedStatement[] pstmtVec = null;

		//newer Oracle versions maintain the indexes during the split
        if (isOracleVersionHigherThan9()){
              StringBuffer sqlTextOracleversion9buffer = new StringBuffer();
              sqlTextOracleversion9buffer.append(sqlText);
              sqlTextOracleversion9buffer.append(" UPDATE INDEXES");
              String sqlTextOracleversion9 = sqlTextOracleversion9buffer.toString();
              sqlText = sqlTextOracleversion9;
              }
		
		//lock other sp in the partition in case a lock has been aquired
		//for another subpartition, in the next code lines only the new subpartitions
        // are locked

		String lockVal = getLockVal(m_tableName, originalPartition.getPartitionName());
		// Split, exchange and getSyncObject all lock on the same in-process object for this key,
		// so they are serialized per table and partition end date. A different partition of the
		// same table is not blocked by this lock.
		synchronized (m_partitionLockManager.syncObject(lockVal, true)) {
			try {
                // The range-table statements run on writeCon and stay uncommitted. They are
                // committed only after the ALTER below succeeds, and rolled back in the catch if
                // it fails.
                pstmtVec  = getSplitStatement(newPartition, originalPartition, writeCon);
				for (int i= 0; i < pstmtVec.length; i++) {
					pstmtVec[i].execute();
				}
            } catch (SQLException sqle) {
                try {
                    writeCon.rollback();
                } catch (SQLException exp) {
                    m_logger.log(Level.CONFIG, "Unable to rollback", exp); 
                }
                if (pstmtVec != null) {
                    for (int i = 0; i < pstmtVec.length; i++) {
                        ConnectionManager.closeStatement(pstmtVec[i]);
                    }
                }
                throw new InfraException(sqle, m_logger.getMSGTranslation("2050309",null, new Object[]{m_tableName, originalPartition.getPartitionName()}));
            }
			try {
			    m_logger.fine(new StringBuffer().append("Splitting partition :").append(sqlText).toString());
				alterStmt = alterCon.createStatement();
				// changed db lock
				partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);// change db lock 
				partitionLockManagerHolder.aquireShare();
				// On versions flagged higher than 9, the statement ends with UPDATE INDEXES, so
				// the index rebuild below is skipped.
				alterStmt.execute(sqlText);
				partitionLockManagerHolder.releaseShare();
					
				//rebuild indexes for the original partition
                if (!isOracleVersionHigherThan9()){
                    m_logger.fine(new StringBuffer().append("Rebuilding indexes for partition: ").append(originalPartition.getPartitionName()).toString());
                    rebuildIndexes(alterCon, originalPartition.getPartitionName(), writeCon, originalPartition.getEndDate());
					
                    m_logger.fine(new StringBuffer().append("Rebuilding indexes for partition: ").append(newPartition.getPartitionName()).toString());
                    rebuildIndexes(alterCon, newPartition.getPartitionName(), writeCon, newPartition.getEndDate());
                }
				//commit after ddml is done
				for (int j = 0; j < pstmtVec.length; j++) {
					pstmtVec[j].close();
				}
				// This commit publishes the range-table changes only once the split and any
				// rebuilds have succeeded.
				writeCon.commit();
				alterStmt.close();	

            } catch (SQLException sqe) {
                // The ALTER has already been applied or has failed on its own, so only the pending
                // range-table changes on writeCon are undone here.
                try {
                	//rollback the ps_pwpr_partition_range inserts
					//because after commit the runtime schema is never rollback
                	//and preventing the next commit of other actions
                    writeCon.rollback();
                } catch (SQLException exp) {
                    m_logger.log(Level.CONFIG, "Unable to rollback", exp); 
                } 
                // These Oracle error codes are taken to mean that another process has split the
                // partition. The method returns false and the old partition stays usable. Any
                // other code is rethrown.
                if (sqe.getErrorCode() == 14074 
                		|| sqe.getErrorCode() == 14080 
                		|| sqe.getErrorCode() == 2149 
                		|| sqe.getErrorCode() == 54){
					//it is still possible to use the old partition 
                    m_logger.log(Level.FINE, null, "2050323", new Object[] {sqlText}, sqe);
                    result = false;                   
                } else {
					//other sql errors are thrown to the caller
                    throw new InfraException(sqe, m_logger.getMSGTranslation("2050323", null, new Object[]{sqlText}));
                }               
            } finally {
                try {
					// pstmtVec is set before this try begins, because the first try either assigns
					// it or throws.
					for (int j = 0; j < pstmtVec.length; j++) {
						pstmtVec[j].close();
					}
					if (alterStmt != null)
						alterStmt.close();
                } catch (SQLException exp) {
                    m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp);
                }               
				// The share is also released on the error path, because the release after execute
				// is skipped when the ALTER throws.
				partitionLockManagerHolder.releaseShare();
            }
		}
		return result;
	}

	/**
	 * get the value that is found in the lock table for the current PW pool and table name
	 * @param tableName
	 * @param partitionName
	 * @return String
	 */
	protected String getLockVal(String tableName, String partitionName) {
		// Partition names have the form PDDMMYYYY_DDMMYYYY, so index 10 starts the end date. For
		// example, table T with partition P05032021_06032021 gives the key "TP06032021". A name
		// shorter than 10 characters throws StringIndexOutOfBoundsException.
		return new StringBuffer().append(tableName).append("P").append(partitionName.substring(10)).toString(); 
	}
	
	/**
	 * get the precompiled statement for splitting the partition (update rows) for a partition 
	 * @param Partition newPartition
	 * @param Partition originalPartition
	 * @param Connection writeCon
	 * @return PreparedStatement
	 * @throws PssInternalException 
	 */
    protected abstract PreparedStatement[] getSplitStatement(Partition newPartition, Partition originalPartition, Connection con) throws PssInternalException;

	/**
	 * try to add PS_PWPR_partition_range row and then create a table partition<br>
	 * if an sql exception was catch, thrown from the pw database
	 * it is assumed that some other process has split the same partition and then all known and 
	 * new partitions for the table are read into the memory
	 * the caller in this case is required to perform the retry itself
	 * @param alterCon the alter connection executes the alter table
	 * @param writeCon the write connection executes the PS_PWPR_partition_range insert,
	 * @param Partition newPartition
	 * @throws PssInternalException
	 * 
	**/
	protected boolean addPartition(Connection alterCon, Connection writeCon, Partition newPartition) throws PssInternalException {
		// Order matters: the range-table row is inserted first on writeCon without a commit. It is
		// committed only after the ALTER TABLE on alterCon succeeds.
		PreparedStatement pstmt = null;
		Statement alterStmt = null;
        boolean result = true;

		try {
			pstmt = getAddPartitionStatement(writeCon, newPartition);
			pstmt.execute();
		} catch (SQLException sqle) {
			 try {
				 //because after commit the runtime schema is never rollback
				 //and preventing the next commit of other actions
				 writeCon.rollback();
			 }
			 catch (SQLException exp) {
             	 m_logger.log(Level.CONFIG, "Unable to rollback", exp); 
			 }
			// Error code 1 is a unique-key clash on PS_PWPR_PARTITION_RANGE, which means another
			// process inserted the same range. The in-memory list is refreshed, and execution then
			// continues to the ALTER below.
			if(sqle.getErrorCode()==1){
			/*unique constraint (PS_PWPR_PARTITION_RANGE)
 			* was violated in the insert statement
			* try to find the changes made from other process that tried
			* to insert the same partition and then all known and new partitions for the table
			* are read into the memory*/
				m_logger.log(Level.WARNING, "2050323",null, new Object[]{"INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_TABLE_NAME,PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_PWII_ID,PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME) VALUES (?,?,?,?,?,?,?)" }, sqle); 
				try {
					SinglePartitionList.refresh();
				}
				catch (Exception exp) { 
					throw new InfraException(exp, m_logger.getMSGTranslation("2050304", null, new Object[]{m_tableName, new Integer(newPartition.getInstance())}));
				}
			}
			else {
				// Any other insert failure is rethrown after the rollback.
				throw new InfraException(sqle, m_logger.getMSGTranslation("2050304", null, new Object[]{m_tableName, new Integer(newPartition.getInstance())}));
			}
		}
		String alterText = null;
		
		PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
		try {			
			alterText = getAddPartitionAlterText(newPartition);
			alterStmt = alterCon.createStatement();
			// This lock is used to block other process to alter the table (lock is used to prevent dead lock
			partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);// change db lock 
			partitionLockManagerHolder.aquireShare(); // change db lock 
			// The partition DDL runs on a separate connection, so the pending insert on writeCon
			// is not committed by it.
			alterStmt.execute(alterText);
			partitionLockManagerHolder.releaseShare(); // change db lock 
			writeCon.commit();

			alterStmt.close();
		} catch (SQLException sqe) {
             	try {
					 //because after commit the runtime schema is never rollback
					 //and preventing the next commit of other actions
					 writeCon.rollback();
				 } catch (SQLException exp) {
					 m_logger.log(Level.CONFIG, "Unable to rollback", exp); 
				 }				
				 // Only error code 14074 is absorbed. In that case the partition is taken to exist
				 // already, the list is refreshed, and false is returned so the caller can retry.
				 if(sqe.getErrorCode()!=14074){	
						m_logger.log(Level.CONFIG, "2050323",null, new Object[]{alterText}, sqe); 
						throw new InfraException(sqe, m_logger.getMSGTranslation("2050304", null, new Object[]{m_tableName, new Integer(newPartition.getInstance())}));
				}
				else {
					result = false; // SqlException is not throw 
					// because someone probably got the same partition name
					m_logger.log(Level.FINE, "2050323",null, new Object[]{alterText}, sqe); 
					try{
						SinglePartitionList.refresh();
					}
						catch (Exception exp) { 
						throw new InfraException(exp, m_logger.getMSGTranslation("2050304", null, new Object[]{m_tableName, new Integer(newPartition.getInstance())}));
					}
				}
		} finally {
             try {
				// pstmt is non-null here, because a failed getAddPartitionStatement or execute
				// either throws before this try or leaves pstmt set.
				pstmt.close();
				if (alterStmt != null) alterStmt.close();
            } catch (SQLException exp) {
               m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp); 
            }               
           // The release also covers the path where the ALTER throws before its own releaseShare
           // runs.
           partitionLockManagerHolder.releaseShare();  // change db lock 
           
        }                     
		return result;
	}

	/**
	 * get the alter statement for the creation of a Table partition
	 * @param newPartition
	 * @return String
	 */
	protected abstract String getAddPartitionAlterText(Partition newPartition);
	
	/**
	 * get the precompiled statement for the creation of a Table partition
	 * @param con
	 * @param newPartition
	 * @return PreparedStatement
	 * @exception PssInternalException
	 */
	protected abstract PreparedStatement getAddPartitionStatement(Connection con, Partition newPartition) throws PssInternalException;


	/**
	 * set partition Name
	 * @param newPartition
	 */
	protected static void setPartitionName(Partition newPartition) {
		// An explicitly set name is kept. Only a null name is derived from the dates.
		if (newPartition.getPartitionName() == null){
			newPartition.setPartitionName(getPartitionName(newPartition.getStartDate(),newPartition.getEndDate()));    				
		}
	}
 
	/**
	 * Utility to get the partition name according to the given start/end dates
	 * @param startDate
	 * @param endDate
	 * @return String partitionName
	 */
	protected static String getPartitionName(Timestamp startDate, Timestamp endDate) {
		// The name is built from the default-time-zone calendar fields, so the same Timestamp can
		// yield a different name under another zone. Example: start 5 Mar 2021 and end 6 Mar 2021
		// give P05032021_06032021.
		Calendar startDateCal = null;
		Calendar endDateCal = null;
		
		startDateCal  = Calendar.getInstance();
		startDateCal.setTime(startDate);		

		endDateCal  = Calendar.getInstance();
		endDateCal.setTime(endDate);
		
		// Day and month are zero-padded to two digits so that every name has fixed offsets.
		// getLockVal and getTimestampFromName rely on those offsets.
		String partStartDay = Integer.toString(startDateCal.get(Calendar.DATE));
		if ( partStartDay.length() == 1) {
				StringBuffer partStartDayBuffer = new StringBuffer().append("0");
				partStartDayBuffer.append(partStartDay);
				partStartDay = partStartDayBuffer.toString();
		}
		String partEndDay =Integer.toString(endDateCal.get(Calendar.DATE));
		if ( partEndDay.length() == 1) {
				StringBuffer partEndDayBuffer = new StringBuffer().append("0");
				partEndDayBuffer.append(partEndDay);
				partEndDay = partEndDayBuffer.toString();
		}
		String partStartMon = Integer.toString(startDateCal.get(Calendar.MONTH) + 1);//java 0 based months
		if ( partStartMon.length() == 1) {
				StringBuffer partStartMonBuffer = new StringBuffer().append("0");
				partStartMonBuffer.append(partStartMon);
				partStartMon = partStartMonBuffer.toString();
		}
		String partEndMon = Integer.toString(endDateCal.get(Calendar.MONTH) + 1);//java 0 based months
		if ( partEndMon.length() == 1) {
				StringBuffer partEndMonBuffer = new StringBuffer().append("0");
				partEndMonBuffer.append(partEndMon);
				partEndMon = partEndMonBuffer.toString();
		}
		// The year is not padded. Years outside 1000..9999 would shift the offsets used by
		// getLockVal and getTimestampFromName.
		String partStartYear = Integer.toString(startDateCal.get(Calendar.YEAR));
		String partEndYear = Integer.toString(endDateCal.get(Calendar.YEAR));

		//partition name format: PDDMMYYYY_DDMMYYYY
		StringBuffer partitionNameBuffer= new StringBuffer().append("P");
		partitionNameBuffer.append(partStartDay);
		partitionNameBuffer.append(partStartMon);
		partitionNameBuffer.append(partStartYear);
		partitionNameBuffer.append("_");
		partitionNameBuffer.append(partEndDay);
		partitionNameBuffer.append(partEndMon);
		partitionNameBuffer.append(partEndYear);

		String partitionName=partitionNameBuffer.toString();
		return partitionName;
	}

	/**
	 * Partition merging as a recursive operation.
	 * This operation lists all the partitions that are involved in the merge process
	 * and divide them into two half-partition lists
	 * then union these lists to one partition and continue the division
	 * until there is a list of two partitions.<br>
	 * example:<br>
	 * The merge is called with p1,p2,p3,p4, p1..p4 are partition objects with all data needed
	 * the recursion path is as follows:<br> 
	 * 1. p1,p2,p3,p4<br> 
	 * 2. p5=merge(p1,p2) ;p6=merge(p3,p4)<br>
     * 3. p7=merge(p5,p6)<br>
     * @param alterCon
     * @param writeCon
     * @param partitionList
     * @return Partition
     * @throws PssInternalException
     */
    public Partition mergePartitions(Connection alterCon, Connection writeCon, Object[] partitionList) throws PssInternalException {

        // An empty array throws ArrayIndexOutOfBoundsException on the line below. A single element
        // is returned without any merge.
        int length = partitionList.length;
		if(length<2) 
			return (Partition)partitionList[0];
		
		//length is at least 2
		if(length>2) {
			// The first half takes the odd element. For example, 5 partitions split into 3 and 2,
			// and 3 partitions split into 2 and 1. A list of 1 is returned unchanged by the
			// recursive call.
			int secondListLength = (length/2);
			int firstListLength = length-secondListLength;
			Object[] firstList = new Partition[firstListLength];
			Object[] secondList = new Partition[secondListLength];
			// copy to two half length lists   
			for (int i = 0 ; i<firstListLength; i++) {
				firstList[i]=partitionList[i];
			}
			for (int i = 0 ; i<secondListLength; i++) {
				secondList[i]=partitionList[i+firstListLength]; 
			}
			// the recursion part...
			Partition firstPartition = mergePartitions(alterCon, writeCon, firstList);
			Partition secondPartition = mergePartitions(alterCon, writeCon, secondList);
			return mergePartitions(alterCon, writeCon, new Partition[]{firstPartition, secondPartition});
		}
		else
		{ //exactly 2
			Partition firstPartition = (Partition)partitionList[0];
			Partition nextPartition = (Partition)partitionList[1];

			return mergeTwoPartitions(alterCon, writeCon, firstPartition, nextPartition);
		}
	}


	/**
	 * merge two partitions together, into one partition.
	 * @param alterCon
	 * @param writeCon
	 * @param firstPartition
	 * @param nextPartition
	 * @return Partition
 	 * @throws PssInternalException
	 * 
	 */
	protected abstract Partition mergeTwoPartitions(Connection alterCon, Connection writeCon, Partition firstPartition,
							Partition nextPartition) throws PssInternalException;

	/**
	 * Get PreparedStatements to update the tables after the merge of two partitions. 
	 * 
	 * @param writeCon 
	 * @param leftPartition
	 * @param rightPartition
	 * @param newPartitionName
	 * @throws PssInternalException
	 * @return PreparedStatement[]
	 */
	protected abstract PreparedStatement[] getMergePartitionStatements(Connection writeCon, Partition leftPartition, Partition rightPartition,
							String newPartitionName) throws PssInternalException;

	/**
	 * get the alter statement to merge 2 partitions (one partition stays with the time period
	 * of the two).
 	 * @param rightPartition
	 * @param leftPartition
	 * @param newPartitionName
	 * @return String
	 */
	protected String getMergePartitionsAlterText(Partition leftPartition, Partition rightPartition, String newPartitionName) {
        StringBuffer returnedSqlBuffer = new StringBuffer().append("ALTER TABLE ").append(m_tableName);
        returnedSqlBuffer.append(" MERGE PARTITIONS ").append(leftPartition.getPartitionName()).append(", ").append(rightPartition.getPartitionName());
        returnedSqlBuffer.append(" INTO PARTITION ").append(newPartitionName);
	    String returnedSql = returnedSqlBuffer.toString();

		// Older versions get no UPDATE INDEXES clause. Their index upkeep is not done in this
		// method.
		if (isOracleVersionHigherThan9()){
			StringBuffer returnedSqlVersion9Buffer = new StringBuffer(); 
			returnedSqlVersion9Buffer.append(returnedSql);
			returnedSqlVersion9Buffer.append(" UPDATE INDEXES");
			String returnedSqlVersion9 = returnedSqlVersion9Buffer.toString();
			return returnedSqlVersion9;
		}
		else
			return returnedSql;
	}


	/**
	 * get the partition purge statement.<br>
	 * @param con
	 * @param partition
	 * @return String
	 * @exception PssInternalException 
	 */
    protected abstract String getPurgePartitionAlterText(Connection con, Partition partition) throws PssInternalException;
	
	/**
	 * execute the exchange partition statement for the current partition
	 * @param inst
	 * @param writeCon
	 * @param date
	 * @param newSumLevel
	 * @param sqlText
	 * @param columns
	 * @param sqlBindVars
	 * @return int the number of rows inserted
	 * @exception PssInternalException
	 */
	public int exchangePartition(int inst, Connection writeCon, Timestamp date, int newSumLevel, String sqlText, String columns, ArrayList<BindVariable> sqlBindVars) throws PssInternalException {
		// The exchange is only allowed when a partition starts exactly at the given date.
		// Otherwise PssInternalException is thrown.
		Partition	currentPartition = getPartitionByDate(writeCon, date, inst);
		int rowsNum = 0;
		if (currentPartition != null && currentPartition.getStartDate().equals(date)){
				currentPartition.setSummaryLevel(newSumLevel);
				Connection alterCon = null;
				PreparedStatement pstmt = null;
                PreparedStatement pstmtForTempTable = null;
				// Same per-partition lock key as splitPartition, so an exchange and a split of the
				// same partition never overlap within this process.
				String lockVal = getLockVal(m_tableName, currentPartition.getPartitionName());
					synchronized (m_partitionLockManager.syncObject(lockVal, true)) {
					try {
    					((ConnectionTimestamp)writeCon).setActivatePres(true);
                        StringBuffer pstatemantbuffer = new StringBuffer();
                        pstatemantbuffer.append("UPDATE PS_PWPR_PARTITION_RANGE SET ");
                        pstatemantbuffer.append("PWPR_PARTITION_NAME = ?,");
                        pstatemantbuffer.append(" PWPR_START_TIMESTAMP = ?,");
                        pstatemantbuffer.append(" PWPR_SUMMARY_LEVEL = ?");
                        pstatemantbuffer.append(" WHERE PWPR_TABLE_NAME = {pss cast(VARCHAR,?)}");
                        pstatemantbuffer.append(" AND PWPR_END_TIMESTAMP = ?");
                        // The instance is bound twice. An instance of 0 matches every
                        // PWPR_PWII_ID, and any other value matches only that id.
                        pstatemantbuffer.append(" AND (PWPR_PWII_ID = ? OR ? = 0)");
                        
                        pstmt = writeCon.prepareStatement(pstatemantbuffer.toString());
                        int paramIndex = 0;
                        pstmt.setString(++paramIndex, currentPartition.getPartitionName());

    					DBUtilities.setPwNotNullableTimestamp(pstmt, ++paramIndex, currentPartition.getStartDate());
    					pstmt.setInt(++paramIndex, currentPartition.getSummaryLevel());
    					pstmt.setString(++paramIndex, m_tableName);
    					
    					DBUtilities.setPwNotNullableTimestamp(pstmt, ++paramIndex,currentPartition.getEndDate() );
    					pstmt.setInt(++paramIndex, currentPartition.getInstance());
    					pstmt.setInt(++paramIndex, currentPartition.getInstance());    					
    					// The update stays uncommitted until the exchange ALTER succeeds. Any
    					// failure before that point is rolled back in one of the catches below.
    					pstmt.execute();
    					((ConnectionTimestamp)writeCon).setActivatePres(false);                
                } catch (SQLException sqle) {
                    	((ConnectionTimestamp)writeCon).setActivatePres(false);
                        StringBuffer str = new StringBuffer();
                        str.append("UPDATE PS_PWPR_PARTITION_RANGE SET ");
                        str.append("PWPR_PARTITION_NAME = ?,");
                        str.append(" PWPR_START_TIMESTAMP = ?,");
                        str.append(" PWPR_SUMMARY_LEVEL = ?");
                        str.append(" WHERE PWPR_TABLE_NAME = {pss cast(VARCHAR,?)}");
                        str.append(" AND PWPR_END_TIMESTAMP = ?");
                        str.append(" AND (PWPR_PWII_ID = ? OR ? = 0)");
                        m_logger.log(Level.CONFIG, "2050323", null, new Object[] {str.toString()}, sqle); 	
                        throw new InfraException(sqle, m_logger.getMSGTranslation("2050328",null, new Object[]{currentPartition.getPartitionName(), m_tableName}));
                } 
    			// A separate pool connection is used for the DDL so that it does not commit the
    			// pending update on writeCon. It is freed in the finally below.
    			alterCon = m_cm.getConnection(connectionPoolName);
    			((ConnectionTimestamp)alterCon).setActivatePres(true);                
				Statement alterStmt = null;
				Statement createTempTableStmt = null;				
				
				// The counter runs 2..9999 and then wraps to 1. It is shared by all instances in
				// this JVM, so names repeat after 9999 exchanges.
				String tempTableName = new StringBuffer().append("EX_").append(getEnumeratorForTempTableName()).toString();

				DdmlFilesReader dfr = DdmlFilesReader.getInstance(connectionPoolName);
				StatisticsTable table = (StatisticsTable)dfr.getTable(m_tableName, true);
				
				boolean usePartition = false;
				try {
				    usePartition = m_cm.isPWUsePartitions(null);
				} catch (Exception e) {
					m_logger.log(Level.SEVERE, "2050350", null, null, e);
				}

				//prepare sql syntex for new table
				String createTempTableText = table.getDDL("oracle", ((ConnectionTimestamp)writeCon).getPoolVersion(), usePartition, " ", " ", true, tempTableName, true, null);
				createTempTableText = DdmlFilesReader.getSubstituted(createTempTableText);
				
				try {					
					createTempTableStmt = alterCon.createStatement();
					//drop the table in case it was not sucessfuly droped last time 
					StringBuffer dropTempTableTextBuffer = new StringBuffer().append("DROP TABLE ").append(tempTableName);
                    // This removes a leftover table with the same name. A failure is expected when
                    // no such table exists, so it is only logged.
                    createTempTableStmt.execute(dropTempTableTextBuffer.toString());
                 }
                 catch (SQLException e)
                 {
                     //message is no more than info
	                 m_logger.fine(new StringBuffer().append("Unable to drop table ").append(tempTableName).append(" before exchange").toString(), e);                       
                 }
                
                StringTokenizer st = new StringTokenizer(createTempTableText);
                String tempSqlText = null;
				try {
            		while (st.hasMoreTokens()) {            
            		    // The DDL text may hold several statements. Each piece up to the
            		    // end-of-statement indicator is executed on its own, and pieces that are a
            		    // single space are skipped.
            		    tempSqlText = st.nextToken(DatabaseEntity.getEndOfStatementIndicator("oracle"));
                    	if ((createTempTableStmt != null) && (!tempSqlText.equals(" ")))
    	                    	createTempTableStmt.execute(tempSqlText);
            		}
					if(createTempTableStmt!= null) {
						createTempTableStmt.close();
                    } 
                } catch (SQLException sqle) {
                    try {
                        writeCon.rollback();
                    } catch (SQLException exp) {
                        m_logger.log(Level.CONFIG, "Unable to rollback", exp); 
                    }
                    ConnectionManager.closeStatement(createTempTableStmt);
                    ConnectionManager.closeStatement(pstmt);
                    m_cm.freeConnection(alterCon);
                    throw new InfraException(sqle, m_logger.getMSGTranslation("2050323", null, new Object[] {tempSqlText}));
                }
                
				
                //fill the new table with values
                String insertString = null;
                try {
                    StringBuffer insertStringBuffer = new StringBuffer();
                    insertStringBuffer.append("INSERT INTO ").append(tempTableName).append(" (");
                    // columns must list the target columns in the same order as the select list of
                    // sqlText.
                    insertStringBuffer.append(columns).append(") ").append(sqlText);
                    insertString=insertStringBuffer.toString();
                    m_logger.fine(new StringBuffer().append("Inserting text for exchange partition :").append(insertString).toString());
                    pstmtForTempTable = alterCon.prepareStatement(insertString);
                    Iterator<BindVariable> iterator = sqlBindVars.iterator();
                    while (iterator.hasNext()) {
                        BindVariable var = iterator.next();
                        DBUtilities.addVarToStatement(pstmtForTempTable, (var.getVarID()), (var.getVarValue()), var.getVarType());
                    } //while
                    // The returned row count is the number of rows loaded into the temp table,
                    // which is what this method returns.
                    rowsNum=pstmtForTempTable.executeUpdate();
                    pstmtForTempTable.close();
                } catch (SQLException sqe) {
                     try {
					   	//because after commit the runtime schema is never rollback
					   	//and preventing the next commit of other actions
					   	writeCon.rollback();
                 	 }
                 	 catch (SQLException exp) {
                         m_logger.log(Level.CONFIG, "Unable to rollback", exp); 
                 	 }                
                     ConnectionManager.closeStatement(pstmtForTempTable);
                     ConnectionManager.closeStatement(pstmt);
                     m_cm.freeConnection(alterCon);
	                 throw new InfraException(sqe, m_logger.getMSGTranslation("2050323", null, new Object[] {insertString}));
                } 
                
				//get the exchange statement for this exchange and execute it
				String alterText = null;
				PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
				try {			
					alterText = getExchangePartitionAlterText(currentPartition, tempTableName);
					alterStmt = alterCon.createStatement();
					partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);// change db lock 
					partitionLockManagerHolder.aquireShare(); // change db lock 
					// The exchange swaps the filled temp table with the partition. The range-table
					// update is committed right after, so both changes take effect together.
					alterStmt.execute(alterText);
					partitionLockManagerHolder.releaseShare(); // change db lock 					
					pstmt.close(); // close runtime schema update statement
                	writeCon.commit();                    
				} catch (SQLException sqe) {
                 	 try {
					   	 //because after commit the runtime schema is never rollback
					   	 //and preventing the next commit of other actions
					   	 writeCon.rollback();
                 	 }
                 	 catch (SQLException exp) {
                         m_logger.log(Level.CONFIG, "Unable to rollback", exp); 
                 	 }    
                     throw new InfraException(sqe, m_logger.getMSGTranslation("2050323", null, new Object[] {alterText}));
				} finally {
				    //drop the temp table in each case
    				partitionLockManagerHolder.releaseShare();
                    try {
                        if (alterStmt != null) {
                            String dropString = new StringBuffer().append("DROP TABLE ").append(tempTableName).toString();
                            alterStmt.execute(dropString);  
                        }
                    } catch (SQLException sqe) {
                        m_logger.log(Level.SEVERE, "2050319", null, new Object [] {tempTableName}, sqe);                                       
                    }

					ConnectionManager.closeStatement(createTempTableStmt);
					ConnectionManager.closeStatement(alterStmt);
                    ConnectionManager.closeStatement(pstmtForTempTable);
					ConnectionManager.closeStatement(pstmt);					
					m_cm.freeConnection(alterCon);					
				}
			}
		}
		else {
			// The message names the date, the table and the instance.
			throw new PssInternalException(m_logger.getMSGTranslation("2050318", null, new Object[] {date, m_tableName, Integer.toString(inst)}));
		}		
		return  rowsNum;
	}	

	/**
	 * get the precompiled statement exchange table partition content with another table
	 * should be created and prepared within the context of the exchange method as for insert
	 * the exchange method in prefered to be synchronized method 
 	 * @param partition
	 * @param tempTableName
	 */	
	protected abstract String getExchangePartitionAlterText(Partition partition, String tempTableName);
	
    /**
     * execute the INSERT INTO  statement for the current partition
     * @param inst
     * @param writeCon
     * @param date
     * @param sqlText
     * @param columns
     * @param sqlBindVars
     * @return int the number of rows inserted
     * @exception PssInternalException
     */

	public int insertDataToOtherPartition (int inst, Connection writeCon, Timestamp date, String sqlText, String columns, ArrayList<BindVariable> sqlBindVars) throws PssInternalException{
        PreparedStatement pstmt = null;
        // The empty strings make sure the error log has text even when preparing the statement
        // fails.
        String insertString = "";
        String bindVarMsg = "";
		PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
    	try {
			((ConnectionTimestamp)writeCon).setActivatePres(true);
            StringBuffer strBuff = new StringBuffer();
            strBuff.append("INSERT INTO ");
            strBuff.append(m_tableName).append(" (");
            strBuff.append(columns).append(") ").append(sqlText);
            insertString = strBuff.toString();
            m_logger.fine(new StringBuffer().append("Inserting text for summary process:").append(insertString).toString());
            pstmt = writeCon.prepareStatement(insertString);
            Iterator<BindVariable> iterator = sqlBindVars.iterator();
            while (iterator.hasNext()) {
                BindVariable var = iterator.next();
                DBUtilities.addVarToStatement(pstmt, (var.getVarID()), (var.getVarValue()), var.getVarType());
                // Every bind ID and value is collected for the fine log.
                bindVarMsg = new StringBuffer().append(bindVarMsg).append(" bindVariable: ").append(var.getVarID()).append(" value ").append(var.getVarValue()).toString();
            } 
            m_logger.fine(bindVarMsg);
			// The share lock is held only around executeUpdate, which inserts into the live
			// partitioned table.
			partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);// change db lock 
			partitionLockManagerHolder.aquireShare(); // change db lock 
            int rowsNum=pstmt.executeUpdate();
			partitionLockManagerHolder.releaseShare(); // change db lock 
        	writeCon.commit();
        	pstmt.close();        
        	return rowsNum;
        } catch (SQLException sqe) {
            try {
			   	 //because after commit the runtime schema is never rollback
			   	 //and preventing the next commit of other actions
			   	 writeCon.rollback();
         	 }
         	 catch (SQLException exp) {
                 m_logger.log(Level.CONFIG, "Unable to rollback", exp); 
         	 }    
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] {insertString}, sqe);
            throw new InfraException(sqe, m_logger.getMSGTranslation("2050337", null, new Object[] {m_tableName}));
        } finally {                          
			// The share is also released on the error path, because the release after
			// executeUpdate is skipped when the insert throws.
			partitionLockManagerHolder.releaseShare(); // change db lock 
			((ConnectionTimestamp)writeCon).setActivatePres(false);
            ConnectionManager.closeStatement(pstmt); 
        }
    }

	/**
	 * turn auto commit off for the given connection
	 * @param writeCon
	 * @throws PssInternalException
	 */
	protected void setAutoCommitOff(Connection writeCon) throws PssInternalException {	
		 try {
			// The split, add, exchange and purge methods commit or roll back writeCon themselves,
			// which requires auto commit to be off.
			writeCon.setAutoCommit(false);
		}
		catch(SQLException exp) {
			throw new InfraException(exp,m_logger.getMSGTranslation("2050330", null, new Object[0])); 	
		}
	}

	/**
	 * rebuild indexes.<br>
	 * @param alterCon connection is used to alter the temporary table
	 * @param tempTablePrefix partition name to operate on
	 * @param writeCon connection is used to update the original table
	 * @param partitionDate partition date	 
	 */
	protected abstract void rebuildIndexes(Connection alterCon, String tempTablePrefix, Connection writeCon, Timestamp partitionDate);		
	
	/**
	 * Utility to get the partition date object from the partition name
	 * @param partitionName
	 * @param type
	 * @return Timestamp
	 */
	public static Timestamp getTimestampFromName(String partitionName,String type) {
		String time=null;
		if(type.equals("start")) {
			// The substring offsets follow the PDDMMYYYY_DDMMYYYY format. For example,
			// "P05032021_06032021" gives start 05032021 and end 06032021, read as DDMMYYYY.
			time=partitionName.substring(1,9);}
		else {
			time=partitionName.substring(10,18);}
		int year = Integer.parseInt(time.substring(4,8));
		int month = Integer.parseInt(time.substring(2,4));
		int day = Integer.parseInt(time.substring(0,2));
		// The time of day comes from now, so the result is normalized by getStartOfDay below.
		Calendar cal= Calendar.getInstance();
		cal.set(Calendar.YEAR,year);
		//month is 0 based in java
		cal.set(Calendar.MONTH,month-1);
		cal.set(Calendar.DAY_OF_MONTH,day);
		Timestamp t= new Timestamp(cal.getTimeInMillis());
		t =getStartOfDay(t);
		return t;
	}

    /**
     * indicate if the Oracle version is higher than 9.
     * @return boolean - the Oracle version is higher than 9
     */
    protected boolean isOracleVersionHigherThan9() {
        return m_isOracleVersionHigherThan9;
    }
    
    /**
     * set the Oracle version is higher than 9 or not.
     *
     * @param isOracleVersionHigherThan9 the Oracle version is higher than 9.
     */
    protected void setOracleVersionHigherThan9(boolean isOracleVersionHigherThan9) {
        m_isOracleVersionHigherThan9 = isOracleVersionHigherThan9;
    }
    
    private static int enumeratorForTempTableName = 1;
    
    private static synchronized int getEnumeratorForTempTableName() {
    	  // The counter wraps from 9999 back to 1. The method is synchronized because the counter
    	  // is static and exchanges can run concurrently.
    	  if(enumeratorForTempTableName==9999)
    		  enumeratorForTempTableName=1;
    	  else
    		  enumeratorForTempTableName++;
    	  return enumeratorForTempTableName;
    }

    /**
     * getSyncObject
     * @param partitionName
     * @return Object
     */
    protected Object getSyncObject(String partitionName) {

        String lockVal = getLockVal(m_tableName, partitionName);
		return m_partitionLockManager.syncObject(lockVal, true);

    }

	/**
	 * Get partition name for database.<br>
     * 
     * @param newPartition
	 * @param tableName
	 * @return String
	 */
    protected String getPartitionName(Partition newPartition, String tableName) {

		// tableName is not used, so the name depends only on the partition dates.
		return getPartitionName(newPartition.getStartDate(),newPartition.getEndDate());    				

    }

    /**
     * Purges the given partition: removes it from ps_pwpr_partition_range and drops it from the table.
     * @param currentPartition
     * @param writeCon
     * @param date
     * @param inst
     * @param deleteInstance
     * @throws PssInternalException
     */  
    protected void purgeSyncPartition(Partition currentPartition, Connection writeCon,  Timestamp date,int inst, boolean deleteInstance) throws PssInternalException {

        // The range-table row is deleted before the drop but committed only after the drop
        // succeeds. A failed drop rolls back the delete.
        Connection alterCon = null;
		
        //first: remove the partition from ps_pwpr_partition_range
        deletePartitionFromPRTable(currentPartition, currentPartition.getInstance(),writeCon);
            
        //second: get the alter connection
        alterCon = m_cm.getConnection(connectionPoolName);
        Statement alterStmt = null;
		String alterText=null;

		PartitionLockManagerHolder partitionLockManagerHolder = new PartitionLockManagerHolder();
		try {
			alterText = getPurgePartitionAlterText(writeCon, currentPartition);
			alterStmt = alterCon.createStatement();			
            //change db lock
			partitionLockManagerHolder.addOnePartitionNameForShare(m_tableName, m_tableName);
			partitionLockManagerHolder.aquireShare(); 
            
            alterStmt.execute(alterText);
            partitionLockManagerHolder.releaseShare();

            // change the table range to start from the next dates.
            if (!deleteInstance) {
	            updateTableRange(m_tableName, currentPartition.getSummaryLevel(), inst, writeCon);
            }
            writeCon.commit();

			alterStmt.close();

        } catch (SQLException sqe) {
			 try {
					 //because after commit the runtime schema is never rollback
					 //and preventing the next commit of other actions
					 writeCon.rollback();
				 }
				 catch (SQLException exp) {
					 m_logger.log(Level.CONFIG, "Unable to rollback", exp); 
				 }
				m_logger.log(Level.CONFIG, "2050323", null, new Object[]{alterText},
						 sqe);
			     throw new InfraException(sqe, m_logger.getMSGTranslation("2050327", null, new Object[]{currentPartition.getPartitionName(), m_tableName}));
		}  
		finally {
        	 try {
				if (alterStmt != null)
					alterStmt.close();
            } catch (SQLException exp) {
               m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", null, exp); 
            }               
		// changed db lock
		partitionLockManagerHolder.releaseShare();     
		// The alter connection is always returned to the pool, whether or not the purge succeeded.
		if (alterCon != null)
            m_cm.freeConnection(alterCon);
		} // finally
   }


    /**
     * importStatisticsForPartition - import the oracle statistics from previous partition table to the requested one.
     * for example - BU_PW800.pw_fac_gen_perf_h_1 is the last exist parition in BU_PW800.pw_fac_gen_perf_h table, 
     * assume the just requested partition is BU_PW800.pw_fac_gen_perf_h_2 
     * 
     * this process do the following:
     * 1. check if in the PW user there is a statistic table to work on <br>
     *      named STATS_ followed by the table name without its first 8 characters <br>
     *      when no such table the table will be created, otherwise it is truncated
     * 2. export statistics from the last exist partition into STATS_X <br>
     *    and replace the last partition name with the new partition name in the exported rows.
     *    
     * 3. import the statistics from the STATS_X into the new created partition.
     * 
     * @param requestedPartition
     * @param readConnection
     * @throws PssInternalException
     */
    protected void importStatisticsForPartition(Partition requestedPartition, Connection readConnection) throws PssInternalException { 

        //set the names
        String tableName = requestedPartition.getTableName();
        String newPartitionName = requestedPartition.getPartitionName();
    
        m_logger.fine(new StringBuffer().append("Going to import statistics for new partition. table name: ").append(requestedPartition.getTableName()).append(" partition name: ").append(requestedPartition.getPartitionName()).toString());             

        // Statistics work uses its own "pw" connection. Every path frees it: the early return, the
        // end of the try, or the finally when writeCon is still non-null.
        Connection writeCon = m_cm.getConnection("pw"); 
        ResultSet rownum = null;
        Statement stmt = null;
        Statement createUserStatsTableStmt = null;
        Statement exportStatsStmt = null;
        Statement importStatsStmt = null;

        // With no earlier partition there are no statistics to copy, so the method returns without
        // doing anything.
        Partition lastPartition = SinglePartitionList.getLastPartition(requestedPartition);
        //there is no partition with any statistics, so there is nothing to export them
        if (lastPartition == null) {
            m_cm.freeConnection(writeCon);
            return;
        }
        String lastPartitionName = lastPartition.getPartitionName();
        
        //name of the PW user holding the table who's statistics are to be exported
        String userName = m_cm.getPoolUserName("pw");
        //the table name to hold the exported statistics
            String statsTableName = new StringBuffer().append("STATS_").append(tableName.substring(8)).toString();
        try {
            stmt = readConnection.createStatement();
            String sql = new StringBuffer().append("SELECT COUNT(*) FROM ").append(statsTableName).toString();
            String createTableSql = null;
            try {
                //check if statsTable exists and has statistics for others
                rownum = stmt.executeQuery(sql);
            } catch (SQLException sqle) {
                m_logger.fine(new StringBuffer().append("Exception occurred when trying to check if ").append(statsTableName).append(" exists.").toString(), sqle);
                //check if a specified table does not exists
                if(ErrorCodesHolder.getInstance().isTableNotExistsSqlCode(m_cm.getPoolType("pw"), "pw", sqle.getErrorCode())) {
                    m_logger.fine(new StringBuffer().append("table ").append(statsTableName).append(" does not exist; going to create it.").toString());
                    createUserStatsTableStmt = writeCon.createStatement();
                    //create an execute the stats_table
                    StringBuffer createTableSqlBuffer = new StringBuffer();
                    createTableSqlBuffer.append("{CALL dbms_stats.create_stat_table(ownname => '");
                    createTableSqlBuffer.append(userName).append("', stattab => '").append(statsTableName).append("')}");
                    createTableSql = createTableSqlBuffer.toString();
                    
                    try {
                        createUserStatsTableStmt.execute(createTableSql);
                    }catch (SQLException sExp) {
                        // A failed create is only logged. The export below will then fail and be
                        // handled by the outer catch.
                        m_logger.config("2050362", new StringBuffer().append("Failed to create the ").append(statsTableName).append(" table.").toString(), null, sExp);
                    }
                } else {
                    throw sqle;
                }
            }            

            int rows = 0;
            // rownum is null when the table was just created, so rows stays 0 and the truncate is
            // skipped.
            if (rownum!= null && rownum.next()) {
                rows = rownum.getInt(1);            
            }
            
            //truncate the stats table if exists to avoid miss import statistics
            if (rows > 0) {
                m_logger.fine(new StringBuffer().append("table ").append(statsTableName).append(" exist; going to truncate it.").toString());
                createUserStatsTableStmt = writeCon.createStatement();
                StringBuffer truncateStatsTableSqlBuffer = new StringBuffer();
                truncateStatsTableSqlBuffer.append("TRUNCATE TABLE ").append(statsTableName);
                createTableSql = truncateStatsTableSqlBuffer.toString();
                createUserStatsTableStmt.execute(createTableSql);
            }

            //export the statistics
            m_logger.fine(new StringBuffer().append("Going to export statistics of table: ").append(tableName).append(" partition name: ").append(lastPartitionName).toString());
            exportStatsStmt = writeCon.createStatement();
            
            StringBuffer sqlBuffer = new StringBuffer();
            sqlBuffer.append("{CALL dbms_stats.export_table_stats(ownname => '").append(userName).append("', ");
            sqlBuffer.append("tabname => '").append(tableName).append("', ");
            sqlBuffer.append("partname => '").append(lastPartitionName).append("', ");
            sqlBuffer.append("stattab => '").append(statsTableName).append("'").append(")}");
            sql = sqlBuffer.toString();
            exportStatsStmt.execute(sql);

            //rename the partition in the exported statistics to the new partition
            m_logger.fine(new StringBuffer().append("Going to update ").append(statsTableName).append(" with the new partition name: ").append(newPartitionName).toString());
            // Columns c2 and c3 of the dbms_stats stat table carry the partition name. Renaming
            // them makes the exported rows apply to the new partition.
            exportStatsStmt.execute(new StringBuffer().append("UPDATE ").append(statsTableName).append(" SET c2='").append(newPartitionName).append("', c3=replace(c3,'").append(lastPartitionName).append("','").append(newPartitionName).append("')").toString());
            
            //import the statistics
            m_logger.fine(new StringBuffer().append("Going to import statistics of table: ").append(tableName).append(" partition name: ").append(newPartitionName).toString());
            importStatsStmt = writeCon.createStatement();
            sqlBuffer = new StringBuffer();
            
            sqlBuffer.append("{CALL dbms_stats.import_table_stats(ownname => '").append(userName).append("', ");
            sqlBuffer.append("tabname => '").append(tableName).append("', ");
            sqlBuffer.append("partname => '").append(newPartitionName).append("', ");
            sqlBuffer.append("stattab => '").append(statsTableName).append("'").append(")}");
            sql = sqlBuffer.toString();
            
            importStatsStmt.execute(sql); 
            // On success the connection is freed here and set to null, so the finally does not
            // free it again.
            writeCon.commit();
            m_cm.freeConnection(writeCon);
            writeCon = null;
        } catch (SQLException e) {
            // Failures are logged and not rethrown, so the new partition stays usable without
            // copied statistics.
            m_logger.config("2050361", new StringBuffer().append("Fail to import statistics to new partition. table name: ").append(tableName).append(", partition name: ").append(newPartitionName).toString(), new Object[] {tableName, newPartitionName}, e);
            try{
                // The commit on the error path ends the transaction before the finally returns the
                // connection to the pool.
                writeCon.commit();
            }catch (SQLException e1) {            
                //print exception to log
                m_logger.fine("Exception occurred when tried to commit.", e1);
            }
        } finally {
            ConnectionManager.closeStatement(createUserStatsTableStmt);
            ConnectionManager.closeStatement(exportStatsStmt);
            ConnectionManager.closeStatement(importStatsStmt);
            ConnectionManager.closeStatement(stmt);
            if (writeCon != null) {
                m_cm.freeConnection(writeCon);
            }
        }
    }
    
}
