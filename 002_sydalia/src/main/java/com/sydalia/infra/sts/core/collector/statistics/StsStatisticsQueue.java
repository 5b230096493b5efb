/*
 * Counts inserts and bytes per queue type (general, smartlink, correlation) and keeps an
 * EntityStatistics per entity id for receive, send, drop and commit events. All updates go through
 * static synchronized methods, so the counters and the entity map share the class lock. dump logs
 * one line per queue type and then zeroes the counters. Per-entity times are never reset here and
 * are read one entity at a time through checkInstance.
 */
package com.sydalia.infra.sts.core.collector.statistics;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.collector.StsQueueType;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

import java.util.HashMap;

public class StsStatisticsQueue
{
    private static volatile long m_generalInsertsCount;
    private static volatile long m_generalSizeCount;

    private static volatile long m_smartlinkInsertsCount;
    private static volatile long m_smartlinkSizeCount;

    private static volatile long m_correlationInsertsCount;
    private static volatile long m_correlationSizeCount;
    private static volatile HashMap<Integer, EntityStatistics> m_entities = new HashMap<Integer, EntityStatistics>();

    /**
     * A queue type other than these three adds to no counter, but the entity is still marked as
     * received.
     */
    public static synchronized void add( long _SizeInBytes, StsQueueType _queueType, int _entityId )
    {
        if (_queueType.equals( StsQueueType.GENERAL ))
        {
            m_generalSizeCount += _SizeInBytes;
            ++m_generalInsertsCount;
        }
        else if (_queueType.equals( StsQueueType.SMARTLINK ))
        {
            m_smartlinkSizeCount += _SizeInBytes;
            ++m_smartlinkInsertsCount;
        }
        else if (_queueType.equals( StsQueueType.CORRELATION ))
        {
            m_correlationSizeCount += _SizeInBytes;
            ++m_correlationInsertsCount;
        }

        EntityStatistics entityStats = getEntity( _entityId );
        entityStats.received();
    }

    public static synchronized void sent( int _entityId )
    {
        EntityStatistics entityStats = getEntity( _entityId );
        entityStats.pulled();
    }

    public static synchronized void dropped( int _entityId )
    {
        EntityStatistics entityStats = getEntity( _entityId );
        entityStats.dropped();
    }

    public static synchronized void commited( int _entityId )
    {
        EntityStatistics entityStats = getEntity( _entityId );
        entityStats.committed();
    }

    /**
     * Creates the entry on first use, so any event for a new id registers it; it is only called
     * from synchronized methods, which guard the plain HashMap.
     */
    private static EntityStatistics getEntity( int _entityId )
    {
        EntityStatistics entityStats = m_entities.get( _entityId );

        if (entityStats == null)
        {
            entityStats = new EntityStatistics( _entityId );
            m_entities.put( _entityId, entityStats );
        }

        return entityStats;
    }

    public static synchronized void dump() throws PssInternalException
    {
        // Each queue is logged from its current totals before they are reset, so every report
        // covers the time since the previous dump.
        dump( m_generalSizeCount, m_generalInsertsCount, "General" );
        dump( m_smartlinkSizeCount, m_smartlinkInsertsCount, "Smartlink" );
        dump( m_correlationSizeCount, m_correlationInsertsCount, "Correlation" );
        m_generalInsertsCount = 0;
        m_generalSizeCount = 0;

        m_smartlinkSizeCount = 0;
        m_smartlinkInsertsCount = 0;

        m_correlationSizeCount = 0;
        m_correlationInsertsCount = 0;
    }

    private static void dump( long _SizeInBytes, long _insertsCount, String _type ) throws PssInternalException
    {
        // Slices per dump interval, computed as in StsStatisticsCollector; zero is raised to one
        // below before any division.
        long numberOfSlices = StsStatisticsCollector.getWaitBetweenDumps() / StsRegistrySettings.getInstance().getTimesliceSize();

        long time = StsStatisticsCollector.getWaitBetweenDumps() / 60 / 1000;
        String text = _type + " queue statistics for " + time + " minutes. ";

        // A queue with no bytes or no inserts is reported as empty, and its averages are skipped.
        if (_SizeInBytes == 0 || _insertsCount == 0)
        {
            text += "No data found";
        }
        else
        {
            if (numberOfSlices == 0)
            {
                numberOfSlices = 1;
                text += "(NUMBER OF SLICES LOWER THAN 1) ";
            }

            // Averages use integer division: 10 inserts over 3 slices gives 3.
            text += "Totals - inserts:" + _insertsCount + " size:" + getSizeNice( _SizeInBytes ) +
                     " Averages per slice - " + ( _insertsCount / numberOfSlices ) + " size:" + getSizeNice( _SizeInBytes / numberOfSlices );
        }

        StsLogger.getStatistics().config( "-1", text, null );
    }

    /**
     * Splits bytes into whole KB and the leftover bytes after the dot: 1536 gives 1.512KB, and
     * 2048 gives 2KB with no dot.
     */
    private static String getSizeNice( long _sizeInBytes )
    {
        long SizeInKb = _sizeInBytes / 1024;
        long byteValue = _sizeInBytes % 1024;

        String result = Long.toString( SizeInKb );

        if (byteValue != 0)
        {
            result += "." + byteValue;
        }

        result += "KB";
        return result;
    }

    /**
     * Returns the receive, pull, drop and commit times of one entity, or EMPTY if no event was
     * ever recorded for it.
     */
    public static synchronized String checkInstance( int _id )
    {
        EntityStatistics entity = m_entities.get( _id );

        if (entity == null)
        {
            return StsStatisticsCollector.EMPTY;
        }

        return entity.dump();
    }
}
