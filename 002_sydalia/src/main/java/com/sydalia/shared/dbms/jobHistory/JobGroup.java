/*
 * Base for job groups, holding the id, alarm id and begin time and sharing one sequence generator
 * and connection manager across all groups, created lazily by initStaticMembers. The protected
 * constructor takes a new id from the sequence and inserts the group row; the public one wraps an
 * existing group without touching the database. produce picks an InMemoryJobGroup for alarm ids
 * the in-memory holder lists and a PersistentJobGroup otherwise; subclasses supply history
 * creation, end-time update and finishing.
 */
package com.sydalia.shared.dbms.jobHistory;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.utils.SequenceGenerator;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.time.I3Time;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public abstract class JobGroup {
  /**
   * A group created for this value is inserted with status OK instead of STARTED.
   */
  public static final int NO_ALARM = -1; 
  /**
   * Codes stored in PWJG_STATUS and shown in history rows.
   */
  public static final String STARTED="ST";
  public static final String FAILED="FL";
  public static final String OK="OK";
  public static final String FIRST_RUN = "FR";
  public static final String EMPTY = "EM";
  
  protected Logger logger = LogService.loadLogger("com.sydalia.shared.dbms.jobHistory", null, "IN", "INBA", null, null, false, null);
  
  /**
   * Set once by initStaticMembers and shared by every group and history.
   */
  protected static SequenceGenerator sg = null;
  protected static ConnectionManager cm = null;
  
  protected final int m_id;
  protected final int m_alarmId;
  protected Timestamp m_beginTime = null;
  protected Timestamp endTime = null;
  
  /**
   * initStaticMembers must run first because sg and cm are used for the id and for the insert. The
   * sequence value is cast to int.
   */
  protected JobGroup(int alarmId) throws ConnectionPoolException, SQLException {
    initStaticMembers();
    m_alarmId = alarmId;
    m_id =(int) sg.next();
    m_beginTime = new Timestamp((long)(I3Time.getTime() - (HourOfOffSet.getHourOfOffSet() * 3600000.0d)));
    createNew(alarmId);
  }
  
  /**
   * No id is drawn and no row inserted, so the caller supplies the values of an existing group.
   */
  public JobGroup(int alarmId, int id, Timestamp beginTime){
    initStaticMembers();
    m_alarmId = alarmId;
    m_beginTime = beginTime;
    m_id = id; 
  }
  
  /**
   * Inserts only id, alarm id, begin time and status; InMemoryJobGroup.setFinished later sets the
   * final status and end time.
   */
  private void createNew(int alarmId) throws SQLException, ConnectionPoolException{
    String sqlStr = "INSERT INTO PW_PWJG_JOB_GROUP (PWJG_ID, PWJG_PWSE_ID, PWJG_BEGIN_TIMESTAMP,PWJG_STATUS) VALUES(?,?,?,?)";
    java.sql.PreparedStatement pstmt = null;
    Connection con = null;
    try {
      con=cm.getConnection("pw");
      pstmt = con.prepareStatement(sqlStr);
      pstmt.setInt(1, m_id);
      pstmt.setInt(2, alarmId);
      pstmt.setTimestamp(3, m_beginTime);
      if (alarmId != NO_ALARM)
        pstmt.setString(4, JobGroup.STARTED);
      else
        pstmt.setString(4, JobGroup.OK);
      pstmt.executeUpdate();
      logger.fine(new StringBuffer()
          .append("Inserted new job group for alarm:")
          .append(alarmId)
          .append(",id:")
          .append(m_id)
          .toString());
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
  
  public long getId(){
    return m_id;
  }
  
  public int getAlarmId(){
    return m_alarmId;
  }
  
  /**
   * Returns -1 when no begin time is set.
   */
  public long getStartTime(){
	  return m_beginTime != null ? m_beginTime.getTime() : -1;
  }

  public Timestamp getBeginTimestamp(){
    return m_beginTime;
  }
  /**
   * Delegates with a null sub-process.
   */
  public JobHistory getNewJobHistory(int instance, String tableName) throws PssInternalException{
    return getNewJobHistory(instance, tableName, null);
  }

  
  public abstract JobHistory getNewJobHistory(int instance, String tableName, String subProcess) throws PssInternalException;
  public abstract void updateEndTime() throws SQLException, ConnectionPoolException;
  public abstract void setFinished() throws SQLException, ConnectionPoolException;

  /**
   * isInMemory also builds the holder's map on first use.
   */
  public static JobGroup produce(int alarmId) throws ConnectionPoolException, SQLException{
    initStaticMembers();
    if (CurrentInMemoryJobGroupsHolder.isInMemory(alarmId))
      return new InMemoryJobGroup(alarmId);
    else
      return new PersistentJobGroup(alarmId);
  }
  
  /**
   * Runs its body only while sg is null. It borrows a connection, turns on setActivatePres,
   * creates the generator, then frees the connection; a pool failure is rethrown as a
   * RuntimeException.
   */
  private static void initStaticMembers(){
    if (JobGroup.sg == null){
      Connection con = null;
      try {
        cm = ConnectionManager.getInstance();
        con = cm.getConnection("pw");
        ((ConnectionTimestamp)con).setActivatePres(true);
        sg = SequenceGenerator.getGenerator("PWJG", "pw", 1000, 1, 10000);
      } catch (ConnectionPoolException cpExp){
          throw new RuntimeException(new StringBuffer()
                                     .append("Failed to create sequence for the job group.")
                                     .append(cpExp.getMessage())
                                     .toString()
                                     , cpExp);
      }finally{
        if (con != null)
          cm.freeConnection(con);
      }    
    }
  }
}
