package com.sydalia.autodiscovery.client;

/**
 * Where the platform starts auto-discovery and its parts get client sessions.
 */
public class ADSessionFactory {

    /**
     * One factory per class load serves both createADSession and startAD, so both reach the same
     * manager.
     */
    private static final AbstractADSessionFactory m_factory = new ADSessionFactoryImpl();

    /**
     * @param requestTimeout milliseconds a detector request may take
     * @param cacheTimeout milliseconds a detector result is reused; 0 reuses none
     */
    public static ADSession createADSession(long requestTimeout, long cacheTimeout) throws ADException {
        return m_factory.createADSession(new ADSessionProperties(requestTimeout, cacheTimeout));
    }

    public static void startAD() throws ADException {
        m_factory.getADManagerService().startAD();
    }
}
