package com.sydalia.shared.dbms.jobHistory;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.partition.NonStatTablePartitionHandler;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.time.I3Time;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Describes a class that adds job history interface for PW <br>
 *
 */
public class JobHistory
{

    public static final int STRING_MAX_SIZE = 2000;
    /**
     * Possible job status <br>
     */
    public final static int ST = 0;
    public final static int FL = 1;
    public final static int OK = 2;
    public final static int FR = 3;
    public final static int EM = 4;

    /**
     * we need a way to represent no real table <br>
     */
    public static final String NO_TABLE = "N/A";

    public static final int NO_INSTANCE = -1;

    /**
     * the job history unique id <br>
     */
    protected final long m_id;

    /**
     * The job group that contains this jobHistory <br>
     */
    protected final JobGroup m_jg;

    /**
     * The instance id for which the activity is performed <br>
     */
    protected int m_instance = NO_INSTANCE;

    /**
     * The timestamp of job start <br>
     */
    protected Timestamp m_beginTime = null;

    /**
     * The timestamp when the job has finished <br>
     */
    protected Timestamp m_endTime = null;

    /**
     * the table of the job <br>
     */
    protected String m_tableName = null;

    /**
     * The name of the actual process that created this extract processing <br>
     */
    protected String m_subProcess = null;

    /**
     * First data start time that was included in the record <br>
     */
    protected Timestamp m_beginDataTime = null;

    /**
     * Last data end time that was included in the record <br>
     */
    protected Timestamp m_endDataTime = null;

    /**
     * the status of the job <br>
     */
    protected int m_status = ST;

    /**
     * number of rows processed <br>
     */
    protected int m_rowsProcessed = 0;

    /**
     * the error message for failjob <br>
     */
    protected String m_errorMsg = null;

    /**
     * file name that processed in this job <br>
     */
    protected String m_fileName = null;

    /**
     * connection manager <br>
     */
    private ConnectionManager m_cm = null;

    protected Logger logger =
        LogService.loadLogger(
            "com.sydalia.shared.dbms.jobHistory" ,
            null,
            "IN" ,
            "INBA" ,
            null,
            null,
            false,
            null);

    /**
     * Creates a job history of the given job group
     */
    public JobHistory(JobGroup jg, int instance, String tableName, String subProcess, long jhId)
    {
        m_jg = jg;
        m_id = jhId;
        m_instance = instance;
        m_tableName = tableName;
        m_subProcess = subProcess;
    }

