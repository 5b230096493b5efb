/*
 * Process-wide table of StsStatistics keyed by entity id. add creates an entry the first time an
 * id appears, keeping the type passed then, and adds the size. dump logs a report for every entry
 * and then clears the table, so each report covers the time since the previous dump. checkInstance
 * reports one entry without clearing it.
 */
package com.sydalia.infra.sts.core.collector.statistics;

import com.sydalia.infra.sts.core.StsEntryPropertiesType;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

import java.util.Hashtable;

public class StsStatisticsCollector
{
    public static final String EMPTY = "EMPTY";

    private static Hashtable<Integer, StsStatistics> m_statistics = new Hashtable<Integer, StsStatistics>();

    /**
     * Interval between dumps, read from the registry settings; StsStatisticsQueue and
     * StsStatisticsThread read it through here too.
     */
    protected static long getWaitBetweenDumps() throws PssInternalException
    {
        return StsRegistrySettings.getInstance().getSettingLong( "wait-between-statistics-dump" );
    }

    public static synchronized void add( int _entityId, StsEntryPropertiesType _type, long _size )
    {
        // The type is only used when the entry is created; later calls with another type keep the
        // first.
        StsStatistics StsStatistics = m_statistics.get( _entityId );

        if (StsStatistics != null)
        {
            StsStatistics.addToAll( _size );
        }
        else
        {
            StsStatistics = new StsStatistics( _type );
            StsStatistics.addToAll( _size );
            m_statistics.put( _entityId, StsStatistics );
        }
    }

    public static synchronized void dump() throws PssInternalException
    {
        String text = "";

        if (m_statistics.isEmpty())
        {
            text = "No data found";
        }
        else
        {
            for (Integer id: m_statistics.keySet())
            {
                StsStatistics newNrtStatistics = m_statistics.get( id );
                text += printInjectorStatistics( id, newNrtStatistics ) + "\n\n";
            }

            // Clearing after logging restarts all counts; an empty table logs "No data found"
            // instead.
            m_statistics.clear();
        }

        // The interval goes out in minutes: 300000 divided by 60 and by 1000 gives 5.
        StsLogger.getStatistics().config( "1001331", text, new String[]{ String.valueOf( getWaitBetweenDumps() / 60 / 1000 ), text } );
    }

    private static String printInjectorStatistics( int _entityId, StsStatistics _nrtStatistics ) throws PssInternalException
    {
        // Number of slices in one dump interval, e.g. 300000 / 60000 = 5; an interval shorter than
        // one slice gives zero, which getLogData raises to one.
        long numberOfSlices = getWaitBetweenDumps() / StsRegistrySettings.getInstance().getTimesliceSize();
        String text = _nrtStatistics.getLogData( numberOfSlices, _entityId );

        return text;
    }

    public static synchronized String checkInstance( int _id )
    {
        StsStatistics stsStatistics = m_statistics.get( _id );

        if (stsStatistics == null)
        {
            return EMPTY;
        }

        // Zero slices makes getLogData use one, so the averages equal the totals and the report
        // carries the warning line.
        return stsStatistics.getLogData( 0, _id );
    }
}
