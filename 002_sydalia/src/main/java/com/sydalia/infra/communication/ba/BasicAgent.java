/*
 * Sends a restart request to the listener at a fixed server name and port, then polls that
 * listener until it answers again or about a minute has passed. The server name and port are set
 * once at construction. A new-server flag, set before a restart, makes every restart request use
 * install-key mode. restart() calls sendRestartCommand() and then the polling step in that order.
 * Send failures are only logged, so a restart succeeds or fails solely on whether the listener
 * answers afterwards. isRunning() makes one check of the listener without waiting.
 */
package com.sydalia.infra.communication.ba;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Basic infrastructure agent
 */
public class BasicAgent
{
    //
    // Members
    //
    static Logger logger = LogService.loadLogger("com.sydalia.shared.communication.server", null, "IN", "INBA", null, null, false, null);

    private String m_serverFullName;
    private int    m_serverPort;
    private boolean m_newServerMode;

    public BasicAgent(String serverFullName, int serverPort)
    {
        m_serverFullName = serverFullName;
        m_serverPort    = serverPort;
        // New-server mode starts off, so setNewServerMode must be called before restart for it to
        // affect the request.
        m_newServerMode = false;
    }

    /**
     * Establish service agent for specifed server
     *
     * @param dbServer
     * @throws PssInternalException
     */
    public BasicAgent(DbServer dbServer) throws PssInternalException
    {
        this(dbServer.getFullName(), dbServer.getPort());
    }

    private void updateRequestor(ClientRequestor cr)
    {
        // Only ever switches install-key mode on; with the flag false the requestor is left as
        // constructed.
        if(m_newServerMode)
        {
            cr.setInstallKeyMode(true);
        }
    }

    /**
     * Set server work mode to new server
     *
     * @param newServer
     */
    public void setNewServerMode(boolean newServer)
    {
        m_newServerMode = newServer;
    }

    /**
     * Restarts product or infrastructure<p>
     *
     */
    public void restart() throws CommunicationException
    {
        // A null folder means no alternative encryption folder is given to the requestor.
        restart(null);
    }

    /**
     * Restarts product or infrastructure
     *
     */
    public void restart(String alternativeEncryptionFolder) throws CommunicationException
    {
        SetupLogger.trace("restarting infra on server " + m_serverFullName);

        sendRestartCommand(alternativeEncryptionFolder);

        // Runs only after the send step returns, which it always does because send errors are
        // swallowed; this step alone raises CommunicationException.
        tryToConnectToServer();
    }

    protected String getRestartMsgCode()
    {
        // Overriding this changes the message code the restart requestor is built with.
        return "in-restart-ba";
    }


    public  void sendRestartCommand(String alternativeEncryptionFolder)
    {
        try
        {
            // The payload is the fixed text PING as UTF-8 bytes.
            ClientData cd     = new ClientData(new ByteArrayInputStream("PING".getBytes("UTF-8")));
            ClientRequestor cr = new ClientRequestor(getRestartMsgCode(), m_serverFullName, m_serverPort);

            // The 30000 ms timeout is 30 seconds for the restart request.
            cr.setTimeout(30000);
            cr.setEncryptionFolder(alternativeEncryptionFolder);
            updateRequestor(cr);
            cd = cr.sendAndReceive(cd);

            // This is only to get rid of streams
            InputStream ret = cd.getReturnedInputStream();
            // Reads the whole returned stream into a string and discards it, just to drain it.
            new EnhancedInputStream(ret).loadToString();
        }
        catch (Exception e)
        {
            // Ignore exceptions at this point

            logger.fine("error in restart - this is expected",e);
        }
    }

    private void tryToConnectToServer() throws CommunicationException
    {
        // The deadline is 60 * 1000 = 60000 ms from now.
        long untilTime = System.currentTimeMillis() + 60 * 1000;

        while (System.currentTimeMillis() < untilTime)
        {
            // Sleeps 5 seconds before each check, so the first check is at about 5 s and there are
            // roughly twelve checks before the deadline.
            EnhancedTime.sleep(5000);
            try
            {
                new CommunicationVerifier().verifyListener(m_serverFullName, m_serverPort);
                return;
            }
            catch (Exception e)
            {
                // Ignore exceptions at this point

                logger.fine("error in wait to restart ba - this is expected",e);

            }
        }

        // Reached only when no check succeeded before the deadline.
        throw new CommunicationException("listener on server (" + m_serverFullName + ") did not restart, check server logs");
    }

    /**
     * Check if server is running
     */
    public boolean isRunning()
    {
        try
        {
            // A PssInternalException from the check yields false. Other exceptions are not caught
            // here.
            new CommunicationVerifier().verifyListener(m_serverFullName, m_serverPort);
            return true;
        }
        catch (PssInternalException e)
        {
           return false;

        }
    }
}
