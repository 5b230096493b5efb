/*
 * Runs as a thread that checks about every 5000 whether the GUI session tied to a setup process is
 * still live. It stops for good once that session is gone or expired, or once stopCheck sets the
 * shared stop flag. When a session has expired it signals a session error before stopping. In a
 * JVM that is not the main one the thread returns at once without checking.
 */
package com.sydalia.infra.files.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parallel.ParallelSession;
import com.sydalia.infra.setup.core.parallel.ParallelSessions;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.requests.parallel.RequestParallelEnd;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;

public class GuiSessionCheckThread extends Thread
{
    private SetupProcess m_process;
    private boolean m_stop;
    
    public GuiSessionCheckThread(SetupProcess process) throws PssInternalException
    {
        m_process = process;
        m_stop = false;
    }

    public void run()
    {
        try
        {        
            // Outside the main JVM the loop never starts, so no session error can be signalled
            // from this process.
            if (!MainThread.isMainJvm())
            {
                return;
            }
            while (!m_stop)
            {
                check();
                EnhancedTime.sleep(5000);
            }
        }
        catch (Throwable throwable)
        {
            // Any exception or error ends the loop for good; it is logged as a warning and no
            // further checks run.
            SetupLogger.getLogger().warning("1002058", "check failed", null, throwable);
        }
    }

    private void check() throws PssInternalException
    {
	    String sessionId = ParallelRequest.getSessionId(m_process.getGuiApi(), m_process.getParameters());
       
        // With no session id to watch there is nothing left to check, so the loop is told to end
        // after this pass.
        if (sessionId == null)
        {
        	m_stop = true;
        	return;
        }
        
        ParallelSession session = ParallelSessions.getInstance().getSession(sessionId);
        
        // An expired session is reported to the parallel-end request once, and then the loop
        // stops, so the error is not signalled again.
        if (session.isExpired(false))        
        {
            RequestParallelEnd.signalSessionError(sessionId);
        	m_stop = true;
        }
    }
    
    public void stopCheck()
    {
    	// Only sets the flag; the loop sees it after its current check and sleep.
    	m_stop = true;
    }
}
