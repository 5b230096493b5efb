package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.engine.ADThreadPoolExecutor;
import com.sydalia.autodiscovery.engine.ServerSettings;
import com.sydalia.autodiscovery.engine.ServersSettings;
import com.sydalia.autodiscovery.engine.tasks.ADTask;
import com.sydalia.autodiscovery.shared.session.ConnectionProperties;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.I3Util;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A process-wide pool that holds at most one idle session per host name, keyed by host name. A
 * session taken out is removed from the map, so two callers never share one pooled session.
 */
public class ADTransportSessionPool {
    
    // hostName -> session
    private Map<String,ADTransportSession> m_sessionPool = new Hashtable<String,ADTransportSession>();
    
    private static ADTransportSessionPool m_sessionPoolSingleton = new ADTransportSessionPool();

    private long m_idleSessionTimeoutConfig;
    private int m_maxSessionPoolUsage;
    
    /**
     * Building the singleton also starts the cleaner timer. The idle timeout is read once here, so
     * later changes to the configuration do not affect it.
     */
    private ADTransportSessionPool() {
        PoolCleaner.initializeTimer();
        m_idleSessionTimeoutConfig = ADConfig.getADConfig().getIdleSessionTimeout();
    }
    
    public static ADTransportSessionPool getInstance() {
       return m_sessionPoolSingleton;
    }
    
    public boolean isSessionValid(ADTransportSession session) {
        boolean rc = true;
        Date now = new Date();
        // A session idle for at least the configured timeout is invalid without any probe.
        // Otherwise isConnected() is asked, which for an i3 listener session sends a message to
        // the host.
        if (now.getTime() - session.getLastTimeUsed().getTime() >= m_idleSessionTimeoutConfig) {
            rc = false;
        }
        else {
            rc = session.isConnected();
        }
        return rc;
    }
    
    /**
     * The session is removed from the map before it is closed. When performNow is false, the close
     * runs on the executor so the caller does not wait on a slow host while holding the pool lock.
     */
    private synchronized void removeSession(ADTransportSession session, boolean performNow) {
        // remove the session from pool
        String hostName = session.getHostName();
        m_sessionPool.remove(hostName);
        ADLogger.focalLogger.log(Level.FINE, ADLogger.NO_RESOURCE, "removed session from the pool: " + session + ". trying to close this session.",null);
        // try to close the session
        CloseSessionTask closeSessionTask = new CloseSessionTask(session);
        try {
            if (performNow) {
                closeSessionTask.run();
            }            
            else {
                ADThreadPoolExecutor.getInstance().invokeNoWait(closeSessionTask);
            }
        }
        catch (Exception e) {
            // A failure to submit or run the close is only logged. The session is already out of
            // the pool either way.
            ADLogger.focalLogger.log(Level.WARNING,"1005156",new Object[]{session,hostName},e);
        }
    }
    
    /**
     * Wraps physicalClose() so it can run on the executor. Close failures are logged, not thrown.
     */
    private class CloseSessionTask extends ADTask {
        private ADTransportSession m_adtlSession;
        CloseSessionTask(ADTransportSession session) {
            m_adtlSession = session;
        }
        public void run() {
            boolean success = false;
            try {
                m_adtlSession.physicalClose();    
                success = true;
            }
            catch (ADException e) {
                ADLogger.focalLogger.log(Level.WARNING,"1005156",new Object[]{m_adtlSession,m_adtlSession.getHostName()},e);    
            }
            if (success) {
                ADLogger.focalLogger.log(Level.FINE, ADLogger.NO_RESOURCE,  "successfully physically closed session: " + m_adtlSession,null);
            }
        }
    }

    public ADTransportSession getSession(Integer serverId, String hostName) throws PssInternalException {
        ADTransportSession session = getExistingSession(serverId, hostName);
        // Only a newly created session is connected here. A pooled session was already checked by
        // isSessionValid.
        if (session == null) {
            // need to create a new session
            session = createSession(serverId, hostName);
            session.connectAndLogin();
        }
        return session;
    }

