/*
 * Persists a job group in the group table and creates the job history rows that belong to it.
 * getNewJobHistory gives each new job a reference to this group and an id from sg, and the job
 * then inserts its own row with the start status. updateStartTime and updateEndTime write the
 * group's timestamps. setFinished derives the group status from the lowest status among the
 * group's jobs. Each database method takes a pooled "pw" connection, commits, and returns the
 * connection in a finally block, letting SQL and pool exceptions reach the caller.
 */
package com.sydalia.shared.dbms.jobHistory;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.I3Time;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Describes a class that implements a persistent job group for the job history table <br>
 *
 */
public class PersistentJobGroup extends JobGroup
{

    /**
     * Creates a job group for the given alarm <br>
     * 
     * @param alarmId the alarm id of this job group
     * @throws ConnectionPoolException
     * @throws SQLException
     */
    protected PersistentJobGroup(int alarmId) throws ConnectionPoolException, SQLException
    {
        super(alarmId);
    }

    /**
     * Creates a job group with a known id and begin time <br>
     * 
     * @param alarmId the alarm id of this job group
     * @param id An id for that job group
     * @param beginTime The time when this job begins
     */
    public PersistentJobGroup(int alarmId, int id, Timestamp beginTime)
    {
        super(alarmId, id, beginTime);
    }

