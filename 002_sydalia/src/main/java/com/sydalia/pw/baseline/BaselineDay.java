package com.sydalia.pw.baseline;

import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.pw.DBType;
import com.sydalia.shared.pw.HourGroupsManager;
import com.sydalia.shared.util.logger.Level;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.jdom.Element;

/**
 * This class responsible on calculate baseline summary for specified table, where the
 * type of baseline is day.
 * 
 */
public class BaselineDay extends Baseline {


	/**
	 * Crates the day baseline for specified table.
	 * 
	 * @param alarmId alarm id of the current process
	 * @param threadGroup thread group that control the main thread.
	 * @param jobGroup parent job.
	 * @param baselineId is the type of the baseline - day\week\month,
	 * hour is not relevant because baseline always calculated on daily increment.
	 * @param time represent the number of weeks\months contributed 
	 *  for baseline calculation.
	 * @param timeUnits represent the type of time units are in use
	 * @param statTable the statistics table that the baseline is calculated on it
	 * @param definition definition element of the statistics and the definition of the baseline table 
	 * @param jh related job history.
	 */
	public BaselineDay(int alarmId,String threadGroup,JobGroup jobGroup,int baselineId,
						int time,String timeUnits,StatisticsTable statTable, Element definition,JobHistory jh) {
		super(alarmId,threadGroup,jobGroup,baselineId,time,timeUnits,statTable,definition,jh);
	
	}

	
	/**
	 *  Run the sql of the insertion of basline into the baseline table, on each instance table.
	 */
	protected void insertStatmentForInstance() throws SQLException {
						
			// The daily table name is built from the statistics table name by swapping its last
			// "_" suffix for "_D"; a name without "_" makes substring throw.
			String tablePrefix = m_statTable.getShortcut(); 
		    String selectTable = m_statTable.getName();
		    String baselineTable = m_statTable.getBaselineTable().getName();
		    selectTable= new StringBuffer().append(selectTable.substring(0,selectTable.lastIndexOf("_"))).append("_D").toString();
			 
		    // Each row groups daily data by instance, hour group and weekday, so the baseline
		    // table gets one row per instance, hour group and weekday for this baseline id.
		    String sqlText =  new StringBuffer().append("INSERT INTO ").
						append(m_statTable.getBaselineTable().getName()).append(" (").
						append(tablePrefix).append("_PWHG_ID,").
						append(tablePrefix).append("_PWBL_BASELINE_ID,").
						append(tablePrefix).append("_DAY,").
						append(tablePrefix).append("_DAY_TYPE,").
						append(tablePrefix).append("_PWII_INSTANCE_ID,").
						append(buildCountersList()).append(")").
						append(" SELECT ").
						append(tablePrefix).append("_PWHG_ID,").
						append(m_baselineId).append(",").
						append(getWeekday(tablePrefix)).append(" WEEKDAY,").
						append(getDayType()).append(",").
						append(tablePrefix).append("_PWII_INSTANCE_ID,").
						append(buildCountersSelect()).append(" FROM ").
						append(selectTable).
						append(" ,PS_PWDG_DAILY_HOUR_GROUP,PS_PWND_NUM_DAYS ").
						append(" WHERE ").
						append(checkAdditionalWhere()).
						append(tablePrefix).append("_TIMESTAMP  between ? and ? and ").
						append(getWeekdayClause(tablePrefix)).append(" ").
						append(tablePrefix).append("_PWHG_ID = PWDG_HG_ID AND PWND_TABLE_NAME='"). 
						append(baselineTable).append("' ").
						append(" GROUP BY ").append(tablePrefix).append("_PWII_INSTANCE_ID, ").
						                       append(tablePrefix).append("_PWHG_ID, ").
						                       append(getWeekday(tablePrefix)).toString();
					                       

	    m_logger.log(Level.FINE,"-1", new StringBuffer().append("insert statement to preform: ").append(sqlText).toString(), null);
		// The two "?" placeholders are the timestamp range, bound by runInsertStatement.
		runInsertStatement(sqlText);

	}
	
