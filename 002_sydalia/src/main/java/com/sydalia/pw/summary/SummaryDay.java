package com.sydalia.pw.summary;

import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.pw.DBType;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.pw.TimeRangeTableManager;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * extends class Summary this class know how to summary hour tables to day
 * It sets the "abstract" behavior according to the day specific
 */

public class SummaryDay extends Summary{
	
	/**
	 * C'tor 
	 * @param con
	 * @param alarmId
	 * @param hourDiff
	 */
	 
	public SummaryDay (TimeRangeTableManager selectTrtm, TimeRangeTableManager insertTrtm, Connection con, int alarmId, float hourDiff,  JobGroup jobGroup) throws SQLException, PssInternalException{
		super(selectTrtm, insertTrtm, con, alarmId, hourDiff, jobGroup);
		// The day delay from m_srd replaces whatever delay the parent set.
		m_hoursDelay =  m_srd.getDayDelay();		
		
	}
	protected void setDataTimestamps() throws PssInternalException{
		super.setDataTimestamps();
		// The start of summarized data is aligned down to local midnight.
		m_dataStartTime = DateUtil.getStartOfDayInLocalTime(m_dataStartTime);
		
	}
	/**
	 * Return the end of the day before the given timestamp
	 * @param t last start summarized date
	 * @return
	 */
	protected Timestamp lastEndTime(Timestamp t){
		// Steps back one day, then takes that day's end, so the result is the end of the previous
		// day.
		Timestamp ceil = DateUtil.DecreaseDays(t,1);
		return DateUtil.getEndOfDayInLocalTime(ceil);
	}
	/**
	 * Get the timestamp of the end of day, moved one day forward when the hour offset is negative
	 * @param t
	 * @return
	 */
	protected Timestamp endTime(Timestamp t){
		// With a negative offset the local day ends a day later than the timestamp's own day.
		if (m_hourDiff<0){
			t = DateUtil.addDays(t,1); 
			return DateUtil.getEndOfDayInLocalTime(t);
		} 
		return DateUtil.getEndOfDayInLocalTime(t);
	}
	
	/**
	 * get the start date of the the hour table
	 * @param t
	 * @return
	 */
	protected Timestamp startTime(Timestamp t) {
		return DateUtil.setFirstSec(t);
	}
	
	/**
	 * Takes the current time and returns it shifted back by the hour offset
	 * @param now
	 * @return
	 */
	protected Timestamp getCurrentTime(Timestamp now){
			// Shifts the current time back by the global hour offset in minutes, e.g. an offset of
			// 2.5 subtracts 150 minutes.
			return DateUtil.DecreaseMinutes(now,(int)(HourOfOffSet.getHourOfOffSet() * 60));
	}
	/* Utility function to set the current data start/end date time.  ( Initialize and 
	 * derive the next summary interval) for the summary day level the next summary has a 1 day interval (on a day base)
	 *
	 */
	protected void setCurrentDataTimestamps() {
		// The first call starts at the data start; later calls advance one local day and reset
		// nanos so comparisons are exact.
		if (m_currentDataStartTime == null) {
			m_currentDataStartTime = m_dataStartTime;
		}
		else {
			m_currentDataStartTime = DateUtil.addOneDay(m_currentDataStartTime);
			m_currentDataStartTime = DateUtil.getStartOfDayInLocalTime(m_currentDataStartTime);
			m_currentDataStartTime.setNanos(0);
		}
		// Past the data end, summarizing stops and the end equals the start, giving an empty
		// interval.
		if (m_currentDataStartTime == null || m_currentDataStartTime.after(m_dataEndTime)) {
			m_summaryNeeded = false;
			m_currentDataEndTime = m_currentDataStartTime;
		}
		else {
			m_currentDataEndTime = DateUtil.getEndOfDayInLocalTime(m_currentDataStartTime);
		}
	}
	 
	/**
	 * Should return the "FROM" clause of the SQL (from x,y where a=b)
	 * @return
	 */
	protected String getFromText(){
			return " FROM "+m_selectTrtm.getTableName() + ",PS_PWDG_DAILY_HOUR_GROUP  ";
	}

	/**
	 * Get HG where clause(part of WHERE  clause of the insert query) 
	 * matching the hour group to the weekday of the offset timestamp
	 * @return
	 */
	protected String getHGWhereClause(){
		String whereString = null;
		if (DBType.getPWDBType().equalsIgnoreCase("oracle")) {
			// Shifts the timestamp by the offset in days before taking the weekday, then
			// MOD(d+5,7)+1 remaps the day number, e.g. d=1 gives 7 and d=2 gives 1.
			whereString = m_tablePrefix + "_PWHG_ID = PWDG_HG_ID AND MOD(TO_NUMBER(TO_CHAR(" + m_tablePrefix + "_TIMESTAMP+" + m_hourDiff + "/24"
			+ ",'D'))+5,7)+1" + " = " + "PWDG_WEEKDAY" ;
		}
		else if (DBType.getPWDBType().equalsIgnoreCase("mssql")) {
			// Same remapping as the Oracle branch, with the offset converted to minutes for
			// dateadd.
			whereString = m_tablePrefix + "_PWHG_ID = PWDG_HG_ID AND ((datepart(dw,dateadd(minute," + m_hourDiff * 60F + "," +
			m_tablePrefix + "_TIMESTAMP))+5)%7)+1 = " + "PWDG_WEEKDAY" ;
		}
		
		return whereString;
	}

	/**
	 * get the last slice time for the 'start time' depending on the summary level 
	 * @param tableName
	 * @param endTime
	 * @return
	 */
	protected Timestamp getLastSliceTime(String tableName, Timestamp endTime) {
		// Adds one second to turn an end-of-period time into the next boundary, then steps back
		// one slice: one hour for _H tables, 15 minutes for _T; other suffixes return null.
		endTime = DateUtil.addSecs(endTime, 1);
		if (tableName.endsWith("_H"))
			return DateUtil.minusHours(endTime, 1);
		else if (tableName.endsWith("_T"))
			return DateUtil.DecreaseMinutes(endTime, 15);
		return null;
	}
	
	/**
     * Returns the average of the column weighted by the minutes count:
     * SUM(column * MINUTES_COUNT_SUM) / SUM(MINUTES_COUNT_SUM)
     * 
     * @param tablePrefix
     * @param columnName
     * @return
     */
	protected String getAvgSelect(String tablePrefix, String columnName){
	    // Weights each row by its minutes count, e.g. values 10 over 30 minutes and 40 over 15
	    // minutes give (300+600)/45 = 20.
	    return "SUM(" + columnName +" * " + tablePrefix + "_MINUTES_COUNT_SUM) / " + "SUM(" +tablePrefix + "_MINUTES_COUNT_SUM)";
	}
}
