package com.sydalia.autodiscovery.client;

import com.sydalia.autodiscovery.engine.ADManager;

/*
 * Autodiscovery Session API
 */
public class ADSessionImpl extends AbstractADSession {

    /**
     * Creates a session with the given properties.
     *
     * @param sessionProperties
     *
     */
    public ADSessionImpl(ADSessionProperties sessionProperties) {
        super(sessionProperties);
    }
    
    protected ADManagerService getADManagerService() throws ADException {
        // Every session delegates to the same ADManager instance.
        return ADManager.getInstance();
    }    
}
