/*
 * Keeps control connections from I3FP and uses them to ask the peer for answer connections. The
 * constructor adds the instance to a static set, then runs the ping loop on the calling thread and
 * returns only after a send fails. requestConnection sends the id over any registered control. A
 * failed send closes that socket and drops the control from the set.
 */
package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashSet;

public class RemoteI3FPRequestControl
	{

	/**
	 * Null until the first control registers; controls leave it only through removeMe.
	 */
	private static HashSet<RemoteI3FPRequestControl> controlConnections = null;
	private Socket i3fpControlSocket;
	private int timeout;
		
	public RemoteI3FPRequestControl(Socket socket,int timeoutSeconds)
		{
		i3fpControlSocket = socket;
		// Half the timeout in milliseconds: 60 seconds gives 30000 ms between pings.
		timeout = (timeoutSeconds*1000)/2;
		updateReady();
		RelayLogger.info(1000055,null);
		// Blocks the constructor until pingOnce throws.
		pingLoopToI3FP();
		}
	
	private synchronized void updateReady()
		{
		if (controlConnections == null)
			controlConnections = new HashSet<RemoteI3FPRequestControl>();
		controlConnections.add(this);
		}

	private void pingLoopToI3FP()
		{
		try
			{
			while(true)
				{		
				pingOnce();
				waitHalfTimeout();
				}
			}
		catch(PssInternalException e)
			{
			RelayLogger.warning(1000056, null,e);
			}
		}

	private void waitHalfTimeout()
		{
		// Nothing ever notifies this local object, so the wait works as a sleep of timeout ms; an
		// interrupt is logged and the loop goes on.
		Object o = new Object();
		synchronized(o)
			{
			try
				{
				o.wait(timeout);
				}
			catch (InterruptedException e)
				{
				RelayLogger.fine("interrupted during wait",e);
				}

			}
		}

	private void pingOnce() throws PssInternalException 
		{
		RelayLogger.fine("pinging to i3fp");
		// The message is a request line, a PING line and a blank line.
		sendToServer("GET / HTTP/1.1\r\nPING\r\n\r\n");
		}

	public static void requestConnection(String id) throws PssInternalException 
			{
			if (controlConnections==null)
				throw new InfraException(null,"relay not ready");	
			if (controlConnections.size()==0)
				throw new InfraException(null,"relay not ready");
			// Takes whichever control the set's iterator yields first; no control is preferred.
			RemoteI3FPRequestControl control = controlConnections.iterator().next();
			// The id takes the place of PING in the same three-part message.
			control.sendToServer("GET / HTTP/1.1\r\n"+id+"\r\n\r\n");
			RelayLogger.fine("requested from i3fp id:" + id);
			}

	/**
	 * Synchronized on the instance so a ping and a request on the same control cannot interleave
	 * their bytes.
	 */
	synchronized private void sendToServer(String msg) throws PssInternalException 
			{
			OutputStream out;
			try
				{
				out = i3fpControlSocket.getOutputStream();
				out.write(msg.getBytes("UTF-8"));
				out.flush();
				}
			catch(IOException e)
				{
				// Removal comes before the throw so later requests do not pick this closed
				// control.
				removeMe();
				throw new InfraException(e,"cannot send control to i3fp");
				}
			}
	
	private void removeMe()
			{
			try
				{
				i3fpControlSocket.close();
				}
			catch(IOException e){}			
			controlConnections.remove(this);				
			}

	public static boolean isReady()
			{
			// True once any control has registered, even if the set is empty now;
			// requestConnection still checks the size.
			if (controlConnections != null)
				return true;
			else
				return false;
			}
	}
