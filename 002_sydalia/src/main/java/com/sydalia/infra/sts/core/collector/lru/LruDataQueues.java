package com.sydalia.infra.sts.core.collector.lru;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Gives LRU queues whose nodes older than the expiration are dropped by a shared daemon timer.
 */
public class LruDataQueues
{
    /**
     * A daemon timer, so it never keeps the JVM alive; one thread cleans every queue.
     */
    private static final Timer m_cleaner = new Timer("lru-data-queues-cleaner", true);

    /**
     * @param allowedMemorySizeMB how much memory the queue may hold
     * @param nodeExpirationMillis the age after which a node leaves the queue; 0 or less keeps nodes
     */
    public static LruDataQueue getQueue(int allowedMemorySizeMB, final long nodeExpirationMillis)
    {
        final LruDataQueue queue = new LruDataQueue(allowedMemorySizeMB);
        if (nodeExpirationMillis > 0)
        {
            // First runs after one expiration period, then every period; the timer holds the task
            // and so the queue.
            m_cleaner.schedule(new TimerTask()
            {
                public void run()
                {
                    queue.clean(nodeExpirationMillis);
                }
            }, nodeExpirationMillis, nodeExpirationMillis);
        }
        return queue;
    }
}
