package com.sydalia.infra.communication.relay.i3fp;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * starts a relay thread for every proxy registered to relay to main.
 * Additionally checks that the i3fp has been started,
 */
public class I3FPProxiesSelector implements Runnable
{

    /**
     * constructor
     */
    public I3FPProxiesSelector()
    {
    }

    /**
     * check for i3fp and then start i3fp servers
     *
     * @throws PssInternalException invoke exception
     */
    public static void invoke() throws PssInternalException
    {
        // Relays start only in the main JVM; elsewhere this does nothing.
        if (MainThread.isMainJvm())
        {
            Thread main = new Thread(new I3FPProxiesSelector(), "RelaySelector");
            main.start();
        }
    }

    /**
     * run the work thread
     */
    public void run()
    {
        // This blocks, polling every 15 s, until the i3fp agent answers, and it has no time limit.
        waitForI3FP();
        try
        {
            doWork();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * in communication servers look for proxies that will relay i3fp requests
     *
     * @throws PssInternalException 
     */
    public void doWork() throws PssInternalException
    {
        // If the database is not ready yet, no relay is started and there is no retry.
        if (!PmdbManager.getInstance().isReady())
        {
            // database is not ready yet
            return;
        }
        // Marks the running thread as a main thread before the relays are started.
        MainThread.setMainThread(true);

        int started = 0;
        
        for (DbProxy dbProxy : DbProxies.loadAll(false))
        {
            // A proxy with the main alias is skipped so the main server does not relay to itself.
            if (dbProxy.getRelayToMain() && !dbProxy.getAlias().equals(RegisteredProductInfrastructure.TYPE_MAIN.getProxy().getAlias()))
            { //don't start relay between Main table servers and proxy server
                started++;
                new I3FPRelay(dbProxy.getFullName(), dbProxy.getPort()).start();
            }
        }
        if (started > 0)
        {
            RelayLogger.info(1000051, new Object[]
                    {new Integer(started)});
        }
    }

    /**
     * wait for i3fp server to start
     */
    private void waitForI3FP()
    {
        while (!I3FPIsUp())
        {
            try
            {
                Thread.sleep(15000);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * verify reachability of i3fp server
     *
     * @return true if i3fp is usable
     */
    private boolean I3FPIsUp()
    {
        CommunicationVerifier ver = new CommunicationVerifier();
        boolean up = ver.isAgentUp("/product_n_code/IN/FP");
        return up;
    }
}
