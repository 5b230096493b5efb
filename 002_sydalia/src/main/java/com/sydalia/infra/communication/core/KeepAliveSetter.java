package com.sydalia.infra.communication.core;

import com.sydalia.infra.communication.CommunicationLogger;

import java.net.Socket;
import java.net.SocketException;

/**
 * Turns TCP keep-alive on for a connection, so that a peer that went away is noticed even when no
 * data flows. A socket that refuses it keeps working without it.
 */
public class KeepAliveSetter
{
	public static void setKeepAlive(Socket socket, String productCode)
	{
		try
		{
			socket.setKeepAlive(true);
		}
		catch (SocketException e)
		{
			// The failure is only logged at FINE and the socket is used as is; a logger is made
			// only when this happens.
			new CommunicationLogger(productCode).logFine("cannot set keep-alive on " + socket, e);
		}
	}
}
