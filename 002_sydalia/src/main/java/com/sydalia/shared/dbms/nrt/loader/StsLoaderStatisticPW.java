/*
 * Loads one time slice of statistics rows through a prepared insert and stamps every row with the
 * hour group of the slice start. When the load class supplies creation text, a temporary table is
 * emptied or created before the insert is prepared. Before commit, each snapshot table the load
 * class lists is filled and, on request, the table is registered for summarizing. The slice
 * timestamp is computed once and is both data start and data end for the main job history and for
 * every snapshot job history.
 */
package com.sydalia.shared.dbms.nrt.loader;

import com.sydalia.pw.summary.StsSummaryController;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobGroup;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobHistory;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.pw.HourGroupsManager;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsEntryProperties;
import com.sydalia.shared.util.time.PsDateFormat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;

public class StsLoaderStatisticPW extends StsLoaderPW
{

    private final int m_context;
    private final int m_hourGroupId;
    private final Timestamp m_sliceTimestamp;

    /**
     * Create new StsLoaderStatisticPW
     * @param conn
     * @param properties
     * @param columns
     * @param lci
     * @param imjh
     */
    protected StsLoaderStatisticPW(
    		Connection conn, 
    		StsEntryProperties properties, 
    		String[] columns,
    		LoadClassInterface lci, 
    		InMemoryJobHistory imjh) throws PssInternalException
	{
        // The superclass must run first, because m_sliceStartTime, m_jobHistory and the other
        // inherited fields used below come from it.
        super(conn, properties, columns, lci, imjh);
		m_context = properties.getEntityId();
		// The hour group and the timestamp are derived once per loader, so all rows of the slice
		// share them.
		m_hourGroupId = HourGroupsManager.getInstance().getHourGroupIdOfGMT(m_sliceStartTime);
		m_sliceTimestamp = PsDateFormat.getTimestampGMT(m_sliceStartTime);
        m_jobHistory.setDataStartTime(m_sliceTimestamp);
        m_jobHistory.setDataEndTime(m_sliceTimestamp);
    }

    @Override
    protected PreparedStatement prepareInsertStatement() throws PssInternalException
	{
        String createTempText = m_lci.getCreateTemporaryTableText();
        if (createTempText != null)
		{
            Statement creStmt = null;
            try
			{
				creStmt = m_conn.createStatement();
                // The name comes from getTempTableName, for example PW_TECO_IN_CORR_S becomes
                // TMP_TECO_IN_CORR_S.
                creStmt.execute("TRUNCATE TABLE " + getTempTableName(m_tableName));
            }
            catch (SQLException se)
			{
                // error 4701: the temporary table does not exist yet, so create it
                if (se.getErrorCode() != 4701)
				{
                    // Any other error code aborts the prepare, so only the missing-table case
                    // reaches table creation.
                    throw new InfraException(se, "prepare failed");
                } 
                else try
				{
					if(creStmt != null)
					{
						creStmt.execute(createTempText);
					}
                }
                catch (SQLException e2)
				{
                    throw new InfraException(e2, "prepare failed");
                }
            }
            finally
			{
				if(creStmt!=null)
				{
					try{ creStmt.close(); } catch(Exception e){}
				}
			}
        }
        // The superclass prepares the insert only after the temporary table is ready.
        return super.prepareInsertStatement();
    }

    /* (non-Javadoc)
     * @see com.sydalia.shared.dbms.nrt.loader.StsLoaderPW#addRow(java.lang.String[])
     */
    @Override
    public void addRow(String[] data) throws PssInternalException
	{
        try
		{
			// Hour Group
            m_insertStatement.setInt(2, m_hourGroupId);
        } catch (SQLException se)
		{
        	// On failure the statement is closed and checkMissingPartition inspects the error
        	// before the generic add failure is thrown.
        	try { m_insertStatement.close(); }
        	
        	catch ( SQLException ignore ) { /* ignored */} 
        	checkMissingPartition(se);
            throw new InfraException(se, "add failed");
        }
        
        super.addRow(data);
    }    
    
    @Override
    protected void doPreCommit() throws SQLException, PssInternalException
	{
		StsSummaryController sc = StsSummaryController.getInstance();

        HashMap<String, String> snapshotsMap = m_lci.getSnapshotTables();
        // Each entry maps a snapshot table name to the insert-select SQL that fills it. The
        // generated load classes return an empty map and false from hasSummary, so this method
        // does nothing for them.
        if (snapshotsMap.size() > 0)
		{
            String tableName, insertSelectText;
            for (Iterator iter = snapshotsMap.keySet().iterator(); iter.hasNext();)
			{
                tableName = (String) iter.next();
                insertSelectText = snapshotsMap.get(tableName);
                loadSnapShotTable(tableName, insertSelectText, m_jobGroup);
            }
        }
        if (m_lci.hasSummary())
		{
			sc.addLoadedTable(m_tableName, m_context, m_sliceStartTime, m_receivedTime, m_conn);
        }
	}

    /**
     * @param tableName
     * @param insertSelectText
     * @param imjg
     * @throws SQLException
     * @throws PssInternalException
     */
    private void loadSnapShotTable(String tableName, String insertSelectText, InMemoryJobGroup imjg) throws SQLException, PssInternalException
	{
        // Each snapshot table gets its own SNAPSHOT job history in the shared job group, covering
        // the same single slice instant.
        JobHistory jobHistory = imjg.getNewJobHistory(m_context, tableName, "SNAPSHOT");
        Statement st = null;
        try
		{
            jobHistory.setDataStartTime(m_sliceTimestamp);
            jobHistory.setDataEndTime(m_sliceTimestamp);
            st = m_conn.createStatement();
            int rowsInserted = st.executeUpdate(insertSelectText);
            jobHistory.setRowsProcessed(rowsInserted);
            jobHistory.finishJob();

        } catch (SQLException se)
		{
            // The job is marked failed before the error is rethrown, so the failure is recorded
            // even though the exception escapes.
            jobHistory.updateJobFailed(se.getMessage());
			checkMissingPartition(se, tableName);
            throw new InfraException(se, "Failed to load snapshot table "+tableName);
        }
        finally
		{
			if(st != null)
			{
				st.close();
			}
		}
    }
    
    public static String getTempTableName(String tableName)
	{
		if (StsLoaderPW.getPwDbmsType().equals("oracle"))
		{
			// This drops the first three characters of the name, so PW_TEST_IN_STS_S gives
			// TMP_TEST_IN_STS_S on Oracle and #TMP_TEST_IN_STS_S otherwise. Names shorter than
			// three characters throw.
			return "TMP_" + tableName.substring(3);
		}
		else
		{
			return "#TMP_" + tableName.substring(3);
		}
   
    }
}