	/**
	 *  Run the sql of the insertion of basline into the baseline table, on each identifier table.
	 */
	protected void insertStatmentForIdentifier(List<String> identifiers) throws SQLException{
		
					String tablePrefix = m_statTable.getShortcut(); 
				    String selectTable = m_statTable.getName();
				    String identifiersSelect = getIdentifiersList(identifiers);
				    String identifiersWhere = getIdentifiersWhereClause(identifiers);
				    
				    // Same "_D" daily-table naming as in the instance insert.
				    selectTable= new StringBuffer().append(selectTable.substring(0,selectTable.lastIndexOf("_"))).append("_D").toString();
					String baselineTable = m_statTable.getBaselineTable().getName();
					
					String sqlText =  new StringBuffer().append("INSERT INTO ").
													append(baselineTable).append(" (").
													append(tablePrefix).append("_PWHG_ID,").
													append(tablePrefix).append("_PWBL_BASELINE_ID,").
													append(tablePrefix).append("_DAY,").
													append(tablePrefix).append("_DAY_TYPE,").
													append(eliminateEnvString((new StringBuffer().append(tablePrefix).append("_PWII_INSTANCE_ID,")).toString())). 
													append(identifiersSelect).append(", ").
													append(buildCountersList()).append(")").
													append(" SELECT ").
													append(tablePrefix).append("_PWHG_ID,").
													append(m_baselineId).append(",").
													append(getWeekday(tablePrefix)).append("WEEKDAY,").
													append(getDayType()).append(",").
													append(eliminateEnvString((new StringBuffer().append(tablePrefix).append("_PWII_INSTANCE_ID,")).toString())).
													append(identifiersSelect).append(", ").
													append(buildCountersSelect()).append(" FROM ").
													append(selectTable).
													append( " ,PS_PWDG_DAILY_HOUR_GROUP,PS_PWND_NUM_DAYS ").
													append(" WHERE ").
													append(checkAdditionalWhere()).
													append(tablePrefix).append("_TIMESTAMP between ? and ? and ").
													append(tablePrefix).append("_PWHG_ID = PWDG_HG_ID AND PWND_TABLE_NAME='").
													append(baselineTable).append("' AND ").
													append(getWeekdayClause(tablePrefix)).
													append(identifiersWhere).
													append(" GROUP BY ").
												    append(eliminateEnvString((new StringBuffer().append(tablePrefix).append("_PWII_INSTANCE_ID, ")).toString())).
												    append(tablePrefix).append("_PWHG_ID, ").
								                    append(getWeekday(tablePrefix)).
								                    append(",").
											        append(identifiersSelect).toString();
				    

				    m_logger.log(Level.FINE,"-1", new StringBuffer().append("insert statement to preform: ").append(sqlText).toString(), null);
					runInsertStatement(sqlText);
				    
		
	}
	
	/**
	 * Return the weekday of the timestamp field.
	 * 
	 * @param tablePrefix
	 * 
	 * @return sql expression for the day in week that the current record befalls,
	 *         where 1 represent monday and 7 represent sunday,
	 *         or null for an unsupported database type.
	 */
	protected String getWeekday(String tablePrefix){
		//the database numbers sunday as 1; +5 mod 7 +1 shifts it so that monday is 1.
		if(DBType.getPWDBType().equalsIgnoreCase("oracle"))
			return new StringBuffer().append(" MOD(TO_NUMBER(TO_CHAR(").append(tablePrefix).
										append("_TIMESTAMP,'D'))+5,7)+1 ").toString();

		//in sql server sunday is 1 and monday 2, the same shift makes it match the oracle values.
		else if(DBType.getPWDBType().equalsIgnoreCase("mssql"))
			return new StringBuffer().append(" ((datepart(dw,").append(tablePrefix).
									append("_TIMESTAMP)+5)%7)+1 ").toString();
		else return null;
	}
	
	/**
	 * Return the weekday check in the statistics table.
	 * 
	 * @param tablePrefix
	 * 
	 * @return the clause that returns only the part relevant to 
	 * the weekday difference in this baseline - day difference
	 */
	protected String getWeekdayClause(String tablePrefix){
		// The weekday must match both the hour group weekday and the PS_PWND_NUM_DAYS day, so each
		// counter is divided by the count of that same weekday in the range.
		if(DBType.getPWDBType().equalsIgnoreCase("oracle"))
			return new StringBuffer().append(" MOD(TO_NUMBER(TO_CHAR(").append(tablePrefix).
									append("_TIMESTAMP,'D'))+5,7)+1 = PWDG_WEEKDAY AND ").
									append("PWND_DAY = MOD(TO_NUMBER(TO_CHAR(").append(tablePrefix).
									append("_TIMESTAMP,'D'))+5,7)+1 AND ").toString();
		else if(DBType.getPWDBType().equalsIgnoreCase("mssql"))
			return new StringBuffer().append(" ((datepart(dw,").append(tablePrefix).
						append("_TIMESTAMP)+5)%7)+1 = PWDG_WEEKDAY AND ").
						append("PWND_DAY = ((datepart(dw,").append(tablePrefix).
						append("_TIMESTAMP)+5)%7)+1 AND ").toString();
		else return null;
	}
	
	
	/**
	 * Apply the counters method calculation. SUM - SUM/ # of days of the same weekday
     * CONTINUED, NOT_ENDED - AVERAGE; MAX, MIN, AVG - the same function on the column.
	 * 
	 * @return the calculation relevant the partition of day/week/monthly baseline.
	 */
	protected String buildCountersSelect() {
		// Each column must have a type in the properties; a missing one makes colType null and
		// equals throws.
		Properties types = m_statTable.getColumnsType();
		Column col = null;
		String colType = null;
		String text = new String();
		
		int numOfColumns = m_statTable.getColumnsNumber();
		
		for (int i = 0; i < numOfColumns; i++) {
			col = m_statTable.getColumn(i);
			String colName = col.getName();
			colType = types.getProperty(colName);
			
			if (colType.equals("SUM")) {
				 // Minute-count sums become the hour group length in minutes, for example 8 hours
				 // gives 480, not a sum over days.
				 if (colName.endsWith("MINUTES_COUNT_SUM")) {
                    text = new StringBuffer().append(text).append("AVG(PWDG_HOURS*60),").toString();
                 } else if (colName.endsWith("SECONDS_COUNT_SUM")) {
                    /*if this is a counter that count seconds (term and run time counters)
                    add to the SUM only if the value is no more then full day, in other case
                    add 86400 seconds (full day)*/
                    text = new StringBuffer().append(text).append("SUM(CASE WHEN ").append(colName).append(" > 86400 THEN 86400" ). //seconds in a day
                           append(" ELSE ").append(colName).append(" END)").
                           append("/AVG(PWND_NUM_OF_DAYS),").toString();
                } else {
                    // Summing over all days and dividing by the count of that weekday gives the
                    // average per day; for example 4 Mondays with a total of 200 give 50.
                    text = new StringBuffer().append(text).append("SUM(").append(colName).append(")/AVG(PWND_NUM_OF_DAYS),").toString();
                 }
			} else if (colType.equals("CONTINUED") || colType.equals("NOT_ENDED")) {
				text = new StringBuffer().append(text).append("AVG(").append(colName).append(")"). 
				                          append(",").toString();
			} else if (colType.equals("MIN") || colType.equals("MAX") ||(colType.equals("AVG")) ) {
				text = new StringBuffer().append(text).append(colType).append("(").append(colName).append(")"). 
                                          append(",").toString();
                    
			}
		} //for

		// Drops the trailing comma; if no column produced text, substring(0,-1) throws.
		text = text.substring(0, text.length() - 1);
		return text;
	}
	 