    /**
     * Returns a valid session to the pool, or physically closes it if the pool is full.
     * 
     * @param session
     */
    public synchronized void returnSession(ADTransportSession session) {
        boolean poolSizeExceeded = false;
        String hostName = session.getHostName();
        // check the maximum pool size
        int maxSessionPoolSize = ADConfig.getADConfig().getMaxSessionPoolSize();
        //update the last used time of this session each time it is returned to the pool.
        session.setLastTimeUsed();
        boolean sessionValid = isSessionValid(session);
        if (sessionValid) {
            synchronized (this) {
                // The check is against the number of hosts in the pool. A second valid session for
                // a host already pooled replaces the first, which is then physically closed.
                if (m_sessionPool.size() < maxSessionPoolSize) {
                    // add back the session to the SessionPool
                    ADTransportSession previous = m_sessionPool.put(hostName, session);
                    if (previous != null && previous != session) {
                        new CloseSessionTask(previous).run();
                    }
                    ADLogger.focalLogger.log(Level.FINE, ADLogger.NO_RESOURCE,  "returning a session to the pool: " + session,null);
                }
                else {
                    poolSizeExceeded = true;
                }
            }
            
            // the session will be physically closed if the pool size exceeded the boundary
            if (poolSizeExceeded) {
                try {
                    ADLogger.focalLogger.log(Level.FINE, ADLogger.NO_RESOURCE,  "The SessionPool has reached its maximum size: "+maxSessionPoolSize+"" +
                                            "Unable to return the session to the pool. closing the session " + session +"without returning to pool.",null);
                    // This close runs on the caller's thread while the pool lock is held.
                    session.physicalClose();
                }
                catch (ADException e) {
                    ADLogger.focalLogger.log(Level.WARNING,"1005156",new Object[]{session,hostName},e);
                }
            }
            else {
                setPoolUsage();
            }
        }
    }

    /**
     * Tracks the peak pool size shown on the internal view page. It is only called under the pool
     * lock.
     */
    private void setPoolUsage() {
        int poolSize = m_sessionPool.size();
        if (poolSize > m_maxSessionPoolUsage) {
            m_maxSessionPoolUsage = poolSize;
        }
    }

    /**
     * Returns an existing & valid session from the pool. returns null if no valid session exists in the pool
     */
    public ADTransportSession getExistingSession(String hostName) throws PssInternalException {
        return getExistingSession(null,hostName);
    }
    
