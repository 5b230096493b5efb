/*
 * Base session that keeps one properties object and forwards each operation to the manager service
 * returned by the subclass's getADManagerService. Legacy detector and verify calls wrap their
 * arguments in a LegacyDetectorParams and pass it along with the session properties. Credential
 * checks and task cancellation go straight through to the service. Timeout changes are made on the
 * properties object in place.
 */
package com.sydalia.autodiscovery.client;

import com.sydalia.shared.util.exception.PssInternalException;

/*
 * Autodiscovery session API
 */
public abstract class AbstractADSession implements ADSession {

    private ADSessionProperties m_adSessionProperties;

    /**
     * Creates a session with the given properties.
     *
     * @param sessionProperties
     */
    public AbstractADSession(ADSessionProperties sessionProperties) {
        m_adSessionProperties = sessionProperties;
    }

    /**
     * Mutates the properties object passed to the constructor, so any other holder of that same
     * object also sees the new timeouts.
     */
    public void setTimeoutValues(long requestTimeout, long cacheTimeout) {
        m_adSessionProperties.setRquestTimeout(requestTimeout);
        m_adSessionProperties.setCacheTimeout(cacheTimeout);
    }

    protected ADSessionProperties getADSessionProperties(){
        return m_adSessionProperties;
    }
    
    public long getRequestTimeout() {
        return m_adSessionProperties.getRequestTimeout();
    }
    
    public long getCacheTimeout() {
        return m_adSessionProperties.getCacheTimeout();
    }
    /**
     * Take the session out of service. Nothing to release by default.
     *
     * @throws ADException
     */
    public void close() throws ADException {
    }

    /**
     * Passes a null host id, so the manager receives params that name the host only by its name.
     */
    public String getLegacyDetectorResult(String hostName, String msgCode, String stringInputStream, boolean isXmlInputStream) throws PssInternalException {
        return getLegacyDetectorResult(null, hostName, msgCode, stringInputStream, isXmlInputStream);
    }

    public String getLegacyDetectorResult(Integer hostId, String hostName, String msgCode, String stringInputStream, boolean isXmlInputStream) throws PssInternalException {

        LegacyDetectorParams legacyCommand = new LegacyDetectorParams(hostId, hostName, msgCode, stringInputStream, isXmlInputStream);
        // The manager service is fetched on every call rather than stored, so the subclass decides
        // which instance serves each request.
        String result = getADManagerService().getLegacyDetectorResult(m_adSessionProperties, legacyCommand);
        return result;
    }

    public String verify(String hostName, String msgCode, String stringInputStream, boolean isXmlInputStream) throws ADException {
        // Uses the constructor without a host id, so these params carry a null id.
        LegacyDetectorParams legacyCommand = new LegacyDetectorParams(hostName, msgCode, stringInputStream, isXmlInputStream);
        String result = getADManagerService().verify(m_adSessionProperties, legacyCommand);
        return result;
    }

    public void verifyServerCredentials(String hostName, String osType, String username, String password) throws ADException {
         getADManagerService().verifyServerCredentials(hostName, osType, username, password);
    }

    public void cancelDiscoverTasks() throws ADException{
        getADManagerService().cancelDiscoverTasks();
    }

    protected abstract ADManagerService getADManagerService() throws ADException;
}
