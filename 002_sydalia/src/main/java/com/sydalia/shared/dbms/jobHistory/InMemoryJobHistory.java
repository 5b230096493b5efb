/*
 * Holds one job's history in memory: the constructor marks it started with an offset begin time,
 * later updates change only fields, and the owning InMemoryJobGroup writes it with the insert text
 * and parameter binding defined here. format renders the same fields as XML children of a row
 * element, resolving the instance number to names through InfraTables.
 */
package com.sydalia.shared.dbms.jobHistory;

import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.util.db.tables.InfraTables;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.time.PsDateFormat;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;

import org.jdom.Element;

public class InMemoryJobHistory extends JobHistory {
  /**
   * Status 0 means started; the begin time uses the same offset as the group, current time minus
   * offset hours times 3,600,000 ms.
   */
  public InMemoryJobHistory(JobGroup jg, int instance, String tableName, String subProcess, long jhId) {
    super(jg, instance, tableName, subProcess, jhId);
    m_status = 0; // started
    m_beginTime = new Timestamp((long)(I3Time.getTime() - (HourOfOffSet.getHourOfOffSet() * 3600000.0d)));    
  }
  
  /**
   * Status, times and counts set on this object reach the table only through the group's batch
   * insert in setFinished.
   */
  public void updateChanges(){
    /* Kept in memory only; nothing is written to the database here. */
  }
  
  public void setStatus(int status) {
    m_status = status;
  }
  
  /**
   * Any status other than 1 is overwritten, so a job already finished with status 2 can still
   * become failed.
   */
  public void updateJobFailed(String errorMessage){
    /* 
     * a job that has already failed keeps its first error and end time
     */
    if (m_status != 1){
      setErrorMessage( errorMessage);
      m_endTime = new Timestamp((long)(I3Time.getTime() - (HourOfOffSet.getHourOfOffSet() * 3600000.0d)));      
      setStatus(1);
    }
  }
  
  /**
   * The fourteen placeholders follow the column order, which setInsertParameters matches by index.
   */
  public static String getInsertText(){
    
    return  "INSERT INTO PW_PWJH_JOB_HISTORY (" +
                   "PWJH_ID, " +
                   "PWJH_PWJG_ID, " +
                   "PWJH_PWII_ID, " +
                   "PWJH_BEGIN_TIMESTAMP, " +
                   "PWJH_END_TIMESTAMP, " +
                   "PWJH_PROCESSED_OBJECT, " +
                   "PWJH_SUB_PROCESS, " +
                   "PWJH_DATA_START_TIMESTAMP, " +
                   "PWJH_DATA_END_TIMESTAMP, " +
                   "PWJH_STATUS, " +
                   "PWJH_ROWS_PROCESSED, " +
                   "PWJH_ERROR_MESSAGE, " +
                   "PWJH_FILE_NAME, " + 
                   "PWJH_PWSE_ID" +
               ") VALUES (" + 
                   "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  }
  
  /**
   * Each nullable field is bound with setNull of its column type when null. A negative instance is
   * stored as NULL while 0 is stored as 0, and the last column takes the group's alarm id.
   */
  public void setInsertParameters(PreparedStatement ps) throws SQLException{
    JobGroup jg = super.getJobGroup();
    
    ps.setLong(1, m_id);
    ps.setLong(2, jg.getId());
    if (m_instance < 0)
      ps.setNull(3, Types.INTEGER);
    else
      ps.setInt(3, m_instance);  
    ps.setTimestamp(4, m_beginTime);
    if (m_endTime == null)
      ps.setNull(5, Types.TIMESTAMP);
    else
      ps.setTimestamp(5, m_endTime);
    if (m_tableName == null)
      ps.setNull(6, Types.VARCHAR);
    else   
      ps.setString(6, m_tableName);
    if (m_subProcess == null)
      ps.setNull(7, Types.VARCHAR);
    else
      ps.setString(7, m_subProcess);
    
    if (m_beginDataTime == null)
      ps.setNull(8, Types.TIMESTAMP);
    else
      ps.setTimestamp(8, m_beginDataTime);
    if (m_endDataTime == null)
      ps.setNull(9, Types.TIMESTAMP);
    else
      ps.setTimestamp(9, m_endDataTime);
    ps.setInt(10,m_status);
    ps.setInt(11, m_rowsProcessed);
    if (m_errorMsg == null)
      ps.setNull(12, Types.VARCHAR);
    else
      ps.setString(12, m_errorMsg);
    if (m_fileName == null)
      ps.setNull(13, Types.VARCHAR);
    else
      ps.setString(13, m_fileName);
    ps.setInt(14, jg.getAlarmId());
  }
  
  
  /**
   * An instance above 0 is first looked up as an instance id; with exactly one match both instance
   * and server names are filled, otherwise it is tried as an environment id and the server stays
   * ALL. Zero or negative instances show ALL for both.
   */
  public void format(Element rowElement) throws PssInternalException {
    String instanceName="ALL";
    String serverName="ALL";
    if (m_instance > 0){
      InfraTables tables=InfraTables.getInstance();
      java.util.HashSet<String> resultSet=null;
      resultSet = tables.getValuesByProperty("INSTANCE_ID", String.valueOf(m_instance), "INSTANCE_NAME");
      if (resultSet.size()==1){
        instanceName = resultSet.iterator().next();
        resultSet = tables.getValuesByProperty("INSTANCE_ID", String.valueOf(m_instance), "SERVER_NAME");
        serverName = resultSet.iterator().next();
      }
      else{
        resultSet = tables.getValuesByProperty("ENVIRONMENT_ID", String.valueOf(m_instance), "ENVIRONMENT_NAME");
        if (resultSet.size()==1)
          instanceName = resultSet.iterator().next();
      }
    }
    rowElement.addContent(new Element("INSTANCE_NAME").setText(instanceName));
    rowElement.addContent(new Element("SERVER").setText(serverName));
    rowElement.addContent(new Element("PWJH_ID").setText(String.valueOf(m_id)));
    rowElement.addContent(new Element("TABLE_NAME").setText(m_tableName));
    // TABLE_NAME and OBJECT carry the same value.
    rowElement.addContent(new Element("OBJECT").setText(m_tableName));
    rowElement.addContent(new Element("SUB_PROCESS").setText(m_subProcess));
    rowElement.addContent(new Element("START_TIME").setText(PsDateFormat.format(m_beginTime)));
    rowElement.addContent(new Element("ROWS_PROCESSED").setText(String.valueOf(m_rowsProcessed)));
    rowElement.addContent(new Element("ERROR_MSG").setText(m_errorMsg));
    
    // Missing times give an empty element rather than no element.
    Element element=null;
    element= new Element("END_TIME");
    if (m_endTime != null)
      element.setText(PsDateFormat.format(m_endTime));
    rowElement.addContent(element);
    element= new Element("START_DATA");
    if (m_beginDataTime != null)
      element.setText(PsDateFormat.format(m_beginDataTime));
    rowElement.addContent(element);
    element= new Element("END_DATA");
    if (m_endDataTime != null)
      element.setText(PsDateFormat.format(m_endDataTime));
    rowElement.addContent(element);
    element= new Element("STATUS");
    // Status 0 shows STARTED, 1 FAILED, and any other value OK.
    switch (m_status){
      case 0: {element.setText(JobGroup.STARTED); break;}
      case 1 : {element.setText(JobGroup.FAILED); break;}
      default : {element.setText(JobGroup.OK);}
    }
    rowElement.addContent(element);    
  }
}
