/*
 * Handles one accepted socket on its own thread, routing it by the first byte read. Any byte other
 * than 'G' is pushed back in front of the stream and handed to a RequestHandler on a new thread. A
 * 'G' begins a relay header whose next bytes select either a control connection, which also reads
 * a ping timeout, or a client connection. The header is read straight from the socket stream, so
 * these reads must run in this order; on a header error the socket is closed.
 */
package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.core.server.RequestHandler;
import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.Socket;

public class RemoteI3FPRequest extends Thread
{
    private Socket client;
    /**
     * Set only by isRelay and passed only to the regular RequestHandler, so that handler still
     * sees the byte used for routing.
     */
    private InputStream m_in;
    
    public RemoteI3FPRequest(Socket theClient)
    {
        client = theClient;
    }
    
	@Override
	public void run() {
		try
		{
			if (!isRelay())
			{
				RelayLogger.fine("starting regular request handler");
				RequestHandler handler = new RequestHandler("IN", client, m_in);
				Thread t = new Thread(handler);
				t.start();
			}
			else if (readStartSign())
			{
				RelayLogger.fine("creating request -> control");
				int timeout = readPingTimeout();
				new RemoteI3FPRequestControl(client, timeout);
			}
			else
			{
				RelayLogger.fine("creating request -> client");
				new RemoteI3FPRequestClient(client);
			}
		}
		catch (PssInternalException exc)
		{
			exc.printMessageStackTrace();
			// The routing failed, so the socket is closed here and a close error is ignored.
			try { client.close();} catch (IOException exc2) {}
		}
	}
	    
    private int readPingTimeout() throws PssInternalException
    {
        int i;
        
        String timeout = "";
        try
        {
            InputStream in = client.getInputStream();
            // Reads one byte at a time so that nothing past the CRLF is consumed from the socket.
            while (!timeout.endsWith("\r\n"))
            {
                i = in.read();
                if (i == -1)
                    throw new InfraException(null, "unexpected EOF while reading ping timeout");
                timeout += (char)i;
            }
        }
        catch (IOException exc)
        {
            throw new InfraException(exc, "error reading ping timeout");
        }
        timeout = timeout.substring(0,timeout.indexOf("\r\n"));
        // For example "30\r\n" yields 30; non-numeric text makes Integer.valueOf throw
        // NumberFormatException, which the catch in run does not cover.
        return Integer.valueOf(timeout);
    }
    
    //this is the method that determine if this request to the listener is a regular one or goes through relay
    private boolean isRelay() throws PssInternalException
    {
        int firstCharI;
        try
        {
            firstCharI = client.getInputStream().read();
            // a regular request gets its first byte back ahead of the rest
            m_in = new SequenceInputStream(new ByteArrayInputStream(new byte[] {(byte)firstCharI}), client.getInputStream());
        }
        catch (IOException exc)
        {
            throw new InfraException(exc, "error getting socket input stream");
        }
        if (firstCharI == -1)
            throw new InfraException(null, "inmature EOF on relay header");
        char firstChar = (char)firstCharI;
        if (firstChar == 'G')
            return true;
        return false;
    }

    private boolean readStartSign() throws PssInternalException
    {
        StringBuffer buf = new StringBuffer();
        int read;
        
        InputStream in;
        try
        {
        		in = client.getInputStream();
        }
        catch (IOException exc)
        {
        		throw new InfraException(exc, "not according to protocol");
        }        
        // The 'G' was already consumed by isRelay, so this reads 16 + 7 - 1 = 22 bytes: the 15
        // after 'G' plus 7 more.
        int totalLen = ("GET / HTTP/1.1\r\n".length() + "CONTROL".length()) - 1;
        for (int i=0; i<totalLen; i++)
        {
            try
            {
                read = in.read();
            }
            catch (IOException exc)
            {
                throw new InfraException(exc, "not according to protocol");
            }
            if (read == -1) 
                throw new InfraException(null, "not according to protocol");
            buf.append((char)read);
        }
         
        String got = buf.toString();
        RelayLogger.fine("remote got header:" + got);
        // The prefix check also skips the first character, matching the byte already read.
        if (!got.startsWith("GET / HTTP/1.1\r\n".substring(1)))
            throw new InfraException(null, "not according to protocol");
        // Any other 7 bytes mean a client connection, and those bytes stay consumed.
        if (got.endsWith("CONTROL"))
            return true;
        return false;
    }        
}
