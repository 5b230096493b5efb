package com.sydalia.pw.summary;

import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.pw.HourOfOffSet;
import com.sydalia.shared.pw.TimeRangeTableManager;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 *
 *
 * Class for hourly summary activity.
 *
 *
 */
public class SummaryHour extends Summary
{
    /**
     * Hourly summary. The delay comes from the registry hourly-hour-delay value.
     */
    public SummaryHour( TimeRangeTableManager selectTrtm ,
                        TimeRangeTableManager insertTrtm , Connection con ,
                        int alarmId , float hourDiff , JobGroup jobGroup )
            throws SQLException , PssInternalException
    {
        super( selectTrtm , insertTrtm , con , alarmId , hourDiff , jobGroup );

        // This sets only the parameter; the value the superclass already received is unchanged.
        hourDiff = 0;

        m_hoursDelay = m_srd.getHourDelay();
    }


    protected Timestamp getCurrentTime( Timestamp now )
    {
        // Shifts the time back by the GMT offset in minutes; the offset is read again on every
        // call. Example: an offset of 2.5 gives 150 minutes.
        return com.sydalia.shared.dbms.utils.DateUtil.DecreaseMinutes( now ,
                (int) (HourOfOffSet.getHourOfOffSet() * 60) );
    }


    /**
     * Last second of the previous hour. Example: 10:20 gives 09:59:59.0.
     */
    protected Timestamp lastEndTime( Timestamp t )
    {
        Timestamp ceil = com.sydalia.shared.dbms.utils.DateUtil.minusHours( t , 1 );
        return com.sydalia.shared.dbms.utils.DateUtil.setMinutesTo( ceil ,
                "59:59.0" );
    }


    protected Timestamp endTime( Timestamp t )
    {
        return com.sydalia.shared.dbms.utils.DateUtil.setMinutesTo( t ,
                "59:59.0" );
    }


    protected Timestamp startTime( Timestamp t )
    {
        return com.sydalia.shared.dbms.utils.DateUtil.setMinutesTo( t ,
                "00:00.0" );
    }


    protected void setCurrentDataTimestamps()
    {
        // The first call starts from m_dataStartTime. Later calls round down to the hour and add
        // one, so the slices are whole hours.
        if ( m_currentDataStartTime == null )
        {
		// the first time this method is called, start from the data start time
            m_currentDataStartTime = m_dataStartTime;
        }
        else
        {       // every other time we want:
            // 1. set the minutes of the previous start time to the start of the hour
            // 2. add one hour to it
            m_currentDataStartTime = com.sydalia.shared.dbms.utils.DateUtil.addHour(
                    com.sydalia.shared.dbms.utils.DateUtil.setMinutesTo(
                    m_currentDataStartTime , "00:00.0" ) );
            // The nanos are cleared so the next slice start is exactly on the hour.
            m_currentDataStartTime.setNanos( 0 );
        }

        if ( m_currentDataStartTime == null || m_currentDataStartTime
             .after( m_dataEndTime ) )
        { // no more data between dataStartTime and dataEndTime
            m_summaryNeeded = false;
            // no more dataEndTime, because there is no more data to summarize
            m_currentDataEndTime = com.sydalia.shared.dbms.utils.DateUtil.addSecs(m_dataEndTime, 1);
        }
        else
        {
            m_currentDataEndTime = com.sydalia.shared.dbms.utils.DateUtil.setMinutesTo( m_currentDataStartTime , "59:59.0" );
        }
    }


    protected Timestamp getRowTimestamp()
    {
        return m_currentDataStartTime;
    }


    protected String getFromText()
    {
        return (new StringBuffer( " FROM " ))
                .append( m_selectTrtm.getTableName() )
                .toString();
    }


    protected String getHGWhereClause()
    {
        // Hourly rows need no join with an hour group, so the clause always matches.
        return (new StringBuffer( "1=1" ))
                .toString();
    }


    protected Timestamp getLastSliceTime( String tableName , Timestamp endTime )
    {
        // Adding one second moves an xx:59:59 end onto the hour. Example: 10:59:59 +1s is
        // 11:00:00, minus 15 minutes is 10:45:00.
        endTime = com.sydalia.shared.dbms.utils.DateUtil.addSecs( endTime , 1 );
        // adding 1sec is harmless, and is done in order to know if ends on 59 or not
        return com.sydalia.shared.dbms.utils.DateUtil.DecreaseMinutes( endTime , 15 );
    }


    protected String getAvgSelect( String tablePrefix , String columnName )
    {

        // Plain average over the rows of the source table.
        return new StringBuffer()
                .append( "AVG(" )
                .append( columnName ).append( ")" ).toString();

    }
}