	/* this method adds records to PS_PWND_NUM_DAYS table. 
	 * the num of days for each day represents the number of such days between baseline start date and baseline end date. 
	 * this will be useful when calculated sums and average of the stat table's counters.
	 */
	private void fillTempNumTable() throws SQLException {
		
		PreparedStatement pstmt = null;
		
		try {
			// Index 0..6 holds weekday 1..7, with Monday as 1 to match getWeekday.
			int [] days = new int [7];
			pstmt = m_con.prepareStatement("INSERT INTO PS_PWND_NUM_DAYS (PWND_TABLE_NAME,PWND_DAY,PWND_NUM_OF_DAYS) VALUES (?,?,?)");
			Timestamp startTime = getStartTimestamp();
			Timestamp endTime = getEndTimestamp();
			int dayOfWeek;
			TimeZone tz = Calendar.getInstance().getTimeZone();
			int rawOffset ,dsTimeOffset;
			
			// Both the start and end days are counted; for example Monday through the next Monday
			// counts 2 Mondays.
			for (; startTime.before(endTime) || startTime.equals(endTime);startTime=DateUtil.addOneDay(startTime)) {
					rawOffset = tz.getRawOffset();
					// The daylight-time shift is fixed at one hour; the raw offset is read for
					// each day from the default time zone.
					dsTimeOffset = tz.inDaylightTime(startTime) ? 3600 * 1000 : 0;
				
				dayOfWeek = HourGroupsManager.getDayOfWeek(startTime.getTime() + rawOffset + dsTimeOffset);
				days[dayOfWeek - 1] = days[dayOfWeek - 1] + 1;
			}
			
			String tableName = m_statTable.getBaselineTable().getName();
			for(int i = 0; i < days.length; i++) {
				// Weekdays that never occur in the range get no row, so the inner join drops data
				// for those weekdays.
				if(days[i]!=0){
					pstmt.setString(1, tableName);
					pstmt.setInt(2, i + 1);
					pstmt.setInt(3, days[i]);
					pstmt.execute();
				}	
			}

			m_con.commit();
			
		} catch (SQLException sqle) {
			m_logger.log(Level.FINE,"-1", new StringBuffer().append("Fail to execute INSERT, UPDATE or DELETE statement. Rollback. ").append(sqle.getMessage()).toString(), null);
			// Undoes any inserts for this table that ran before the failure; the exception is then
			// passed on.
			m_con.rollback();
			throw sqle;
		} finally {
			if (pstmt != null)
				pstmt.close();
		}
	}

	/**
	 * Return the select table for whom the sql statement 
	 * is applied.
	 * 
	 * @return the daily statistics table name
	 */
	protected String getSelectTable(){
		String selectTable = m_statTable.getName();
		return new StringBuffer().append(selectTable.substring(0,selectTable.lastIndexOf("_"))).append("_D").toString();
	}
	
	/**
	 * Responsible to initial PS_PWND_NUM_DAYS table rows.
	 * Those rows represent the num of days that must count 
	 * when baseline summary of the paroducts information 
	 * is asked.
	 */
	protected void insertIntoTempTable() throws SQLException {
		fillTempNumTable();
	}
}
