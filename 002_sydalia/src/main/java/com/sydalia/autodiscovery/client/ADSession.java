package com.sydalia.autodiscovery.client;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A client's session with auto-discovery: runs detectors on hosts with the session's request
 * timeout, reusing results younger than its cache timeout.
 */
public interface ADSession {

    /**
     * Both values are in milliseconds, as ADSessionFactory documents. A cache timeout of 0 reuses
     * no result.
     */
    public void setTimeoutValues(long requestTimeout, long cacheTimeout);

    public long getRequestTimeout();

    public long getCacheTimeout();

    public void close() throws ADException;

    public String getLegacyDetectorResult(String hostName, String msgCode, String stringInputStream, boolean isXmlInputStream) throws PssInternalException;

    public String getLegacyDetectorResult(Integer hostId, String hostName, String msgCode, String stringInputStream, boolean isXmlInputStream) throws PssInternalException;

    /**
     * verify reports failure as ADException, while getLegacyDetectorResult reports it as
     * PssInternalException.
     */
    public String verify(String hostName, String msgCode, String stringInputStream, boolean isXmlInputStream) throws ADException;

    public void verifyServerCredentials(String hostName, String osType, String username, String password) throws ADException;

    /**
     * This declares ADException, unlike ADManagerService.cancelDiscoverTasks.
     */
    public void cancelDiscoverTasks() throws ADException;
}
