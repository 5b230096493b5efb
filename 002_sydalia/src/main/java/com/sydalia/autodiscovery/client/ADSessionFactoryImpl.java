/*
 * Concrete session factory: it creates each session as an ADSessionImpl with the given properties
 * and supplies the ADManager singleton as the manager service.
 */
package com.sydalia.autodiscovery.client;

import com.sydalia.autodiscovery.engine.ADManager;

/**
 * Autodiscovery session factory implementation.
 *
 */
public class ADSessionFactoryImpl extends AbstractADSessionFactory {

    public ADSessionFactoryImpl() {
    }

    protected ADSession createADSession(ADSessionProperties sessionProperties) throws ADException {
        return new ADSessionImpl(sessionProperties);
    }
    
    protected ADManagerService getADManagerService() throws ADException {
        return ADManager.getInstance();
    }

}
