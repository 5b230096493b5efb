/*
 * Keeps, for one entity id, the time of its last receive, pull, drop and commit, each overwritten
 * with I3Time.getTime() by its method, and renders them as text. A stored value of zero means the
 * event has not happened since the object was created.
 */
package com.sydalia.infra.sts.core.collector.statistics;

import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.I3Time;

public class EntityStatistics
{
    private int m_id;
    private long m_receiveTime;
    private long m_pullTime;
    private long m_commitTime;
    private long m_dropTime;

    public EntityStatistics( int _id )
    {
        m_id = _id;
    }

    public String dump()
    {
        // Lines come out in the order receive, pull, drop, commit.
        StringBuffer result = new StringBuffer();
        result.append( "statistics for entity " + m_id + "\n" );
        addData( result, m_receiveTime, "receive" );
        addData( result, m_pullTime, "pull" );
        addData( result, m_dropTime, "drop" );
        addData( result, m_commitTime, "commit" );

        return result.toString();
    }

    private void addData( StringBuffer _result, long _time, String _description )
    {
        // Zero is the initial field value, so it marks an event that was never recorded.
        if (_time == 0)
        {
            _result.append( "No " + _description + " occurred\n" );
            return;
        }

        // Elapsed time is measured against the current I3Time at dump, not at the event, so it
        // grows between dumps.
        long diff = I3Time.getTime() - _time;

        String diffString = new EnhancedTime( diff ).getDurationDescription( false );
        _result.append( "Last " + _description + " time: " + new EnhancedTime( _time ).getTimeForTextMessage() + " occurred before " + diffString + "\n" );
    }

    /**
     * when an entry is received
     */
    public void received()
    {
        m_receiveTime = I3Time.getTime();
    }

    /**
     * when an entry is taken/pulled from the queue
     */
    public void pulled()
    {
        m_pullTime = I3Time.getTime();
    }

    /**
     * when an entry is dropped from the queue
     */
    public void dropped()
    {
        m_dropTime = I3Time.getTime();
    }

    /**
     * when an entry is committed
     */
    public void committed()
    {
        m_commitTime = I3Time.getTime();
    }
}