    /**
     * Inserts the row for this job with the given status and stamps begin and end time with the
     * offset-adjusted current time when they are unset. The connection manager obtained here is
     * kept in m_cm, so updateChanges must not run before this method.
     */
    public void createNew(int status) throws PssInternalException 
    {
        m_status = status;

        Connection con = null;
        try
        {
            m_cm = ConnectionManager.getInstance();
            con = m_cm.getConnection("pw");
        }
        catch (Exception e)
        {
            throw new InfraException(e, "Error creating job history");
        }

        //
        // current time shifted back by the configured hour offset
        //
        Timestamp currentTime = new Timestamp((long) (I3Time.getTime() - 3.6E06 * HourOfOffSet.getHourOfOffSet()));

        String sqlText =
            "INSERT INTO PW_PWJH_JOB_HISTORY (PWJH_ID, PWJH_PWJG_ID, "
                + "PWJH_PWII_ID, PWJH_BEGIN_TIMESTAMP, PWJH_PROCESSED_OBJECT, "
                + "PWJH_DATA_START_TIMESTAMP, PWJH_DATA_END_TIMESTAMP, PWJH_END_TIMESTAMP, "
                + "PWJH_STATUS,PWJH_ROWS_PROCESSED,PWJH_SUB_PROCESS, PWJH_PWSE_ID) "
                + "VALUES (?,?,?,?,?,NULL,NULL,NULL,?,0,?, ?)";

        PreparedStatement pstmtInsert = null;
        try
        {
            pstmtInsert = con.prepareStatement(sqlText);
            pstmtInsert.setLong(1, m_id);
            pstmtInsert.setLong(2, m_jg.getId());

            // A negative instance, such as NO_INSTANCE, is stored as SQL NULL rather than as -1.
            if (m_instance < 0)
                pstmtInsert.setNull(3, java.sql.Types.INTEGER);
            else
                pstmtInsert.setInt(3, m_instance);

            // Begin and end are set only when still null, so values already on the object are
            // kept; the end time starts equal to the begin time until a finish method replaces it.
            if (m_beginTime == null)
                m_beginTime = currentTime;
            if (m_endTime == null)
                m_endTime = currentTime;

            pstmtInsert.setTimestamp(4, m_beginTime);
            pstmtInsert.setString(5, m_tableName);
            
            pstmtInsert.setInt(6, status);
            if (m_subProcess != null)
                pstmtInsert.setString(7, m_subProcess);
            else
                pstmtInsert.setNull(7, java.sql.Types.VARCHAR);
            pstmtInsert.setInt(8, m_jg.getAlarmId());
			JobHistoryPartitionManager manager = JobHistoryPartitionManager.getInstance();
            // The cached high value is shared by every job history in the process; null is treated
            // the same as a begin time past the last partition.
            Timestamp lastPart = manager.getLastPartitionHighValue();
            // the row is inserted only once a partition covering its begin time exists
            if ( lastPart == null || !m_beginTime.before( lastPart ) )
			{
		         	// The partition bound is one second after the end of the begin day in local
		         	// time, so a job that begins at 14:30 on a given day gets a partition that
		         	// holds that whole day.
		         	Timestamp partitionEndTime = DateUtil.addSecs( DateUtil.getEndOfDayInLocalTime( m_beginTime), 1  );
					logger.fine("Trying to create a new partition until : " + partitionEndTime);
					// When partition creation returns false, the insert is skipped without an
					// error and the method still commits, so no row exists for this id.
					if ( NonStatTablePartitionHandler.createPartition("PW_PWJH_JOB_HISTORY", partitionEndTime, con ))
					{
						JobHistoryPartitionManager.getInstance().setLastPartitionHighValue( partitionEndTime );
						logger.fine("Set last partition high value to: " + partitionEndTime);				
						// The cached value is advanced before the insert, so later jobs on the
						// same day take the plain insert path.
						pstmtInsert.executeUpdate();						
					}
            }
            else
            {
        		pstmtInsert.executeUpdate();						
            }
        	pstmtInsert.close();
            con.commit();
            m_cm.freeConnection(con);
        }
        catch (Exception e)
        {
            // The close error is swallowed so that the original cause is the one rethrown.
            try{if (pstmtInsert != null) pstmtInsert.close();}catch(SQLException sqle){}
            m_cm.freeConnection(con);
            throw new InfraException(e, "create failed");
        }
    }

    /**
     * Updates in PW job history table for this job. After job start all will be update but the begin time and end time <br>
     * 
     * @throws PssInternalException
     */
    public void updateChanges() throws PssInternalException
    {

        // A negative id means there is no stored row, so nothing is written.
        if (m_id < 0)
            return;

        Connection con = null;
        try
        {
            con = m_cm.getConnection("pw");
        }
        catch (ConnectionPoolException ex)
        {
            throw new InfraException(ex, "Cannot get connection");
        }

        StringBuffer sqlText = new StringBuffer("UPDATE PW_PWJH_JOB_HISTORY ");
        // On an mssql pool the update asks for row locking, limiting the lock to this job's row.
        if(m_cm.getPoolType("pw").equals("mssql"))
        {
        	sqlText.append("WITH (ROWLOCK) ");
        }

        sqlText.append("SET PWJH_PWII_ID = ?, PWJH_END_TIMESTAMP = ?, PWJH_PROCESSED_OBJECT = ?,");
        sqlText.append("PWJH_SUB_PROCESS = ?, PWJH_DATA_START_TIMESTAMP = ?, PWJH_DATA_END_TIMESTAMP = ?, ");
        sqlText.append("PWJH_STATUS = ?, PWJH_ROWS_PROCESSED = ?, PWJH_ERROR_MESSAGE = ?,");
        sqlText.append("PWJH_FILE_NAME = ? WHERE PWJH_ID = ? ");

        PreparedStatement pstmt = null;
        try
        {
            // The parameter index is advanced with each bind, so the order of the set calls must
            // match the order of the columns in the SQL above.
            int i = 0;
            pstmt = con.prepareStatement(sqlText.toString());
            if (m_instance < 0)
                pstmt.setNull(++i, java.sql.Types.INTEGER);
            else
                pstmt.setInt(++i, m_instance);

            if (m_endTime == null)
                pstmt.setNull(++i, java.sql.Types.TIMESTAMP);
            else
                pstmt.setTimestamp(++i, m_endTime);
            pstmt.setString(++i, m_tableName);
            pstmt.setString(++i, m_subProcess);
            pstmt.setTimestamp(++i, m_beginDataTime);
            pstmt.setTimestamp(++i, m_endDataTime);
            pstmt.setInt(++i, m_status);
            pstmt.setInt(++i, m_rowsProcessed);
            // The message is capped at 666 characters here as well, since m_errorMsg can be
            // assigned without going through setErrorMessage.
            if (m_errorMsg != null && m_errorMsg.length() > 666)
                m_errorMsg = m_errorMsg.substring(0, 666);
            pstmt.setString(++i, m_errorMsg);
            pstmt.setString(++i, m_fileName);
            pstmt.setLong(++i, m_id);
            pstmt.execute();
            pstmt.close();
            con.commit();
            m_cm.freeConnection(con);
        }
        catch (SQLException sqlEE)
        {
            try
            {
                if (pstmt != null)
                    pstmt.close();					
            }
            catch (SQLException sqle)
            {
            }
            m_cm.freeConnection(con);
            throw new InfraException(sqlEE, "create failed");
        }
    }