    /**
     * Update end time in database <br>
     * 
     * @throws SQLException
     * @throws ConnectionPoolException
     */
    public void updateEndTime() throws SQLException, ConnectionPoolException
    {
        // The end time is the clock shifted back by the configured hour offset, at 3.6E06
        // milliseconds per hour; an offset of 2 moves it 7,200,000 ms earlier. It is stored in the
        // field before the update runs, so it stays changed even if the update throws.
        endTime = new Timestamp((long) (I3Time.getTime() - 3.6E06 * HourOfOffSet.getHourOfOffSet()));
        String sqlStr = "UPDATE PW_PWJG_JOB_GROUP SET PWJG_END_TIMESTAMP = ?"
            + " WHERE PWJG_ID = ?";

        PreparedStatement pstmt = null;
        Connection con = null;
        try
        {
            con = cm.getConnection("pw");
            pstmt = con.prepareStatement(sqlStr);
            pstmt.setTimestamp(1, endTime);
            pstmt.setInt(2, m_id);
            // If no group row has this id, the update changes nothing and no error is raised.
            pstmt.executeUpdate();
            con.commit();
            logger.fine(
                "Updated end time of job group:"
                    + m_id
                    + " to "
                    + endTime.toString());
        }

        finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                }
                catch (SQLException sqle)
                {
                }
            }
            if (con != null)
                cm.freeConnection(con);
        }

    }

    /**
     * Set the job group status from the statuses of its jobs <br>
     * 
     * @throws SQLException
     * @throws ConnectionPoolException
     */
    public void setFinished() throws SQLException, ConnectionPoolException
    {
        PreparedStatement pstmt = null;
        String status = null;
        // a group is success only if all the job that belong to it were successful
        String getStatus =
            "SELECT {pss DECODE(MIN(PWJH_STATUS), 1,'FL',0,'ST','OK')} FROM "
                + "PW_PWJH_JOB_HISTORY"
                + " WHERE PWJH_PWJG_ID=?";
        String sqlStr =
            "UPDATE "
                + "PW_PWJG_JOB_GROUP"
                + " SET PWJG_STATUS = {pss cast(VARCHAR,?)}"
                + " WHERE PWJG_ID = ?";

        ConnectionTimestamp con = null;
        try
        {
            // The cast requires the pool to hand out ConnectionTimestamp connections; with any
            // other kind, a ClassCastException is thrown before any statement runs.
            con = (ConnectionTimestamp)cm.getConnection("pw");
            // Turned on before the statements with {pss ...} escapes are prepared, and turned off
            // again in the finally block, so the connection goes back to the pool with the flag
            // off.
            con.setActivatePres(true);

            // MIN picks the lowest job status. Any started job (0) gives 'ST'; otherwise any
            // failed job (1) gives 'FL'; any other minimum, such as 2 when all jobs finished,
            // gives 'OK'. For example, statuses 2, 1, 2 give a minimum of 1 and so 'FL'.
            pstmt = con.prepareStatement(getStatus);
            pstmt.setInt(1, m_id);
            ResultSet rset = pstmt.executeQuery();
            // MIN without GROUP BY returns a row even when the group has no jobs, so the default
            // below is used only if the query yields no row at all.
            if (rset.next())
            {
                status = rset.getString(1);
                logger.fine(
                    "Getting status for job group "
                        + m_id
                        + " is "
                        + status);
            }
            else
            {
                // default behavior!!
                status = "OK";
            }

            pstmt.close();
            pstmt = con.prepareStatement(sqlStr);
            pstmt.setString(1, status);
            pstmt.setInt(2, m_id);
            pstmt.executeUpdate();
            con.commit();
        }

        finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                }
                catch (SQLException sqle)
                {
                }
            }
            if (con != null)
            {
                con.setActivatePres(false);
                cm.freeConnection(con);
            }
        }

    }

    /**
     * create new job history <br>
     * 
     * @throws PssInternalException
     */
    public JobHistory getNewJobHistory(
        int instance,
        String tableName,
        String subProcess) throws PssInternalException
    {
        JobHistory jh = null;
        try
        {
            // Any exception from sg.next() or from the constructor is wrapped as InfraException.
            jh =
                new JobHistory(
                    this,
                    instance,
                    tableName,
                    subProcess,
                    sg.next());
        }
        catch (Exception e)
        {
            throw new InfraException(e, "Error creating new job history");
        }
        // createNew runs outside the try, so its own InfraException reaches the caller unwrapped.
        // It inserts the row with status ST and a begin time taken from the offset-shifted clock.
        jh.createNew(JobHistory.ST);
        return jh;
    }

    /**
     * Widens the int id to long, the type that JobHistory binds into the row's group id column.
     */
    public long getId()
    {
        return m_id;
    }

    /**
     * JobHistory.createNew binds this alarm id into the last column of each new history row.
     */
    public int getAlarmId()
    {
        return m_alarmId;
    }

    /**
     * Runs against a live "pw" database. Two groups, with alarm ids 14 and 6, get two jobs each:
     * group one ends with one finished and one failed job, group two with two finished jobs.
     */
    public static void main(String args[])
    {
        try
        {
            Timestamp startTime = new Timestamp(System.currentTimeMillis());
            ConnectionManager connectionManager =
                ConnectionManager.getInstance();
            Connection con = connectionManager.getConnection("pw");
            Statement stat = con.createStatement();
            ResultSet rs = null;

            PersistentJobGroup jg1 = new PersistentJobGroup(14);
            PersistentJobGroup jg2 = new PersistentJobGroup(6);

            JobHistory jh1 = jg1.getNewJobHistory(1, "TEST_TABLE");
            JobHistory jh2 = jg1.getNewJobHistory(2, "TEST_TABLE");
            JobHistory jh3 = jg2.getNewJobHistory(1, "TEST_TABLE");
            JobHistory jh4 = jg2.getNewJobHistory(2, "TEST_TABLE");

            jh1.setDataStartTime(startTime);
            jh1.setDataEndTime(new Timestamp(startTime.getTime() + 86400000L));
            jh1.setRowsProcessed(1000);
            jh1.setFileName("Test.file");
            jh1.finishJob();
            jh2.updateJobFailed("TEST ERROR!!!");

            jh3.setRowsProcessed(50);
            jh4.setRowsProcessed(50);
            jh3.finishJob();
            jh4.finishJob();

            jg1.updateEndTime();
            jg2.updateEndTime();

            con.commit();

            int status1;
            rs =
                stat.executeQuery(
                    "SELECT MIN(PWJH_STATUS) FROM "
                        + "PW_PWJH_JOB_HISTORY"
                        + " WHERE PWJH_PWJG_ID = "
                        + jg1.getId());
            rs.next();
            status1 = rs.getInt(1);
            rs.close();

            // Group one's lowest status must be FL (1), since its failed job ranks below the
            // finished job's OK (2). A mismatch prints a message and exits with code 0.
            if (status1 != JobHistory.FL)
            {
                System.out.println(
                    "ERROR status is "
                        + status1
                        + " instead of "
                        + JobHistory.FL);
                System.exit(0);
            }

            int status2;
            rs =
                stat.executeQuery(
                    "SELECT MIN(PWJH_STATUS) FROM "
                        + "PW_PWJH_JOB_HISTORY"
                        + " WHERE PWJH_PWJG_ID = "
                        + jg2.getId());
            rs.next();
            status2 = rs.getInt(1);
            rs.close();

            // Both jobs of group two finished, so their minimum must be OK (2).
            if (status2 != JobHistory.OK)
            {
                System.out.println(
                    "ERROR status is "
                        + status2
                        + " instead of "
                        + JobHistory.OK);
                System.exit(0);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Update start time of job group, useful when restart the job <br>
     * 
     * @throws SQLException
     */
    public void updateStartTime(Timestamp startTime)
        throws SQLException, ConnectionPoolException
    {
        // The new start time is kept in memory before the update runs, so it stays changed even if
        // the update throws.
        m_beginTime = startTime;
        String sqlStr =
            "UPDATE PW_PWJG_JOB_GROUP SET PWJG_BEGIN_TIMESTAMP = ?"
                + " WHERE PWJG_ID = ?";

        PreparedStatement pstmt = null;
        ConnectionTimestamp con = null;
        try
        {
            con = (ConnectionTimestamp)cm.getConnection("pw");
            pstmt = con.prepareStatement(sqlStr);
            pstmt.setTimestamp(1, startTime);
            pstmt.setInt(2, m_id);
            pstmt.executeUpdate();
            con.commit();
        }

        finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                }
                catch (SQLException sqle)
                {
                }
            }
            if (con != null)
                cm.freeConnection(con);
        }
    }

}
