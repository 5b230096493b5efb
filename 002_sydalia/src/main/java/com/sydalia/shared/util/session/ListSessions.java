/*
 * Server-side handler that ignores its request body and answers with a UTF-8 text dump of every
 * session currently held in memory.
 */
package com.sydalia.shared.util.session;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;

import java.io.PrintStream;

public class ListSessions implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-list-sessions";
	public void serverClassFunction(ServerClassDataInterface myData) throws Exception
	{
		// Reads the request input to its end, unused, before the reply is written.
		new EnhancedInputStream(myData.getInputStream()).copyToNull();
		PrintStream out = new EnhancedOutputStream(myData.getOutputStream()).getUtf8PrintStream();
		SessionManager.list(out);
	}
}
