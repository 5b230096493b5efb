/*
 * Keeps one process-wide list of parallel setup sessions and routes each incoming request through
 * it. A request enters update, which calls the synchronized updateWorker. That method drops
 * sessions whose time-to-live has run out, and lets every remaining session either absorb the
 * request (same session id) or check it for collisions. It adds a new session when none claimed
 * the request. A collision exception carrying parallel-error data can make update wait and retry
 * instead of failing.
 */
package com.sydalia.infra.setup.core.parallel;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;

import java.util.Iterator;
import java.util.LinkedList;

public class ParallelSessions {

    private static volatile ParallelSessions m_instance = null;

    private LinkedList<ParallelSession> m_sessions = new LinkedList<ParallelSession>();

    private ParallelSessions() {
        // do nothing
    }

    public static synchronized ParallelSessions getInstance() throws PssInternalException {
        if (m_instance == null) {
            m_instance = new ParallelSessions();
        }

        return m_instance;
    }

    /**
     * Retries with no upper limit: each failure that isWaitLoop accepts costs a 30-second sleep
     * and a fresh attempt. This method is not synchronized, so the sleep happens without holding
     * the registry lock, and other requests keep being processed meanwhile.
     */
    public void update(ParallelRequest newRequest) throws PssInternalException {
        while (true) {
            try {
                updateWorker(newRequest);
                return;
            } catch (Exception e) {
                if (isWaitLoop(newRequest, e)) {
                    SetupLogger.trace("parallel installation is colliding with this installation, retry in 30 seconds");
                    EnhancedTime.sleep(30000L);
                } else {
                    throw new InfraException(e, "parallel error");
                }
            }
        }
    }
    
    /**
     * Waiting is chosen only when the exception carries parallel-error internal data and the
     * request's setup process has queue-parallel-installations set to true; that parameter
     * defaults to false.
     */
    private boolean isWaitLoop(ParallelRequest newRequest, Exception e) throws PssInternalException {
        if (PssInternalException.getInternalData(e, "parallel-error") == null) {
            return false;
        }

        if (!newRequest.getSetupProcess()
                .getParameters()
                .getParameterValueAsBooleanWithDefault("queue-parallel-installations", false)) 
        {
            return false;
        }
        
        else return true;
    }

    public synchronized void updateWorker(ParallelRequest newRequest) throws PssInternalException {
        boolean match = false;

        for (Iterator<ParallelSession> sessionIterator = m_sessions.iterator(); sessionIterator.hasNext();) {
            ParallelSession existing = sessionIterator.next();

            // isExpired(true) judges by the configured TTL alone and skips the end-action checks,
            // so an ended session stays listed until it has also been idle longer than its TTL.
            if (existing.isExpired(true)) {
                sessionIterator.remove();
                continue;
            }

            try {
                // The loop does not stop at the first match, so every other session still gets the
                // chance to check the request for collisions.
                if (existing.update(newRequest)) {
                    match = true;
                }
            } catch (PssInternalException e) {
                e.addLogAdditionalParameter(toString());
                e.addLogAdditionalParameter(newRequest.toString());
                SetupLogger.getLogger().fine(new StringBuffer().append("parallel status after error ")
                        .append(toString()).toString());
                throw e;
            }
        }

        if (!match && (newRequest.getSetupProcess() != null)) {
            m_sessions.add(new ParallelSession(newRequest));
        }

        SetupLogger.getLogger().fine(new StringBuffer().append("parallel status ").append(toString()).toString());
    }

    public String toString() {
        String result = "existing sessions:\n";

        for (ParallelSession session : m_sessions) {
            result = new StringBuffer().append(result).append(session).append("\n\n").toString();
        }

        return result;
    }

    public synchronized ParallelSession getSession(String sessionId) throws InfraException {
        for (ParallelSession session : m_sessions) {
            if (session.getSessionId().equals(sessionId)) {
                return session;
            }
        }

        throw new InfraException(null, new StringBuffer().append("session ").append(sessionId).append(" not found")
                .toString());
    }
}
