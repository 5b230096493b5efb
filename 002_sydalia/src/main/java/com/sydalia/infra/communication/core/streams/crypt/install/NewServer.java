package com.sydalia.infra.communication.core.streams.crypt.install;

import com.sydalia.infra.communication.ba.BasicAgent;
import com.sydalia.infra.security.core.ServerCryptDistributer;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.ConfigFilesUpdater;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;

/**
 * this class contains the methods used in installing a new communication server.
 */
public class NewServer
{
    static Logger logger = LogService.loadLogger("com.sydalia.shared.communication.streams.crypt.install",
            null, "IN", "INBA", null, null, false, null);


    /**
     * The alias given to the constructor is not kept; only host, port, mode and folder are stored.
     */
    private String m_serverFullName;

    private int m_serverPort;
    private boolean m_newServerMode;
    private String m_encryptionFolder;

    /**
     * constructor
     *
     * @param serverAlias     alias of the server
     * @param serverFullName  the full name (host name)
     * @param port            server port
     * @param newServer       true if running in new server mode
     * @param encryptionFolder   encryption folder passed to the crypt distributer
     */
    public NewServer(String serverAlias, String serverFullName, int port, boolean newServer, String encryptionFolder)
    {
        m_serverFullName = serverFullName;
        m_serverPort = port;
        m_newServerMode = newServer;
        m_encryptionFolder = encryptionFolder;
    }


    /**
     * set the requestor to install key mode when running in new server mode
     *
     * @param cr requestor
     */
    private void updateRequestor(ClientRequestor cr)
    {
        // Install key mode is set only in new server mode; otherwise the requestor keeps its
        // default.
        if (m_newServerMode)
        {
            cr.setInstallKeyMode(true);
        }
    }


    /**
     * verify that port is free
     * will return false if I can connect successfully
     *
     * @param host server host name
     * @param port server port
     * @return the result of testing
     */
    public boolean isPortFree(String host, int port) throws Exception
    {
        try
        {
            // A successful connect means something is listening, so the port counts as taken.
            Socket sctmp = new Socket(host, port);
            try
            {
                sctmp.close();
            }
            catch (Exception ex)
            {
            }
            // Errors other than ConnectException, such as an unknown host, go to the caller
            // instead of giving an answer.
            return false;
        }
        catch (ConnectException ex)
        {
            return true;
        }
    }


    /**
     * sends a ping to the server to verify that i can communicate.
     *
     * @return kind of communication return code
     */
    public PingResult verifyPingToServer() throws PssInternalException
    {
        PingResult pingResult = new PingResult();

        ClientData cd;
        try
        {

            cd = new ClientData(new ByteArrayInputStream("PING".getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new CommunicationException("encoding error", ex);
        }

        ClientRequestor cr = new ClientRequestor("in-ping-pong", m_serverFullName, m_serverPort);
        // The ping waits up to 30000 ms, that is 30 seconds.
        cr.setTimeout(30000);
        this.updateRequestor(cr);
        cd = cr.sendAndReceive(cd);
        InputStream ret = cd.getReturnedInputStream();
        String result;
        try
        {
            result = new EnhancedInputStream(ret).loadToString();
        }
        catch (PssInternalException e)
        {
            throw new CommunicationException("error getting result from server", e);
        }

        // The text after the four-letter "PONG" prefix is passed as the success detail; e.g.
        // "PONG1.2" gives "1.2".
        if (result.startsWith("PONG"))
        {
            pingResult.setSuccess(result.substring(4));
        }
        else
        {
            logger.fine("result from ping is (" + result + ")");
            pingResult.setCommunicationFailure();
        }
        return pingResult;
    }


    /**
     * pings the server and converts any error into a connect or communication failure result.
     *
     * @return result of the ping
     */
    public PingResult checkPingToServer()
    {
        PingResult pingResult = new PingResult();
        try
        {
            // On any exception the fresh result made above is kept and marked as a failure.
            pingResult = verifyPingToServer();
        }
        catch (Exception ex)
        {
            // Connect errors are kept apart from other communication errors so callers can tell an
            // unreachable server from a bad reply.
            if (CommunicationConnectException.isConnectError(ex))
            {
                logger.fine("error in ping check is", ex);
                pingResult.setConnectFailure();
            }
            else
            {
                logger.fine("error in ping check is", ex);
                pingResult.setCommunicationFailure();
            }
        }
        return pingResult;
    }


    /**
     * distribute the crypt files to the server
     *
     * @throws PssInternalException
     */
    public void updateServerCrypt() throws PssInternalException
    {

        ServerCryptDistributer serverCryptDistributer = new ServerCryptDistributer(m_serverFullName, m_serverPort, m_newServerMode, m_encryptionFolder);
        serverCryptDistributer.distribute();
    }

    /**
     * verify that the server crypt files match the local ones
     *
     * @throws PssInternalException
     */
    public void verifyServerCrypt() throws PssInternalException
    {
        try
        {
            // The folder is fixed and relative to the working directory; m_encryptionFolder is not
            // used here.
            String cryptFolder = "./infra/listener/etc/crypt";

            // full check
            ConfigFilesUpdater updater = new ConfigFilesUpdater(cryptFolder, true, true);
            updater.setInstallMode(m_newServerMode);
            updater.setIgnoreErrors(false);
            updater.setTarget(m_serverFullName, m_serverPort);
            updater.handleServer("communication");
        }
        catch (PssInternalException x)
        {
            // server files do not match
            if (x.getErrorNumber() == 18011)
            {
                CommunicationException communicationException = new CommunicationException("files do not match", x);
                communicationException.setErrorNumber(18012);
                communicationException.setParameter("server", m_serverFullName);

                throw communicationException;
            }
            throw x;
        }
    }


    /**
     * restart the remote communication agent
     *
     * @throws CommunicationException
     */
    public void restartServer() throws CommunicationException
    {
        BasicAgent server = new BasicAgent(m_serverFullName, m_serverPort);
        server.setNewServerMode(m_newServerMode);
        server.restart();
    }
}
