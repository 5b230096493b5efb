/*
 * Runs a background loop that sends queued recommendations through RecommendsQueue and then waits
 * on a shared monitor, doubling the wait after each pass. notifyNewRecommend resets the wait to
 * the configured initial value and wakes the loop early. The loop returns once the queue is empty
 * after a send-and-wait pass. Any exception is logged as a warning and the loop tries again.
 */
package com.sydalia.infra.setup.core.recommend.api;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

public class RecommendsThread implements Runnable
{
    public static final String RECOMMEND_SEND_WAIT_TIME = "recommend-send-wait-time";
    private static volatile long m_initialWaitTime;
    /**
     * Current wait in the backoff sequence, e.g. an initial 1000 gives waits of 1000, 2000, 4000.
     */
    private static volatile long m_waitTime;
    private static volatile Object m_mutex = new Object();

    public RecommendsThread() throws PssInternalException
    {
        m_initialWaitTime = QuickRegistry.getValueLong("/registry/products/infrastructure/setup/settings/" + RECOMMEND_SEND_WAIT_TIME,
                "./infra/recommend/cache.xml");
    }
    
    public void run()
    {
        // Each run starts the backoff from the configured value.
        m_waitTime = m_initialWaitTime;
        while (true)
        {
            try
            {
                sendRecommendations();
                // Checked after the wait, so items queued during the wait keep the loop going.
                if (RecommendsQueue.getInstance().isEmpty())
                {
                    return;
                }
            }
            catch (Exception e)
            {
                RecommendLogger.getLogger().warning("1002213", "Unable to send instances recommendations to Precise FocalPoint.", null, e);
            }
        }
    }

    private void sendRecommendations() throws PssInternalException
    {
        RecommendsQueue.getInstance().sendRecommendations();
        synchronized (m_mutex)
        {
            // An interrupt is swallowed and only ends this wait early.
            try { m_mutex.wait(getWaitTime()); } catch (InterruptedException e) {}
        }
    }
    
    public static void notifyNewRecommend()
    {
        synchronized (m_mutex)
        {
            m_waitTime = m_initialWaitTime;
            m_mutex.notifyAll();
        }
    }
    
    private long getWaitTime()
    {
        // Returns the value from before doubling, so the first wait equals the initial value.
        long currentWaitTime = m_waitTime;
        m_waitTime = m_waitTime * 2;

        return currentWaitTime;
    }

}
