package com.sydalia.javaperf.log.plugin.aggregator;

import com.sydalia.javaperf.bootstrap.util.AggIntervalTaskThread;
import com.sydalia.javaperf.sql.DatabaseInfos;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * Thread subclass to handle aggregation interval.
 * @see Aggregator
 * @see AggIntervalTaskThread
 */
public class AggIntervalThread extends AggIntervalTaskThread
{
    private static final Trace TRACE = Trace.getInstance(AggIntervalThread.class);
    Aggregator aggregator = null;

    public AggIntervalThread(Aggregator agg)
    {
        super("AggIntervalThread");
        this.aggregator = agg;
        // The thread is started here, as the last step, so the aggregator field is already set
        // when it begins running.
        this.start();
    }

    /**
     * Called every aggregation interval to run the aggregator and check for a database refresh.
     * @param currentTime the base time for this aggregation interval.
     */
    public void aggIntervalAction(long currentTime)
    {
        // Each step is guarded on its own so a failure in aggregation never stops the database
        // refresh check, and neither escapes to kill the interval thread.
        try
        {
            aggregator.aggIntervalAction(currentTime);
        }
        catch (Throwable e)
        {
            TRACE.log(TraceLevel.ERROR, "Error processing agg interval: " + e.toString(), e);
            e.printStackTrace(TRACE.getPrintStream(TraceLevel.ERROR));
        }

        try
        {
            DatabaseInfos.checkRefresh(currentTime);
        }
        catch (Throwable e)
        {
            TRACE.log(TraceLevel.ERROR, "Error checking database refresh: " + e.toString(), e);
        }
    }

    /**
     * Get the current aggregation interval in milliseconds.
     * @return the current aggregation interval in milliseconds.
     */
    public long getAggInterval()
    {
        // The aggregator reports seconds; widening to long before multiplying keeps large values
        // from overflowing int, e.g. 60 becomes 60000 ms.
        return Aggregator.getAggInterval() * 1000l;
    }

    /**
     * Used to check if the control thread is still running.
     * @return always true.
     */
    public boolean isRunning()
    {
        // There is no stop state, so callers polling this always see the thread as running.
        return true;
    }

}
