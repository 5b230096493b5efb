/*
 * Keeps the job histories of one job group in a list in memory and writes them to the database
 * only when the group is finished. The JobGroup constructor inserts the group row at creation;
 * getNewJobHistory then adds histories to the list, and setFinished batch-inserts them all and
 * updates the group's status and end time in one transaction. getCurrentJobHistoryRowset renders
 * the histories as an XML rowset from a copy of the list taken under the object's lock, the same
 * lock getNewJobHistory uses to add.
 */
package com.sydalia.shared.dbms.jobHistory;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.I3Time;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.jdom.Element;

public class InMemoryJobGroup extends JobGroup {

  /**
   * Guarded by synchronized(this) where entries are added or copied; holds every history handed
   * out since the group was created.
   */
  private final ArrayList<InMemoryJobHistory> m_jobHistArray = new ArrayList<InMemoryJobHistory>(500);

  protected InMemoryJobGroup(int alarmId) throws ConnectionPoolException, SQLException {
    super(alarmId);
  }

  /**
   * Only the field changes; no row is updated here. The hour offset is converted to milliseconds,
   * so an offset of 2 moves the time back by 7,200,000 ms.
   */
  public void updateEndTime(){
    endTime = new Timestamp((long)(I3Time.getTime() - (HourOfOffSet.getHourOfOffSet() * 3600000.0d)));
  }
  
  /**
   * Runs the batch insert and the group update on one connection with auto-commit off, so both
   * reach the database together at the commit; if either throws, commit is skipped and the finally
   * block still releases the statements and the connection.
   */
  public void setFinished() throws SQLException, ConnectionPoolException {
    PreparedStatement insertStmt = null;
    PreparedStatement updateStmt = null;
    ConnectionTimestamp con = null;
    try{
      con = (ConnectionTimestamp)cm.getConnection("pw");
      // Reset to false in the finally block before the connection goes back to the pool.
      con.setActivatePres(true);
      con.setAutoCommit(false);
      
      insertStmt = con.prepareStatement(InMemoryJobHistory.getInsertText());
      // Starts at the largest int so the first history's status becomes the minimum, and an empty
      // list leaves it unchanged.
      int minStatus = Integer.MAX_VALUE;
      for (InMemoryJobHistory imjh : m_jobHistArray){
        imjh.setInsertParameters(insertStmt);
        insertStmt.addBatch();
        if (imjh.m_status < minStatus){minStatus = imjh.m_status;}
      }
      insertStmt.executeBatch();    
      
      updateStmt = con.prepareStatement("UPDATE PW_PWJG_JOB_GROUP SET PWJG_STATUS = ? , PWJG_END_TIMESTAMP = ? WHERE PWJG_ID = ?");
      // Status 2 is finished, 1 failed and 0 started, so the lowest status decides: statuses 2, 1,
      // 2 give minimum 1 and FAILED, statuses 2, 2 give OK, and a job still started also makes the
      // group FAILED.
      if ((minStatus == 2) || (minStatus == Integer.MAX_VALUE))
        updateStmt.setString(1, JobGroup.OK); // all ok or empty
      else
        updateStmt.setString(1, JobGroup.FAILED); // some failed
      // Computed here rather than taken from the endTime field set by updateEndTime.
      Timestamp ts = new Timestamp((long)(I3Time.getTime() - (HourOfOffSet.getHourOfOffSet() * 3600000.0d)));
      updateStmt.setTimestamp(2, ts);
      updateStmt.setInt(3, m_id);
      updateStmt.executeUpdate();
      con.commit();
    }
    finally{
      if (insertStmt != null)
        try {insertStmt.close();} catch(SQLException exp){/* ignore */}
      if (updateStmt != null)
        try {updateStmt.close();} catch(SQLException exp){/* ignore */}
      if (con != null) {
      	con.setActivatePres(false);
      	cm.freeConnection(con);
      }    
    }
  }
  
  /**
   * The id comes from the shared sequence generator before the lock is taken, so only the list add
   * is synchronized; any sequence failure becomes a RuntimeException. The history is not written
   * until setFinished.
   */
  public JobHistory getNewJobHistory(int instance, String tableName, String subProcess){
    long jobHistId=0;
    try {
      jobHistId = sg.next();
    }
    catch(Exception exp){
      throw new RuntimeException(
          new StringBuffer().append("Failed to increment JobHistory sequence due to: ")
          .append(exp.getMessage())
          .toString(), exp);
    }
      
    InMemoryJobHistory jh = new InMemoryJobHistory(this, instance, tableName, subProcess, jobHistId);
    synchronized(this){
      m_jobHistArray.add(jh);
    }
    return jh;
  }
  
  public long getId() {
    return m_id;
  }

  public int getAlarmId() {
    return m_alarmId;
  }

