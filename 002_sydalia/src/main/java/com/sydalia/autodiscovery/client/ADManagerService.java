/*
 * Operations the engine offers its client sessions: starting it and waiting until it is up,
 * running a legacy detector or a verification with a session's properties, checking a host's
 * credentials, and cancelling discovery tasks.
 */
package com.sydalia.autodiscovery.client;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The auto-discovery engine as the client sessions see it.
 */
public interface ADManagerService {

    public void startAD() throws ADException;

    public void waitForADStartup() throws ADException;

    public String getLegacyDetectorResult(ADSessionProperties sessionProperties, LegacyDetectorParams legacyParams) throws PssInternalException;

    public String verify(ADSessionProperties sessionProperties, LegacyDetectorParams legacyParams) throws ADException;

    public void verifyServerCredentials(String hostName, String osType, String username, String password) throws ADException;

    public void cancelDiscoverTasks();
}
