/*
 * Deletes rows from the normalized tables that no referencing column points to anymore.
 * performNormalizationMaintain creates one scratch table of IDs per thread. For each normalized
 * table with the clean flag, it fills that table with every referenced ID, deletes the rows it
 * does not contain, and truncates it for the next table. Any matching cache is marked refreshing
 * around the delete. Failures are written to the current table's job history through
 * reportNormalizationError, which also stores that job's id in the shared jobHistoryId that the
 * method returns.
 */
package com.sydalia.pw.maintain;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.normalize.NormalizedCache;
import com.sydalia.shared.dbms.utils.DeleteChunk;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.NormalizedTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Cleanup the normalized tables, deleting unreferenced values from them
 */
public class MaintainNormalization {

	private ConnectionManager m_cm = null;
	private Connection m_con = null;
	private JobGroup m_jobGroup = null;
	private JobHistory m_jh = null;
	/**
	 * Stays -1 unless a failure is recorded, so -1 tells the caller that no step failed.
	 */
	private long jobHistoryId = -1;
	
	public MaintainNormalization(ConnectionManager cm, Connection con,  JobGroup jobGroup) {
		m_con = con;
		m_jobGroup = jobGroup;
		m_cm = cm;
	}
	
	
	/**
	 * Returns -1 on full success, otherwise the id of the job history that recorded the most
	 * recent failure; a failing table does not stop the later ones.
	 */
	protected long performNormalizationMaintain() {
		((ConnectionTimestamp) m_con).setActivatePres(true);
		Statement stmt = null;
		try {
			stmt = m_con.createStatement();
			DdmlFilesReader ddml = DdmlFilesReader.getInstance("pw");
			HashMap<String, ArrayList<Object[]>> tableColumns = ddml.getNormalizedTablesColumns();
			Iterator<String> keys = tableColumns.keySet().iterator();
		    // m_jh is still null here, so a creation failure is logged but no job records it, and
		    // -1 is returned.
		    String tmpTableName = createTemporaryTable(stmt);
		    if (tmpTableName == null) {
		    	return jobHistoryId;
		    }
		  
		    while (keys.hasNext()) {              
		      String normTableName = keys.next();
		      NormalizedTable normTable =  (NormalizedTable) ddml.getTable(normTableName, false);
		      // Tables that are unknown or have no clean flag are skipped without creating a job
		      // history.
		      if (normTable == null || !normTable.getCleanFlag()) {
		    	  continue;
		      }
		      Maintain.logger.fine("performing normalization maintenance on normalized table: " + normTableName);
		      String normTableShort = normTable.getShortcut();
		      // Each cleaned table gets its own job; a failed populate or delete marks it failed
		      // through reportNormalizationError and skips finishJob.
		      m_jh = m_jobGroup.getNewJobHistory(-1, normTableName, "NORMALIZE");  
		      if (!populateTempTable(stmt, tableColumns, normTableName, tmpTableName)) {
		    	  continue;
		      }
		      NormalizedCache nc = NormalizedCache.getCacheIfExists(normTable);
		      // The cache is marked refreshing before rows vanish and refreshed after both a
		      // failed and a successful delete.
		      if (nc != null) {
		    	  nc.setRefreashing(true);
		      }
		      if (!deleteUnreferencedRecords(m_con, m_cm.getPoolType("pw"), normTableName, normTableShort, tmpTableName)) {
		    	  if (nc != null) {
		    		  nc.refresh();
		    	  }
		    	  continue; 
		      }
		      if (nc != null) {
		    	  nc.refresh();
		      }
		      m_jh.finishJob();
		    }
		    // Reached only when no exception escapes the loop.
		    dropTempTable(stmt, tmpTableName);	  
		} catch(Throwable t) {
			Maintain.logger.log(Level.SEVERE, "2000302", null, null, t);
			try { 
				if (m_jh != null) {
					m_jh.updateJobFailed(t.getMessage());
					jobHistoryId = m_jh.getJobId();
				} else  {
					try {
						JobHistory jh = m_jobGroup.getNewJobHistory(-1, "MANAGER", "NORMALIZE"); 
						jh.updateJobFailed(t.getMessage());
						jobHistoryId = jh.getJobId();
					} catch (Exception tt) {
							
					}					
				}
			} catch(Exception tt) {
			
			}
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				// Commits whatever was deleted, whether or not an error occurred.
				m_con.commit();
			} catch (Exception ex) {		
			}
		}
		return jobHistoryId;
	}
	
	/**
	 * On Oracle the table is truncated before it is dropped; any SQL error is reported on the
	 * current job.
	 */
	private boolean dropTempTable(Statement stmt, String tempTableName) {
		try {
			String poolType = ((ConnectionTimestamp)m_con).getPoolType();
			if (poolType.equalsIgnoreCase("oracle")) { 
				stmt.executeUpdate("TRUNCATE TABLE " + tempTableName);
			}
			Maintain.logger.fine("Dropping table " + tempTableName);
			stmt.executeUpdate("DROP TABLE " + tempTableName);
		} catch (SQLException e) {
			Maintain.logger.warning("2000344", null, new Object[] {tempTableName}, e);
			reportNormalizationError(e.getMessage());
			return false;
		}
		return true;
	}
	
	
	
	/**
	 * Builds a condition such as, for shortcut "CTY", "CTY_ID > 0 AND NOT EXISTS (... where CTY_ID
	 * = ID)" and deletes the matching rows through DeleteChunk, at most 10000 keys per chunk.
	 */
	private boolean deleteUnreferencedRecords (Connection con, String poolType, String normTableName, String normTableShort, String tempTableName) {
		
		
		final int MAX_CHUNK_SIZE = 10000;
		String deleteStr = null;
		Statement stmt = null;
		try {
			// Only positive IDs are candidates, so rows with ID 0 or below are always kept.
			String whereClause = normTableShort + "_ID > 0 AND  " +
								" NOT EXISTS (SELECT DISTINCT 1 FROM " + tempTableName + " where " + normTableShort + "_ID = ID)";
			Maintain.logger.fine("about to delete table " + tempTableName);
			DeleteChunk.deleteInChunks(con, poolType, normTableName, whereClause, normTableShort + "_ID", MAX_CHUNK_SIZE);
			stmt = con.createStatement();
			// Emptying the scratch table keeps one table's IDs from protecting rows of the next
			// normalized table.
			stmt.executeUpdate("TRUNCATE TABLE " + tempTableName);
		} catch (SQLException e) {
			Maintain.logger.log(Level.SEVERE, "2000305", null, new Object[] {normTableName, deleteStr}, e);
			reportNormalizationError(e.getMessage());
			return false;
		} finally {
			if (stmt != null) {				
				try {
					stmt.close();
				}
				catch (SQLException sqle) {					
				}
			}
		}
		return true;
	}
	
	/**
	 * Does nothing when no job exists yet; otherwise it marks the job failed and keeps its id even
	 * if that update throws.
	 */
	private void reportNormalizationError(String  msg) {
		if (m_jh != null) {
			try {
				m_jh.updateJobFailed(msg);
			} catch (Exception e) {
				
			}
			jobHistoryId = m_jh.getJobId();
		}
	}

	/**
	 * Each entry holds the referencing Table at [0] and its Column at [1]; one INSERT ... SELECT
	 * DISTINCT copies that column's values into ID. Values shared by several columns are inserted
	 * more than once, which NOT EXISTS tolerates. The first failing insert stops the fill and
	 * returns false.
	 */
	private boolean populateTempTable(Statement stmt, HashMap<String, ArrayList<Object[]>> tableColumns, String normTableName,  String tmpTableName) {
		
		
		ArrayList<Object[]> columns = tableColumns.get(normTableName);
		for (int index = 0; index < columns.size(); index++) {
			Table currTab = (Table)columns.get(index)[0];					
			Column currCol = (Column)columns.get(index)[1];					
			String insertSqlStr = " INSERT INTO " + tmpTableName + "(ID) " +
							      "SELECT DISTINCT " + currCol.getName() + " ID FROM " + currTab.getName();
			try {
				int num = stmt.executeUpdate(insertSqlStr);
				Maintain.logger.fine("Inserted " + num + " rows to tmp table: " + tmpTableName + " from: " + currTab.getName());
			}
			catch(SQLException se) {
				Maintain.logger.log(Level.SEVERE, "2000342", null, new Object[] {normTableName, insertSqlStr}, se);
				reportNormalizationError(se.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * Drops any leftover table of the same name, ignoring errors, then creates it. Oracle gets a
	 * global temporary table whose rows survive commits; SQL Server gets a "#" table, which is
	 * local to the session. Returns null when the create or the index fails.
	 */
	private String createTemporaryTable(Statement stmt) throws PssInternalException {	
		String poolType = ((ConnectionTimestamp) m_con).getPoolType();
		String poolVer = ((ConnectionTimestamp) m_con).getPoolVersion();
		String tmpTableName = generateTemporaryTableName(poolType, poolVer);
		
		try {
			if (poolType.equalsIgnoreCase("oracle")) {
				//if already exists, truncate it
				stmt.executeUpdate("TRUNCATE TABLE "+ tmpTableName);
			}					
			stmt.executeUpdate("DROP TABLE " + tmpTableName);
		} catch (SQLException ex) {
		}

		try {
			String sqlStr;
			if (poolType.equalsIgnoreCase("oracle")) {
				sqlStr = "CREATE GLOBAL TEMPORARY TABLE " + tmpTableName + " (ID NUMBER(20)) ON COMMIT PRESERVE ROWS";
			} else {
				sqlStr = "CREATE TABLE " + tmpTableName + " (ID NUMERIC(20))" ;
			}
			stmt.executeUpdate(sqlStr);		
			// The index name is derived from the same thread hash, so each thread uses its own
			// name.
			String idxName = "TMP_IDX_"+Math.abs(Thread.currentThread().hashCode());
			stmt.executeUpdate("CREATE INDEX " + idxName + " ON " + tmpTableName + " (ID)");
			return tmpTableName;
		} catch (SQLException se) {
			Maintain.logger.log(Level.SEVERE, "2000303", null, null, se);
			reportNormalizationError(se.getMessage());
		}
		return null;
	}

	
    /**
     * Names depend on the current thread's hash code. On Oracle a hash of 42 gives
     * PW_TMP_MAINTAIN_42 and -42 gives PW_TMP_MAINTAIN_A42. On SQL Server the raw hash is kept,
     * giving #PW_TMP_MAINTAIN_-42. Any other DBMS throws InfraException.
     */
    public String generateTemporaryTableName(String dbms, String ver) throws PssInternalException {
        
        String tableName = null;
      if (dbms.equalsIgnoreCase("oracle")) {
        
        int tableNum = Thread.currentThread().hashCode();
        String tableNumStr = null;
        if (tableNum < 0)
        {
           tableNum = Math.abs(tableNum);
           tableNumStr = "A" + String.valueOf(tableNum);
        }
        else
           tableNumStr = String.valueOf(tableNum);
        tableName = "PW_TMP_MAINTAIN_" + tableNumStr;
      }
      else {
         if (dbms.equalsIgnoreCase("mssql"))
            tableName = "#PW_TMP_MAINTAIN_" + Thread.currentThread().hashCode();
         else
            throw new InfraException(null, "Unsupported DBMS found: " + dbms);
      }   
      return tableName;
    }
}