    /**
     * A simple setter for this job's instance /table(the instance that the job is running against) <br>
     * 
     * @param instance the instance id for this job
     */
    public void setInstanceId(int instance)
    {
        m_instance = instance;
    }

    /**
     * Set the table that this job is running against <br>
     * 
     * @param table this jobHistory's table/product
     */
    public void setTableName(String table)
    {
        m_tableName = table;
    }

    /**
     * A simple setter for this job's data start time <br>
     * 
     * @param dataStartTime this jobHistory's data start time
     */
    public void setDataStartTime(Timestamp dataStartTime)
    {
        m_beginDataTime = dataStartTime;
    }

    /**
     * A simple setter for this job's data end time <br>
     * 
     * @param dataEndTime this jobHistory's data end time
     */
    public void setDataEndTime(Timestamp dataEndTime)
    {
        m_endDataTime = dataEndTime;
    }

    /**
     * Update this job's status <br>
     * 
     * @param status - the new status of this job <br>
     */
    public void setStatus(int status) throws PssInternalException
    {
        m_status = status;
        updateChanges();
    }

    /**
     * Update this job's number of rows processed <br>
     * 
     * @param rowsProcessed- the number of rows processed
     */
    public void setRowsProcessed(int rowsProcessed)
    {
        m_rowsProcessed = rowsProcessed;
    }

    /**
     * Update this job's file name <br>
     * 
     * @param fileName- the name of the file that processed
     */
    public void setFileName(String fileName)
    {
        m_fileName = fileName;
    }

    /**
     * A simple setter for this extract sub process name <br>
     * 
     * @param subProcess the actual process name
     */
    public void setSubProcess(String subProcess)
    {
        m_subProcess = subProcess;
    }

    /**
     * Sets this job's error message, truncated to 666 characters <br>
     * 
     * @param errorMessage the error message
     */
    public void setErrorMessage(String errorMessage)
    {
        // A null message is substituted only when the status is already FL. updateJobFailed calls
        // this before it sets FL, so there a null message is stored as null unless an earlier call
        // had set FL.
        if (errorMessage == null)
        {
            if (m_status == FL)
                m_errorMsg = "No error message";
        }
        else if (errorMessage.length() > 666)
        {
            m_errorMsg = errorMessage.substring(0, 666);
        }
        else
        {
            m_errorMsg = errorMessage;
        }
    }

    /**
     * Finish the job - set the end time and update the status
     * 
     * @throws PssInternalException
     */
    public void finishJob() throws PssInternalException
    {
        // A successful finish clears any earlier error message before it is written.
        m_errorMsg = null;
        m_endTime = new Timestamp((long) (I3Time.getTime() - 3.6E06 * HourOfOffSet.getHourOfOffSet()));
        setStatus(OK);
    }

    /**
     * Finish job and update that it failed <br>
     * 
     * @param errorMessage
     * @throws PssInternalException
     */
    public void updateJobFailed(String errorMessage) throws PssInternalException
    {
        setErrorMessage(errorMessage);
        m_endTime = new Timestamp((long) (I3Time.getTime() - 3.6E06 * HourOfOffSet.getHourOfOffSet()));
        setStatus(FL);
    }

    /**
     * A simple getter for m_rowsProcessed <br>
     * 
     * @return the number of rows that were processed by this job
     */
    public int getRowsProcessed()
    {
        return m_rowsProcessed;
    }

    /**
     * A simple getter for ID <br>
     * 
     * @return the ID of this job history
     */
    public long getJobId()
    {
        return m_id;
    }

    /**
     * A simple getter for status <br>
     * 
     * @return the status of this job history
     */
    public int getJobStatus()
    {
        return m_status;
    }

    /**
     * A simple getter for the job group <br>
     * 
     * @return the job group of this job history
     */
    public JobGroup getJobGroup()
    {
        return m_jg;
    }

}
