/*
 * A mutable pair of millisecond timeouts, one for requests and one for the cache. A session holds
 * this object, passes it to the manager service, and changes it in place through the setters.
 */
package com.sydalia.autodiscovery.client;

/**
 * Autodiscovery session properties.
 *
 */
public class ADSessionProperties {
    
    private long m_requestTimeout; // ms
    private long m_cacheTimeout; // ms

    public ADSessionProperties(long requestTimeout, long cacheTimeout) {
        m_requestTimeout = requestTimeout;
        m_cacheTimeout = cacheTimeout;
    }

    public long getCacheTimeout() {
        return m_cacheTimeout;
    }

    public void setCacheTimeout(long timeout) {
        m_cacheTimeout = timeout;
    }

    public long getRequestTimeout() {
        return m_requestTimeout;
    }

    public void setRquestTimeout(long timeout) {
        m_requestTimeout = timeout;
    }

    /**
     * For example, (60000, 86400000) renders as "request timeout: 60000 cache timeout: 86400000".
     */
    public String toString() {
        String propertiesDesc = "request timeout: " + m_requestTimeout + " cache timeout: " + m_cacheTimeout;
        return propertiesDesc;
               
    }
}
