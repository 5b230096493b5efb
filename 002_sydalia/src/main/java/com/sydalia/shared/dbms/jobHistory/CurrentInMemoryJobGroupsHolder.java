/*
 * Tracks, for each alarm id in a fixed list, the in-memory job group currently running for it,
 * along with when one was last set and last cleared. The static map is built once by init, or
 * lazily by isInMemory, and must exist before set, reset or either getter runs, since they read
 * m_alarmMap without checking it. Set, reset and the alarm-id getter also need an id from the
 * fixed list, because they call the map entry directly.
 */
package com.sydalia.shared.dbms.jobHistory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class CurrentInMemoryJobGroupsHolder {
  /**
   * Alarm ids whose job groups are kept in memory; init creates one holder per entry and
   * isInMemory answers true only for these.
   */
  static final int[] m_inMemoryAlarms = {73,74,70};
  
  
  private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");
  
  private final int m_alarmId;
  private InMemoryJobGroup m_imjg = null;
  private Date m_lastSetAt = null;
  private Date m_lastResetAt = null;
  
  private CurrentInMemoryJobGroupsHolder(int alarmId){
    m_alarmId = alarmId;
  }
  
  /**
   * Setting null records the reset time but keeps the last set time; a non-null group records the
   * set time and clears the reset time, so toString shows which happened last.
   */
  private void setCurrentJobGroup(InMemoryJobGroup jobGroup){
    m_imjg = jobGroup;
    if (jobGroup == null){
      m_lastResetAt = new Date();
    }
    else{
      m_lastSetAt = new Date();
      m_lastResetAt = null;
    }
  }
  
  private InMemoryJobGroup getCurrentJobGroup(){
    return m_imjg;
  }
  
  /**
   * A time that was never recorded is appended as the text null by StringBuffer.
   */
  public String toString(){
    String formattedSetTime = null;
    if (m_lastSetAt != null){  
      formattedSetTime = sdf.format(m_lastSetAt);
    }
    String formattedResetTime = null;
    if (m_lastResetAt != null){  
      formattedResetTime = sdf.format(m_lastResetAt);
    }
    return new StringBuffer()
           .append("Alarm id: ").append(m_alarmId)
           .append(", Last Set at: ").append(formattedSetTime)
           .append(", Last Reset at: ").append(formattedResetTime)
           .toString();   
  }
  
  private static HashMap<Integer,CurrentInMemoryJobGroupsHolder> m_alarmMap = null;
  
  /**
   * Does nothing once the map exists, so repeated calls keep the existing holders and their
   * groups.
   */
  public synchronized static void init(){
    if (m_alarmMap == null){
      CurrentInMemoryJobGroupsHolder cimjgh = null;
      m_alarmMap = new HashMap<Integer,CurrentInMemoryJobGroupsHolder>(10);
      for (int alarmId : m_inMemoryAlarms){
        cimjgh = new CurrentInMemoryJobGroupsHolder(alarmId);
        m_alarmMap.put(Integer.valueOf(alarmId), cimjgh);
      }
    }
  }
  
  public synchronized static void setCurrentJobGroup(int alarmId, InMemoryJobGroup jobGroup){
    m_alarmMap.get(Integer.valueOf(alarmId)).setCurrentJobGroup(jobGroup);
  }
  
  public synchronized static void resetCurrentJobGroup(int alarmId){
    m_alarmMap.get(Integer.valueOf(alarmId)).setCurrentJobGroup(null); 
  }
  
  /**
   * Throws instead of returning null, and the message carries the holder's set and reset times.
   */
  public static InMemoryJobGroup getCurrentJobGroup(int alarmId){
    CurrentInMemoryJobGroupsHolder cimjgh = m_alarmMap.get(Integer.valueOf(alarmId));
    InMemoryJobGroup imjg = cimjgh.getCurrentJobGroup();
    if (imjg != null){
      return imjg;
    }
    throw new RuntimeException(new StringBuffer()
                           .append("Sequence Error. There is no current InMemoryJobGroup for ")
                           .append(cimjgh.toString())                          
                           .toString());
  }
  
  /**
   * Scans every holder and returns null when no current group has the id, unlike the alarm-id
   * overload.
   */
  public synchronized static InMemoryJobGroup getCurrentJobGroup(long jobGroupId){
    InMemoryJobGroup imjg;
    for (CurrentInMemoryJobGroupsHolder cimjgh : m_alarmMap.values()){
      imjg = cimjgh.getCurrentJobGroup();
      if (imjg == null){continue;}
      if (imjg.getId() == jobGroupId){return imjg;}
    }
    return null;
  }
  
  public static boolean isInMemory(int alarmId){
    if (m_alarmMap == null){CurrentInMemoryJobGroupsHolder.init();}
    CurrentInMemoryJobGroupsHolder cimjgh = m_alarmMap.get(Integer.valueOf(alarmId));
    if (cimjgh == null){return false;}
    return true;
  }
}
