package com.sydalia.infra.communication.relay.i3fp;

import com.sydalia.infra.communication.core.KeepAliveSetter;
import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.infra.communication.relay.RelayParameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

/**
 * this class handles a very simple socket interface for sending commands to the i3fp agent via the relay port on the communication server.
 */
public class I3FPRelay extends Thread
{
    /**
     * retry rate in case of failure
     */
    public static final int RECOVER_SLEEP = 15 * 1000;

    private Socket control;
    private String m_serverFullName;              //    servers name
    private int m_port;


    /**
     * Flag that can be raised from the outside in order to stop this thread.
     * (immediately after doWork() finishes)
     */
    private boolean m_stop = false;


    /**
     * Containing all the active relay servers which have requested it.
     * The serverName is the key and the value is the relay classes instance.
     */
    private static volatile Hashtable<String, I3FPRelay> m_servers = new Hashtable<String, I3FPRelay>();


    /**
     * constructor
     *
     * @param serverFullName server host name
     * @param port           server port
     */
    public I3FPRelay(String serverFullName, int port)
    {
        m_serverFullName = serverFullName;
        m_port = port;

        // Each new relay replaces any earlier entry for the same host, so stopServer reaches only
        // the latest one.
        m_servers.put(m_serverFullName, this);
    }

    /**
     * work thread, read a command in the socket http message
     *
     * @throws java.io.IOException physical IO
     */
    public void doWork() throws IOException
    {
        if (!initSocket())
        {
            return;
        }

        InputStream in = control.getInputStream();

        //check for input to control port, ignore PING or launch an I3FPRequest
        String received = "";
        RelayLogger.info(1000053, new Object[]
                {m_serverFullName, new Integer(m_port)});

        while (!m_stop)
        {
            int read = in.read();
            if (read == -1)
            {
                // End of stream is thrown so that run() closes the socket, sleeps and reconnects.
                throw new IOException("unexpected EOF on socket. Socket will be closed, and reopened.");
            }
            received += (char) read;
            // Bytes are collected until a blank line ends a message.
            if (received.endsWith(RelayParameters.DOUBLE_CRLF))
            {
                // A block no longer than the HTTP sign line is kept and not cleared, so it runs
                // into the next message.
                if (received.length() > RelayParameters.HTTP_SIGN.length())
                {
                    handleRequest(received);

                    received = "";
                }
            }
        } // end while                   
    }

    private void handleRequest(String str)
    {
        // The id is the text between the first CRLF and the next double CRLF, so the message must
        // be the request line followed by an id line.
        String id = str.substring(str.indexOf(RelayParameters.CRLF) + RelayParameters.CRLF.length(), str.indexOf(RelayParameters.DOUBLE_CRLF, str.indexOf(RelayParameters.CRLF) + RelayParameters.CRLF.length()));

        // PING lines only keep the link alive; every other id starts its own request thread.
        if (!id.equals(RelayParameters.PING))
        {
            new I3FPRequest(m_serverFullName, m_port, id).start();
        }
    }

    /**
     * initialize the connection to the remote server
     *
     * @return true if connection was successful
     * @throws IOException physical IO exception
     */
    private boolean initSocket() throws IOException
    {
        try
        {
            control = new Socket(m_serverFullName, m_port);
            // Keep-alive is set so a dead link is noticed even when no data flows.
            KeepAliveSetter.setKeepAlive(control, RegisteredProductInfrastructure.PRODUCT_CODE.getCode());
        }
        catch (Exception ex)
        {
            RelayLogger.severe(1000054, new Object[]
                    {m_serverFullName, new Integer(m_port)}, ex);
            return false;
        }


        OutputStream out = control.getOutputStream();
        out.write(RelayParameters.HTTP_SIGN.getBytes("UTF-8"));
        out.write(RelayParameters.CONTROL_SIGN.getBytes("UTF-8"));
        // The ping delay in seconds follows CONTROL with no separator; e.g. "CONTROL120" then
        // CRLF.
        out.write(String.valueOf(RelayParameters.pingDelay()).getBytes("UTF-8"));

        out.write(RelayParameters.CRLF.getBytes("UTF-8"));
        out.flush();

        return true;
    }

    /**
     * run on repeat
     */
    public void run()
    {
        // m_stop is not volatile, and stopWork takes effect only at the next loop check after a
        // read returns.
        while (!m_stop)
        {
            try
            {
                doWork();
            }
            catch (Throwable ex)
            {
                // don't stop. sleep and retry.
                RelayLogger.warning(1000050, null, ex);
                try
                {
                    // control can still be null if the very first connect failed; that error is
                    // then swallowed.
                    control.close();
                }
                catch (Exception i)
                {
                }

            }
            try
            {
                // There is a 15 s pause after every pass, whether it failed or ended normally.
                Thread.sleep(RECOVER_SLEEP);
            }
            catch (Exception ex)
            {
            }
        }
        RelayLogger.info(1000061, new Object[]
                {m_serverFullName});
    }

    /**
     * tells the server to shutdown its work
     */
    public void stopWork()
    {
        m_stop = true;
    }

    /**
     * returns the specific relay server for the specified host name.
     * @param serverName the server to find under his host name.
     * @return the thread that works as a relay server for the specified host.
     */
    private static I3FPRelay getRelayServer(String serverName)
    {
        if (m_servers == null)
        {
            return null;
        }

        I3FPRelay relay = m_servers.get(serverName);

        return relay;
    }

    /**
     * stop the work of the relay server for the given host
     * @param serverFullName server host name
     */
    public static void stopServer(String serverFullName)
    {
        I3FPRelay i3fpRelay = getRelayServer(serverFullName);

        if (i3fpRelay != null)
        {
            i3fpRelay.stopWork();
        }
    }

}
