/*
 * Opens a server socket on a fixed port and hands each accepted connection to its own
 * RemoteI3FPRequest thread. The constructor binds the socket before the thread is started, so run
 * can assume it is open.
 */
package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;

import java.net.ServerSocket;
import java.net.Socket;

public class RelayListener extends Thread
{
	private ServerSocket server;
	private int m_serverPort;
	    
	/**
	 * Binding is tried up to 10 times, 5 seconds apart, which gives a port still in use about 45
	 * seconds to free up; the tenth failure is rethrown as InfraException with the port in the
	 * message.
	 */
	public RelayListener(int serverPort) throws PssInternalException
	{
		m_serverPort = serverPort;
		int currTry = 1;
		while (true)
		{
			try
			{
				server = new ServerSocket(m_serverPort);
				return; //exit only on success
			}
			catch (Exception exc)
			{
				if (currTry >= 10)
					throw new InfraException(exc, "cannot listen on port "+serverPort);
				EnhancedTime.sleep(5000); //wait 5 seconds between retry
			}
			currTry++;
		}		
	}
	
	@Override
	public void run() {
		RelayLogger.info(1000060, new Object[] {new Integer(m_serverPort)});
		while(true)
		{
			try
			{
				Socket client = server.accept();
				new RemoteI3FPRequest(client).start();
			}
			catch (Throwable thr) 
			{
				RelayLogger.warning(1000056, null, thr);
			} 
		} //while
	} //run()
}
