package com.sydalia.infra.communication.relay.i3fp;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

/**
 * starts a thread for every communication server registered.
 * Additionally checks that the i3fp has been started,
 */
public class I3FPServersSelector implements Runnable
{

    /**
     * constructor
     */
    public I3FPServersSelector()
    {
    }

    /**
     * check for i3fp and then start i3fp servers
     */
    public static void invoke()
    {
        // Unlike the proxies selector, this starts in any JVM.
        Thread main = new Thread(new I3FPServersSelector(), "RelaySelector");
        main.start();
    }

    /**
     * run the work thread
     */
    public void run()
    {
        waitForI3FP();
        try
        {
            doWork();
        }
        catch (Exception ex)
        {
            RelayLogger.severe(1000050, null, ex);
        }
    }

    /**
     * get all communication servers from the database
     *
     * @return element tree with relay parameters
     * @throws PssInternalException if the query fails
     */
    private Element getServers() throws PssInternalException
    {
        Hashtable<String, String> parms = new Hashtable<>();
        try
        {
            // The named query is read from in_communication_relay.xml with no parameters.
            Element main = I3DbQuery.runAndCheck("GetRelayServers", "in_communication_relay.xml", parms);
            return main;
        }
        catch (PssInternalException ex)
        {
            throw new InfraException(ex, "error query relay server from DB");
        }
    }

    /**
     * in communication servers look for servers that will relay i3fp requests
     */
    public void doWork() throws PssInternalException
    {
        if (!PmdbManager.getInstance().isReady())
        {
            // database is not ready yet
            return;
        }
        Element servers = getServers();

        
        int started = 0;
        // The result must contain a rowset, or this throws a NullPointerException.
        Element rowset = servers.getChild("rowset");
        
        Iterator<?> rows = rowset.getChildren("row").iterator();
        while (rows.hasNext())
        {
            // The counter goes up before parsing, so a bad row is still counted if an exception
            // follows.
            started++;

            Element row = (Element)rows.next();            

            String name = row.getChildText("NAME");
            String port = row.getChildText("PORT");            
            
            // A missing or non-numeric PORT throws here and stops the remaining rows; the error is
            // logged in run().
            new I3FPRelay(name, Integer.parseInt(port)).start();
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
        while (!isReady())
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
    private boolean isReady()
    {
        CommunicationVerifier ver = new CommunicationVerifier();
        if (!ver.isAgentUp("/product_n_code/IN/FP"))
        {
            return false;
        }
        return true;
    }
}
