/*
 * Supplies the monthly variant of the Summary steps: month-aligned start and end timestamps, a
 * loop that walks the data range one month per call of setCurrentDataTimestamps, SQL fragments
 * that join the source table to PS_PWMG_MONTHLY_HOUR_GROUP by hour group, year and month, and a
 * minutes-weighted average. Controller entries are read and deleted under the table name plus
 * "^M", which keeps the monthly bookkeeping apart from the plain table name.
 */
package com.sydalia.pw.summary;

import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.pw.TimeRangeTableManager;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 *
 *
 * Class for monthly summary activities.
 *
 *
 */
public class SummaryMonth extends Summary
{
    public SummaryMonth( TimeRangeTableManager selectTrtm ,
                         TimeRangeTableManager insertTrtm , Connection con ,
                         int alarmId , float hourDiff , JobGroup jobGroup )
            throws SQLException , PssInternalException
    {
        super( selectTrtm , insertTrtm , con , alarmId , hourDiff , jobGroup );

        hourDiff = 0;

        // Uses the monthly figure where SummaryHour reads getHourDelay, so each subclass takes the
        // delay for its own period.
        m_hoursDelay = m_srd.getMonthDelay();
    }


    /**
     * No GMT shift here, unlike the hourly class, which moves now back by the offset in minutes
     * before use.
     */
    protected Timestamp getCurrentTime( Timestamp now )
    {
        return now;
    }


    protected Timestamp lastEndTime( Timestamp t )
    {
        // End of the previous month. Example: 15 Mar gives 1 Mar, minus one minute gives 28 or 29
        // Feb, then setEnd.
        Timestamp ceil = com.sydalia.shared.dbms.utils.DateUtil.getFirstDayOfMonthTimestamp( t );
        ceil = com.sydalia.shared.dbms.utils.DateUtil.DecreaseMinutes( ceil , 1 );
        ceil = setEnd( ceil );
        return ceil;
    }


    /**
     * Last-minute-of-month arithmetic that holds for any month length: 15 Mar goes to 1 Mar, then
     * 1 Apr, then back one minute into 31 Mar, before setEnd.
     */
    protected Timestamp endTime( Timestamp t )
    {
        t = com.sydalia.shared.dbms.utils.DateUtil.getFirstDayOfMonthTimestamp( t );
        t = com.sydalia.shared.dbms.utils.DateUtil.addMonths( t , 1 );
        t = com.sydalia.shared.dbms.utils.DateUtil.DecreaseMinutes( t , 1 );
        t = setEnd( t );
        return t;
    }


    /**
     * Start of t's month, pairing with endTime so both ends fall inside the same month.
     */
    protected Timestamp startTime( Timestamp t )
    {
        t = com.sydalia.shared.dbms.utils.DateUtil.getFirstDayOfMonthTimestamp( t );
        t = setStart( t );
        return t;
    }


    protected void setCurrentDataTimestamps()
    {
        // Example: data starting 17 Mar gives a start of 1 Mar and an end of 1 Apr minus one day,
        // 31 Mar.
        if ( m_currentDataStartTime == null )
        {
		// the first time this method is called, we set m_currentDataStartTime to the first day of the month
            // and m_currentDataEndTime to the last day of that month
            m_currentDataStartTime = com.sydalia.shared.dbms.utils.DateUtil.getFirstDayOfMonthTimestamp( m_dataStartTime );
            m_currentDataEndTime = com.sydalia.shared.dbms.utils.DateUtil.addOneMonthTimeStamp( m_currentDataStartTime );
            m_currentDataEndTime = com.sydalia.shared.dbms.utils.DateUtil.DecreaseDays( m_currentDataEndTime , 1 );
        }
        else
        {   // every other time we want to add a month from last time
            m_currentDataStartTime = com.sydalia.shared.dbms.utils.DateUtil.addOneMonthTimeStamp( m_currentDataStartTime );
            m_currentDataEndTime = com.sydalia.shared.dbms.utils.DateUtil.addOneMonthTimeStamp( m_currentDataEndTime );
        }

        // Stops the loop once the window starts after m_dataEndTime, and collapses the end onto
        // the start so the final window has zero length. The null test runs first, so setStart and
        // setEnd below never get a null.
        if ( m_currentDataStartTime == null || m_currentDataStartTime
             .after( m_dataEndTime ) )
        {
            m_summaryNeeded = false;
            m_currentDataEndTime = m_currentDataStartTime;
            // see explanation in SummaryHour, where the same handling happens
        }
        else
        {
            m_currentDataStartTime = setStart( m_currentDataStartTime );
            m_currentDataEndTime = setEnd( m_currentDataEndTime );
        }
    }