    /**
     * Returns an existing & valid session from the pool. returns null if no valid session exists in the pool
     */
    public synchronized ADTransportSession getExistingSession(Integer serverId, String hostName) throws PssInternalException {
        ADTransportSession session = null;     
        // Hosts with an i3 listener never get a pooled session, so null is always returned for
        // them and a new session is created.
        if (Topology.getInstance().isHostWithI3Listener(serverId, hostName)) {
            // sessions to i3 listeners are not pooled
            ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,  "Server "+hostName+" has i3 listener. " +
                        "Therefore, every time a new connection to the listener is established, and there is no existing session in the pool", null);
        }
        else {
            session = m_sessionPool.get(hostName); // find a session for this host
            if (session != null) {
                boolean sessionValid = isSessionValid(session);
                if (sessionValid) {
                    // remove the session from the pool
                    m_sessionPool.remove(hostName);
                    ADLogger.focalLogger.log(Level.FINE, ADLogger.NO_RESOURCE,  "found a valid session from the pool: " + session,null);
                }
                else {
                    // A stale session is closed right away, inside the lock, before null is
                    // returned.
                    removeSession(session, true);
                    session = null;
                }
            }
        }
        return session;
    }

    private InfraSessionWrapper createInfraSessionWrapperSession(String hostName) throws ADException {        
        if (!I3Util.enableInfraSessionWrapper()) {
            // Without the infra wrapper there is no transport for a host without an i3 listener.
            throw new ADException("1005225", new Object[]{hostName}, 6);
        }

        //get the server connection settings from ServersSettings, and use them to create a InfraSessionWrapper session.
        ServerSettings serverSettings = ServersSettings.getInstance().getServerCredentials(hostName);
        if (serverSettings==null) {
            throw new ADException("Unable to find server credentials for host: "+hostName+" while creating new ADTransportSession",10);
        }
        ConnectionProperties connProperties = serverSettings.getConnectionProperties();
        InfraSessionWrapper session = new InfraSessionWrapper(connProperties);
        return session;
    }

    private I3ListenerSession createI3Session(Integer serverId, String hostName) throws PssInternalException {
        // create the session
        String hostOSType = Topology.getInstance().getServerOSType(serverId, hostName);
        // Only the server id, host name and OS type are set. The two null arguments are left empty
        // for i3 listener sessions.
        ConnectionProperties connProperties = new ConnectionProperties(serverId, hostName, hostOSType, null,null);
        I3ListenerSession session = new I3ListenerSession(connProperties);
        return session;
    }

    /**
     * Uses I3ListenerSession if the host has an i3 listener, otherwise InfraSessionWrapper.
     */
    private ADTransportSession createSession(Integer serverId, String hostName) throws PssInternalException {
        ADTransportSession session;
        if (Topology.getInstance().isHostWithI3Listener(serverId,hostName) ) {
            ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,  "Server "+hostName+" has i3 listener. Creating an I3ListenerSession for it", null);
            session = createI3Session(serverId, hostName);
        } 
        else {
            ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,  "Server "+hostName+" has no i3 listener. Creating an InfraSessionWrapper for it", null);
            session = createInfraSessionWrapperSession(hostName);
        }
        return session;
    }
    
    /** 
     * @param checkValidity - if true then only invalid sessions will removed. If false - all sessions will be removed.
     */
    protected synchronized void removeSessions(boolean checkValidity) {
        // The loop runs over a copy, because removeSession changes m_sessionPool during the
        // iteration.
        Map<String, ADTransportSession> sessionPoolCopy = new Hashtable<String, ADTransportSession>();
        sessionPoolCopy.putAll(m_sessionPool);
        Collection<ADTransportSession> sessions = sessionPoolCopy.values();
        Iterator<?> iter = sessions.iterator();
        while (iter.hasNext()) {
            ADTransportSession session = (ADTransportSession) iter.next();
            // if checkValidity==false --> close ALL sessions; 
            // if checkValidity==true and the session is not valid --> close it too. 
            if ((!checkValidity) || (!isSessionValid(session))) {
                // physically close the session and remove it from pool
                removeSession(session, false);
            }
        }
    }
    
    static class PoolCleaner extends TimerTask {

        public void run() {
            ADTransportSessionPool pool = ADTransportSessionPool.getInstance();
            pool.removeSessions(true);
        }

        /**
         * The first run happens after one interval, and then it repeats every interval. Timer()
         * uses a non-daemon thread.
         */
        public static Timer initializeTimer() {
            Timer timer = new Timer();
            long poolCleanerInterval = ADConfig.getADConfig().getPoolCleanerInterval();
            timer.scheduleAtFixedRate(new PoolCleaner(), poolCleanerInterval, poolCleanerInterval);
            return timer;
        }
    }
    
    public synchronized Collection<ADTransportSession> getPooledSessions() {
        // Returns a snapshot copy, so callers can iterate it while the pool keeps changing.
        Collection<ADTransportSession> cloned = new LinkedList<ADTransportSession>();
        cloned.addAll(m_sessionPool.values());
        return cloned;
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Internal View Page related stuff
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public Properties ivpGetSessionPoolStatus() {
        Properties properties = new Properties();
        properties.put("SessionPool maximum size", new Long(ADConfig.getADConfig().getMaxSessionPoolSize()));
        // These values are read without the pool lock, so they may be slightly stale.
        properties.put("SessionPool current size", new Long(m_sessionPool.size()));
        properties.put("SessionPool maximum usage in this jvm invocation", new Integer(m_maxSessionPoolUsage));
        properties.put("SessionPool cleaner interval(In miliseconds)", new Long(ADConfig.getADConfig().getPoolCleanerInterval()));
        properties.put("SessionPool idle session timeout(In miliseconds)", new Long(m_idleSessionTimeoutConfig));
        return properties;
    }
     
}
