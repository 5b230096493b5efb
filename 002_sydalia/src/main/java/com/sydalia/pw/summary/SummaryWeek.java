/*
 * Supplies the week-sized rules for the generic summary run that this class extends: each window
 * starts on the first day of a week and ends on the last day of that week. The boundary methods
 * (startTime, endTime, lastEndTime) and setCurrentDataTimestamps do their date arithmetic through
 * DateUtil and then pass the result to setStart or setEnd. setCurrentDataTimestamps moves the
 * current window one week at a time until it passes the data end. The SQL fragment methods join
 * the source table with the weekly hour group table, weight averages by minute counts, and key
 * controller rows by the table name plus "^W".
 */
package com.sydalia.pw.summary;

import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.pw.TimeRangeTableManager;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SummaryWeek extends Summary
{
    public SummaryWeek (TimeRangeTableManager selectTrtm,TimeRangeTableManager insertTrtm,Connection con,int alarmId,float hourDiff,JobGroup jobGroup) throws SQLException,PssInternalException
    {
        super(selectTrtm,insertTrtm,con,alarmId,hourDiff,jobGroup);
        // The weekly delay is read from the same m_srd settings object that the superclass holds.
        m_hoursDelay = m_srd.getWeekDelay();
        hourDiff = 0;
    }
    
    protected Timestamp getCurrentTime(Timestamp time)
    {
        return time;
    }
    
	/**
	 * Returns the end of the week before the one holding time: if that week begins on the 10th,
	 * this yields the 9th, normalised by setEnd.
	 */
	protected Timestamp lastEndTime(Timestamp time)
	{
		Timestamp ts = DateUtil.getFirstDayOfWeekTimestamp(time);
		ts = DateUtil.DecreaseDays(ts, 1);
		return setEnd(ts);
	}
    
    /**
     * Returns the last day of the week holding time: a week beginning on the 10th gives 10 + 7 =
     * 17, less one day = 16, then setEnd.
     */
    protected Timestamp endTime(Timestamp time)
	{
		Timestamp ts = DateUtil.getFirstDayOfWeekTimestamp(time);
		ts = DateUtil.addWeeks(ts, 1);
		ts = DateUtil.DecreaseDays(ts, 1);
		return setEnd(ts);
	}
    
    protected Timestamp startTime(Timestamp time)
    {
        Timestamp ts = DateUtil.getFirstDayOfWeekTimestamp(time);
        
        return setStart(ts);
    }
    
    /**
     * Must be called once per week step: the first call (start still null) opens the week holding
     * m_dataStartTime, and every later call slides both ends forward by exactly one week.
     */
    protected void setCurrentDataTimestamps()
    {
        if(m_currentDataStartTime == null)
        {
            m_currentDataStartTime = DateUtil.getFirstDayOfWeekTimestamp(m_dataStartTime);
            
    		m_currentDataEndTime = DateUtil.addWeeks(m_currentDataStartTime,1);
    		
    		m_currentDataEndTime = DateUtil.DecreaseDays(m_currentDataEndTime, 1);
        }
        else
        {
			// Snaps back to the week's first day before advancing, so the start stays on a week
			// boundary whatever time of day setStart gave it.
			m_currentDataStartTime = DateUtil.getFirstDayOfWeekTimestamp(m_currentDataStartTime);
            
            m_currentDataStartTime = DateUtil.addWeeks(m_currentDataStartTime,1);
			m_currentDataEndTime = DateUtil.addWeeks(m_currentDataEndTime,1);
        }
        
        // Once the window starts after the data end, summarising stops, and the end is set equal
        // to the start so the window is empty.
        if(m_currentDataStartTime == null || m_currentDataStartTime.after(m_dataEndTime))
        {
            m_summaryNeeded = false;
            
            m_currentDataEndTime = m_currentDataStartTime;
        }
        else
        {
            m_currentDataStartTime = setStart(m_currentDataStartTime);
            m_currentDataEndTime = setEnd(m_currentDataEndTime);
        }
    }
    
    protected String getFromText()
    {
        StringBuffer stf = new StringBuffer();
        stf.append(" FROM ");
        stf.append(m_selectTrtm.getTableName());
        // ST and HG are the aliases that the rest of the generated SQL must use for these two
        // tables.
        stf.append(" ST , PS_PWWG_WEEKLY_HOUR_GROUP HG ");
        return stf.toString();
    }
    
    protected String getHGWhereClause()
    {
        StringBuffer stf = new StringBuffer();
        
        // The prefix turns this into a column of the selected table, e.g. prefix "AB" gives
        // "AB_PWHG_ID = PWWG_HG_ID ".
        stf.append(m_tablePrefix);
        
        stf.append("_PWHG_ID = PWWG_HG_ID ");
        
        return stf.toString();
    }
    
    /**
     * The table name is ignored. With endTS at 23:59:59 on the 16th, adding one second gives
     * 00:00:00 on the 17th, and stepping back one day returns 00:00:00 on the 16th, the start of
     * the final day.
     */
    protected Timestamp getLastSliceTime(String exeWithhSummaryTableName,Timestamp endTS)
    {
        endTS = DateUtil.addSecs(endTS,1);
        return DateUtil.DecreaseOneDay(endTS);
    }

    /**
     * Builds an average weighted by minutes rather than a plain AVG: values 10 over 30 minutes and
     * 20 over 90 minutes give (300 + 1800) / 120 = 17.5.
     */
    protected String getAvgSelect(String prefix,String columnName)
    {
        StringBuffer stf = new StringBuffer();
        stf.append("SUM(");
        stf.append(columnName);
        stf.append(" * ");
        stf.append(prefix);
        stf.append("_MINUTES_COUNT_SUM");
        stf.append(") / SUM(");
        stf.append(prefix);
        stf.append("_MINUTES_COUNT_SUM)");
        return stf.toString();
    }
    
    protected void deleteSummaryController(Connection con,String tableName,int instanceId,Timestamp startTime,Timestamp endTime) throws SQLException
    {
        // weekly controller entries are keyed by the table name with a "^W" suffix
        StringBuffer tn = new StringBuffer();
        tn.append(tableName);
        tn.append("^W");
        
        m_tc.deleteSummaryTimestamps(con,tn.toString(),instanceId,startTime,endTime);
    }
    
    /**
     * Uses the same "^W" key as deleteSummaryController, so weekly entries can be looked up under
     * the key they are removed by.
     */
    protected Timestamp selectControllerEntry(Connection con,String tableName,int instanceID,Timestamp endRecieved) throws SQLException
    {
        StringBuffer tn = new StringBuffer();
        tn.append(tableName);
        tn.append("^W");
        
        return m_tc.selectSummaryTimestamp(con,tn.toString(),instanceID,endRecieved);
    }
}