  /**
   * Manual check using two PersistentJobGroup instances: the first has one failed history, so its
   * minimum stored status should be 1, and the second has only finished ones, so it should be 2. A
   * mismatch prints a message and exits with code 0.
   */
  public static void main(String[] args) {
    try {
      Timestamp startTime = new Timestamp(System.currentTimeMillis());
      // obtain connection pool
      ConnectionManager connectionManager = ConnectionManager.getInstance();
      Connection con = connectionManager.getConnection("pw");
      Statement stat = con.createStatement();
      ResultSet rs = null;

      // TEST PersistentJobGroup INSERT NEW AND UPDATE
      PersistentJobGroup jg1 = new PersistentJobGroup(14);
      PersistentJobGroup jg2 = new PersistentJobGroup(6);

      // get job histories for each
      JobHistory jh1 = jg1.getNewJobHistory(1, "TEST_TABLE");
      JobHistory jh2 = jg1.getNewJobHistory(2, "TEST_TABLE");
      JobHistory jh3 = jg2.getNewJobHistory(1, "TEST_TABLE");
      JobHistory jh4 = jg2.getNewJobHistory(2, "TEST_TABLE");

      // finish/fail job histories
      jh1.setDataStartTime(startTime);
      jh1.setDataEndTime(new Timestamp(startTime.getTime() + 86400000));
      jh1.setRowsProcessed(1000);
      jh1.setFileName("Test.file");
      jh1.finishJob();
      jh2.updateJobFailed("TEST ERROR!!!");
      jh3.setRowsProcessed(50);
      jh4.setRowsProcessed(50);
      jh3.finishJob();
      jh4.finishJob();

      // update job groups
      jg1.updateEndTime();
      jg2.updateEndTime();

      con.commit();

      // check min status of the job histories of each group
      rs = stat.executeQuery("SELECT MIN(PWJH_STATUS) FROM PW_PWJH_JOB_HISTORY WHERE PWJH_PWJG_ID = " + jg1.getId());
      rs.next();
      int status = rs.getInt(1);
      rs.close();

      // the first group holds a failed job
      if (status != 1) {
        System.out.println("ERROR status is " + status + " instead of " + 1);
        System.exit(0);
      }

      rs = stat.executeQuery("SELECT MIN(PWJH_STATUS) FROM PW_PWJH_JOB_HISTORY WHERE PWJH_PWJG_ID = " + jg2.getId());
      rs.next();
      status = rs.getInt(1);
      rs.close();

      // all jobs of the second group finished
      if (status != 2) {
        System.out.println("ERROR status is " + status + " instead of " + 2);
        System.exit(0);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Unlike the histories, the begin time is written and committed at once on its own connection.
   */
  public void updateStartTime(Timestamp startTime) throws SQLException, ConnectionPoolException {
    m_beginTime = startTime;
    String sqlStr = "UPDATE PW_PWJG_JOB_GROUP SET PWJG_BEGIN_TIMESTAMP = ? WHERE PWJG_ID = ?";
    java.sql.PreparedStatement pstmt = null;
    ConnectionTimestamp con = null;
    try {
    	con=(ConnectionTimestamp)cm.getConnection("pw");
      pstmt = con.prepareStatement(sqlStr);
      pstmt.setTimestamp(1, startTime);
      pstmt.setInt(2, m_id);
      pstmt.executeUpdate();
      con.commit();
    }
    finally {
      
      if (pstmt != null) {
        try {
          pstmt.close();
        }
        catch (SQLException e) {
          // ignore
        }
      }
    	if(con!=null){
    		cm.freeConnection(con);
    	}
    }
  }

  /**
   * Rows are built outside the lock from the copy, so histories added meanwhile appear only on the
   * next call.
   */
  public Element getCurrentJobHistoryRowset(boolean shouldFilter,
                                            String sortColumn,
                                            boolean isDescending)
    throws PssInternalException {
    
    Element rowsetElement=new Element("rowset");
    int rowNum=0;
    ArrayList<InMemoryJobHistory> snapshotList = null;
    synchronized(this){
      snapshotList = new ArrayList<InMemoryJobHistory>(m_jobHistArray.size());
      snapshotList.addAll(m_jobHistArray);
    }
    
    int rows=0;
    for (InMemoryJobHistory imjh : snapshotList){
      if (shouldFilter){
        // only started and failed jobs are listed
        if (imjh.getJobStatus() > 1){continue;}
      }
      Element rowElement = new Element("row");
      rowsetElement.addContent(rowElement);
      rowNum++;
      // rownum counts only rows that were output, starting at 1.
      rowElement.setAttribute("rownum", String.valueOf(rowNum));
      rowElement.setAttribute("filled", "false");
      imjh.format(rowElement);
      // The check comes after the row is added and rows starts at 0, so the break happens on the
      // 1201st row and at most 1201 rows are returned.
      if (rows++ == 1200){break;}
    }
    return rowsetElement;
  }
}
