package com.sydalia.infra.i3focalpoint;

import com.sydalia.infra.sts.core.collector.DataQueueFactory;
import com.sydalia.shared.util.agents.JvmUtil;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;

/**
 *  Run when shut down i3fp. 
 */
public class I3FocalPointShut extends Thread
{
    /**
     * Volatile so that isI3fpShut sees the flag from any thread without taking the lock.
     */
    private static volatile boolean m_shutdownStarted = false;
    
    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    public void run() 
    {
        
        System.out.println(new EnhancedTime().getTimeForTextMessage() + " Shutdown hook starting");

        shut();

        System.out.println(new EnhancedTime().getTimeForTextMessage() + " Shutdown hook done");

    }
    /**
     * Shut the i3 focal point
     */
    public static synchronized void shut()
    {
        // shut can be called both by the hook and directly. This guard makes the backup and the
        // JVM-down announcement run once only.
        if ( m_shutdownStarted )
        {
            return;
        }
        
        try
        {
            // The flag is set before the backup, so a backup that throws is not retried on a
            // second call.
            m_shutdownStarted = true;
            DataQueueFactory.backupAllQueues();
        }
        catch ( Throwable e )
        {
            PssInternalException.printMessageStackTrace(e);
        }
        
        // The JVM is announced down even when the queue backup fails.
        JvmUtil.announceJVMDown(I3FocalPointMain.MY_AGENT_NAME);
    }

    /**
     * Return if i3 focal point is in the process of being shut down.
     */
    public static boolean isI3fpShut()
    {
        return m_shutdownStarted;
    }

}