    /**
     * Comma join with the monthly hour-group table; the join condition comes separately from
     * getHGWhereClause, so the two must be used together.
     */
    protected String getFromText()
    {
        return (new StringBuffer( " FROM " ))
                .append( m_selectTrtm.getTableName() )
                .append( ",PS_PWMG_MONTHLY_HOUR_GROUP " )
                .toString();
    }


    /**
     * Join condition that matches the row's hour-group id, and the year and month of its
     * timestamp, to the PWMG columns. With prefix SCRP on Oracle it reads SCRP_PWHG_ID =
     * PWMG_HG_ID AND TO_NUMBER(TO_CHAR(SCRP_TIMESTAMP,'YYYY')) = PWMG_YEAR, plus the same test
     * with 'MM' against PWMG_MONTH.
     */
    protected String getHGWhereClause()
    {
        String whereString = null;
        if ( com.sydalia.shared.pw.DBType.getPWDBType().equalsIgnoreCase(
                "oracle" ) )
        {
            whereString = (new StringBuffer())
                    .append( m_tablePrefix )
                    .append( "_PWHG_ID = PWMG_HG_ID AND " +
                             "TO_NUMBER(TO_CHAR(" )
                    .append( m_tablePrefix )
                    .append( "_TIMESTAMP,'YYYY')) = PWMG_YEAR AND TO_NUMBER(" +
                             "TO_CHAR(" )
                    .append( m_tablePrefix )
                    .append( "_TIMESTAMP,'MM')) = PWMG_MONTH" )
                    .toString();
        }
        else if ( com.sydalia.shared.pw.DBType.getPWDBType().equalsIgnoreCase(
                "mssql" ) )
        {
//      datepart(yyyy,SCRP_TIMESTAMP) = PWMG_YEAR AND datepart(mm,SCRP_TIMESTAMP) = PWMG_MONTH
            whereString = (new StringBuffer( ))
                    .append( m_tablePrefix )
                    .append( "_PWHG_ID = PWMG_HG_ID AND datepart(yyyy," )
                    .append( m_tablePrefix )
                    .append( "_TIMESTAMP) = PWMG_YEAR AND" +
                             " datepart(mm," )
                    .append( m_tablePrefix )
                    .append( "_TIMESTAMP) = PWMG_MONTH" )
                    .toString();
        }
        // Stays null for any database type other than oracle or mssql.
        return whereString;
    }


    protected Timestamp getLastSliceTime( String tableName , Timestamp endTime )
    {
        // Example: an end of 31 Mar 23:59:59 becomes 1 Apr 00:00:00, and the result is 25 Mar
        // 00:00:00, one week back, where the hourly class steps back 15 minutes.
        endTime = com.sydalia.shared.dbms.utils.DateUtil.addSecs( endTime , 1 );
        // adding 1 sec is harmless, and is done in order to know if ends on 59 or not
        return com.sydalia.shared.dbms.utils.DateUtil.DecreaseWeeks( endTime , 1 );
    }


    protected String getAvgSelect( String tablePrefix , String columnName )
    {

        // Minutes-weighted mean of rows that were already summarized: values 10 over 60 minutes
        // and 20 over 30 give (600 + 600) / 90 = 13.33, where a plain AVG would give 15.
        return new StringBuffer()
                .append( "SUM(" )
                .append( columnName )
                .append( " * " )
                .append( tablePrefix )
                .append( "_MINUTES_COUNT_SUM) / SUM(" )
                .append( tablePrefix )
                .append( "_MINUTES_COUNT_SUM)" )
                .toString();

    }


    protected Timestamp selectControllerEntry( Connection con ,
                                               String tableName , int instance ,
                                               Timestamp currentTime )
            throws SQLException
    {

        // The "^M" suffix keys the monthly entries. SummaryHandler cuts any controller name that
        // has a caret after its first character back to the text before the caret, so an X^M entry
        // is summarized as table X.
        return m_tc
                .selectSummaryTimestamp( con ,
                                         (new StringBuffer()).append( tableName )
                                         .append( "^M" ).toString() , instance ,
                                         currentTime );
    }


    protected void deleteSummaryController( Connection con , String tableName ,
                                            int instance ,
                                            Timestamp processStartTime ,
                                            Timestamp dataStartTime )
            throws SQLException
    {

        // Must build the same "^M" key as selectControllerEntry, or the delete would miss the
        // entries that the select found.
        m_tc.deleteSummaryTimestamps( con ,
                                      new StringBuffer().append( tableName )
                                      .append( "^M" ).toString() , instance ,
                                      processStartTime , dataStartTime );
    }
}
