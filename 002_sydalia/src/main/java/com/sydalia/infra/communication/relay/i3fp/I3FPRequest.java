package com.sydalia.infra.communication.relay.i3fp;

import com.sydalia.infra.communication.core.server.HttpInputStream;
import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.infra.communication.relay.RelayParameters;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;

/**
 * this class connects to the relay port on a remote machine with the right id it gets
 * from the open connections on the port.
 */
public class I3FPRequest extends Thread
{

    private Socket toRemote = null;
    private Socket toI3FP = null;

    private String id;
    private String m_host;
    private int m_port;

    /**
     * constructor
     *
     * @param host    server host name
     * @param port    server port
     * @param theId   request id
     */
    public I3FPRequest(String host, int port, String theId)
    {
        m_host = host;
        m_port = port;
        id = theId;

        RelayLogger.fine("server starter for id " + id);
    }

    /**
     * execute the server starters work
     */
    public void run()
    {
        try
        {
            doWork();
        }
        catch (Exception ex)
        {
            // On failure both sockets are closed; either one may still be null, and that error is
            // swallowed.
            InfraException wrapped = new InfraException(ex, "error connecting to server " + m_host + " port " + m_port);
            RelayLogger.warning(1000050, null, wrapped);
            terminateSocket(toRemote);
            terminateSocket(toI3FP);
        }
    }

    private void terminateSocket(Socket s)
    {
        try
        {
            s.close();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * call the work routines
     *
     * @throws Exception from utilities
     */
    private void doWork() throws Exception
    {
        openConnectionToRemoteServer();

        localRouteToI3FP();
    }

    /**
     * opens the return connection to the remote server by sending the id
     *
     * @throws IOException
     */
    private void openConnectionToRemoteServer() throws IOException
    {
        toRemote = new Socket(m_host, m_port);

        OutputStream out = toRemote.getOutputStream();
        // The request sign and id are sent on a new connection so the remote side can pair it with
        // the waiting request.
        out.write(RelayParameters.HTTP_SIGN.getBytes("UTF-8"));
        out.write(RelayParameters.REQUEST_SIGN.getBytes("UTF-8"));

        out.write(id.getBytes("UTF-8"));

        out.write(RelayParameters.DOUBLE_CRLF.getBytes("UTF-8"));
        out.flush();
        RelayLogger.fine("server starter connection opened");
    }

    /**
     * connect to i3fp and route commands from i3fp to remote
     *
     * @throws CommunicationException
     * @throws IOException
     * @throws InfraException
     */
    private void localRouteToI3FP() throws CommunicationException, IOException, InfraException
    {

        RelayLogger.fine("routing data");
        SiteConfigParms parms = new SiteConfigParms();
        try
        {
            // Connect errors are wrapped with host and port; other IO errors pass through as they
            // are.
            toI3FP = new Socket(parms.getI3FPServerAddress(), parms.getI3FPServerPort());
        }
        catch (ConnectException ex)
        {
            throw new InfraException(null, "cannot connect to i3fp host(" + parms.getI3FPServerAddress() + ") port(" + parms.getI3FPServerPort() + ")");
        }
        RelayLogger.fine("routing data to i3fp");
        // The whole request is copied to i3fp first, then the reply back, so this works only if
        // the request stream ends.
        moveToI3FP(toRemote.getInputStream(), toI3FP.getOutputStream());

        RelayLogger.fine("routing data from i3fp");
        moveAll(toI3FP.getInputStream(), toRemote.getOutputStream());

        // On the success path the sockets are closed here; on error run() closes them.
        toI3FP.close();
        toRemote.close();
    }

    /**
     * send the command to the i3fp server
     *
     * @param in  source
     * @param out destination
     * @throws java.io.IOException
     */
    private void moveToI3FP(InputStream in, OutputStream out) throws IOException
    {
        // The HTTP header is read off first and sent again as a string, then the body is copied
        // raw.
        HttpInputStream http = new HttpInputStream(in, null);
        // send http header to I3FP
        out.write(http.getHttpHeader().getBytes("UTF-8"));

        moveAll(http, out);
    }

    /**
     * copy all the data from the source to the destination
     *
     * @param in  source
     * @param out destination
     * @throws java.io.IOException
     */
    private void moveAll(InputStream in, OutputStream out) throws IOException
    {
        // A 32000-byte buffer is used; each read forwards only the n bytes it got.
        byte[] buffer = new byte[32000];
        int n;

        while ((n = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
        }
    }


}
