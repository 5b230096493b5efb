/*
 * Relays one client connection through a second socket obtained by id. It requests a connection,
 * polls until a socket for that id appears, copies the client's HTTP request to it, then copies
 * everything that comes back to the client. The steps run one after another on this thread, so the
 * reply is read only after the whole request has been sent and the client's input has been shut
 * down.
 */
package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.core.server.HttpInputStream;
import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RemoteClientRequest extends Thread
{
    private Socket client;
    private Socket answer;
    
    public RemoteClientRequest(Socket theClient)
    {
        client = theClient;
    }

    public void run()
    {
    		try
    		{
    			routeData();
    		}
    		catch (PssInternalException exc)
    		{
    			RelayLogger.warning(1000056, null, exc);
    		}
    		finally
    		{
    			terminateSocket(client);
    			terminateSocket(answer);
    		}
    }
    
    private void terminateSocket(Socket s)
    {
    		try { s.close(); } catch (Exception exc2){}
    }

    private void routeData() throws PssInternalException
    {
    		waitForAnswer();
    		routeClientToI3FP(answer);
    		routeI3FPToClient(answer);
    }
    
	private void waitForAnswer() throws PssInternalException
	{
		// The id joins the client socket's hash code and the current millisecond time as text; for
		// example, hash 42 at time 1000 gives "421000".
		String id = String.valueOf(client.hashCode()) + String.valueOf(System.currentTimeMillis());
		RelayLogger.fine("relay request - request connection: " + id);
		RemoteI3FPRequestControl.requestConnection(id);
		long start = System.currentTimeMillis();
		// The first lookup happens before any wait. After that, each miss waits up to 5 seconds,
		// and once more than 30 seconds have passed since the request, InfraException ends the
		// relay.
		while(true)
		{
			RelayLogger.fine("relay request - getting id: " + id);
			answer = RemoteI3FPRequestClient.get(id);
			if (answer != null)
				return;
			RelayLogger.fine("relay request - id not found: " + id); 
			long diff = System.currentTimeMillis() - start;
			if (diff > 30000) //timeout 30 sec
				throw new InfraException(null, "did not get i3fp answer within timeout");
			RelayLogger.fine("relay request wait for answer: " + id);
			RemoteI3FPRequestClient.waitForAnswer(5000);
		}								
	}
    
	private void routeClientToI3FP(Socket i3socket) throws PssInternalException
    {
    		byte buf[] = new byte[1000];
        try
        {
        		HttpInputStream in = new HttpInputStream(client.getInputStream(),null);
            OutputStream out = i3socket.getOutputStream();
            // The header text is written as UTF-8 before the body, which is then copied in chunks
            // of up to 1000 bytes until the client stream reports its end.
            out.write(in.getHttpHeader().getBytes("UTF-8"));
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf,0,n);
            client.shutdownInput();
            out.flush();
            RelayLogger.fine("request handler - client data transferred");
        }
        catch (IOException exc) {
            throw new InfraException(exc, "error routing data from client to i3fp");
        }        
    } //routeClientToI3FP()

	private void routeI3FPToClient(Socket i3socket) throws PssInternalException
    {
    		byte buf[] = new byte[1000];
        try
        {
        		InputStream in = i3socket.getInputStream();
            OutputStream out = client.getOutputStream();
            
            int n;
            // This copy ends only at end of stream, so the reply is complete only when the far
            // side closes or shuts down its output.
            while ((n = in.read(buf)) != -1)
                out.write(buf,0,n);
            out.flush();
            RelayLogger.fine("request handler - i3fp data transferred");
        }
        catch (IOException exc) {
            throw new InfraException(exc, "error routing data from i3fp to client");
        }        
    } //routeI3FPToClient()
}
