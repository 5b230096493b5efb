package com.sydalia.autodiscovery.client;

/**
 * Makes client sessions, all served by one auto-discovery manager.
 */
public abstract class AbstractADSessionFactory {

    /**
     * These are protected, so only this package and subclasses call them. Other code goes through
     * ADSessionFactory.
     */
    protected abstract ADSession createADSession(ADSessionProperties sessionProperties) throws ADException;

    protected abstract ADManagerService getADManagerService() throws ADException;
}
