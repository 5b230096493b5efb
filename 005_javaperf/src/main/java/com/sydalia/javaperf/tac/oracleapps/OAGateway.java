/*
 * Hands OA events from calling threads to one daemon worker, which writes them through an
 * OAPersistor, while a named I3Timer also runs that persistor on a fixed-rate schedule. serialize
 * adds an event to the internal EventQueue and notifies. The worker waits on that queue, drains it
 * in one locked step, then persists each event outside the queue lock but inside the persistor
 * lock. tagData takes the same persistor lock, so tagging and event writes never interleave.
 */
package com.sydalia.javaperf.tac.oracleapps;

import com.sydalia.javaperf.tac.util.I3Timer;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class OAGateway
{
   /**
    * Created in createTimers before the worker starts, and also the monitor that orders record
    * writes against tagData.
    */
   private OAPersistor persistor;

    /**
     * Serves as both the event buffer and the monitor the producer notifies and the worker waits
     * on.
     */
    private EventQueue queue = new EventQueue();

    private I3Timer oaIntervalTimer;
    private OAThread thread = new OAThread();

    private Trace trace = Trace.getInstance(OAGateway.class);

    private static final String OA_THREAD_NAME = "OracleApps-Timers";
    public OAGateway(String jvmInstance, String dataDirPath, int maxDataFiles)
    {
        // Must run before thread.start(), because the worker's persistEvent uses the persistor
        // this call creates.
        createTimers(jvmInstance, dataDirPath, maxDataFiles);

        // As a daemon thread, a worker blocked in wait() does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    // tag the persisted data while holding the persistor lock
    public void tagData()
    {
        synchronized(persistor)
        {
            persistor.tagData();
        }
    }

    /**
     * Objects that are not OAEvent instances are dropped without any message.
     */
    public void serialize(Object dc)
    {
        OAEvent oae;

        if (dc != null && dc instanceof OAEvent)
        {
            oae = (OAEvent)dc;
            queue.add(oae);
            // add locks the queue itself, but notify needs that monitor held, so it is taken again
            // here to wake a worker blocked in wait().
            synchronized(queue)
            {
                queue.notify();
            }
        }
    }

    private void createTimers(String jvmInstance, String dataDirPath, int maxDataFiles)
    {
        oaIntervalTimer = new I3Timer();
        oaIntervalTimer.setThreadName(OA_THREAD_NAME);
        oaIntervalTimer.setTimerEarlyAndLateChecksEnabled(true);

        persistor = new OAPersistor(jvmInstance, dataDirPath, maxDataFiles);

        if (persistor != null)
        {
            trace.log(TraceLevel.VERBOSE, "Calling scheduleAtFixedRate");

            // The persistor is the scheduled task, run on the timer's thread at its own initial
            // delay and period.
            oaIntervalTimer.scheduleAtFixedRate(
                persistor,
                persistor.getInitialDelay(),
                persistor.getPeriod());
        }
    }

    private void persistEvent(Object dc)
    {
        if (dc != null)
        {
            // Shares this lock with tagData so a record write cannot overlap tagging.
            synchronized(persistor)
            {
                persistor.serialize(dc);
            }
        }
    }

    class EventQueue
    {
        /**
         * Slot 0 is never used; entries live at indices 1..size.
         */
        private OAEvent[] queue = new OAEvent[128];
        private int size = 0;

        /**
         * Empties the queue by repeated getMin, and the order is not FIFO. With a,b,c,d stored it
         * returns a, d, c, b, because removeMin moves the last entry into slot 1 each time.
         */
        public OAEvent[] dumpEvents()
        {
            OAEvent[] events = new OAEvent[size];
            for (int i = 0; i < events.length; i++)
            {
                events[i] = getMin();
            }
            return events;
        }

        boolean isEmpty()
        {
            return(size == 0);
        }

        OAEvent getMin()
        {
            OAEvent event = queue[1];
            removeMin();
            return event;
        }

        synchronized void add(OAEvent event)
        {
            int maxSize;

            size++;
            // With length 128, the 128th add doubles the array to 256, copies slots 0..127, then
            // stores at index 128.
            if (size == queue.length)
            {
                maxSize = 2 * queue.length;

                OAEvent oldQ[] = queue;
                queue = new OAEvent[maxSize];
                System.arraycopy(oldQ,0, queue,0,size);
            }
            queue[size] = event;
        }

        void clear()
        {
            for (int i=1; i <= size; i++)
                queue[ i ] = null;
            size = 0;
        }

        /**
         * Callers must ensure size > 0. With one entry, slot 1 is copied onto itself and then
         * nulled.
         */
        void removeMin()
        {
            queue[1] = queue[size];
            queue[size--] = null;
        }
    }

    class OAThread extends Thread
    {
        public void run()
        {
            try
            {
               mainLoop();
            }
            finally
            {
                trace.log(TraceLevel.WARNING, "Exiting the OAThread!  This is bad!");
                // Discards any events still queued once the worker stops, under the same monitor
                // producers use.
                synchronized (queue)
                {
                    queue.clear();
                }
            }
        }

        private void mainLoop()
        {
            OAEvent[] events;
            int currentQueueSize = 0;

            for(;;)
            {
               try
               {
                  synchronized(queue)
                  {
                     // Loops so that a spurious wakeup goes back to waiting.
                     while (queue.isEmpty())
                     {
                        queue.wait();
                     }
                     if (queue.isEmpty())
                     {
                        return;
                     }
                     currentQueueSize = queue.size;
                     // Drained while the lock is held, so a concurrent add waits until the
                     // snapshot is taken and then starts a fresh batch.
                     events = queue.dumpEvents();
                  }

                    if (events != null)
                    {
                        for (int i = 0; i < events.length; i++)
                        {
                            if (events[ i ] != null)
                            {
                                // Written outside the queue lock so producers are not held up by
                                // file output.
                                persistEvent(events[ i ]);
                            }
                        }
                    }
                }
                catch(InterruptedException ex)
                {
                    // An interrupt during wait is logged, and the loop goes back to waiting.
                    trace.log(TraceLevel.ERROR, "An error occured while persisting the events in the OAThread", ex);
                }
            }
        }
    }


}
