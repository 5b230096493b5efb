/*
 * Background loop that logs statistics once per dump interval, either the queue counters or the
 * per-entity collector report, as chosen by the constructor flag. The first pass dumps at once,
 * because the next dump time starts at the current clock. After each dump the next time is set to
 * the following interval boundary.
 */
package com.sydalia.infra.sts.core.collector.statistics;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.time.I3Time;

public class StsStatisticsThread extends Thread
{
    /**
     * Both fields are static, so they are shared by every instance of this thread.
     */
    private static long m_nextDumpTime;
    private static boolean m_isQueue;

    public StsStatisticsThread( boolean _isQueue )
    {
        super();
        m_isQueue = _isQueue;
        m_nextDumpTime = System.currentTimeMillis();
    }

    public void run()
    {
        try
        {
            while (true)
            {
                if (I3Time.getTime() >= m_nextDumpTime)
                {
                    doWork();
                    // align the next dump to a multiple of the dump interval
                    m_nextDumpTime = I3Time.getTime() / StsStatisticsCollector.getWaitBetweenDumps() * StsStatisticsCollector.getWaitBetweenDumps();
                    // With an interval of 300000 and a clock of 1000123456: 1000123456 / 300000 *
                    // 300000 = 999900000, plus 300000 gives 1000200000.
                    m_nextDumpTime += StsStatisticsCollector.getWaitBetweenDumps();
                }

                long waitTime = m_nextDumpTime - I3Time.getTime();

                // If the clock has already passed the target, it sleeps a full interval, since
                // Thread.sleep rejects a negative value.
                if (waitTime < 0)
                {
                    waitTime = StsStatisticsCollector.getWaitBetweenDumps();
                }

                Thread.sleep( waitTime );
            }
        }
        catch( Throwable _thr )
        {
            // Any error, including an interrupt during sleep, ends the loop after this warning,
            // and no further dumps follow.
            StsLogger.getCollector().warning( "1001332", _thr );
        }
    }

    private void doWork() throws PssInternalException
    {
        if (m_isQueue)
        {
            StsStatisticsQueue.dump();
        }
        else
        {
            StsStatisticsCollector.dump();
        }
    }
}
