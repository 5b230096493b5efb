package com.sydalia.javaperf.j2c.plugin.mina;

import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.plugin.Connection;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * The handler for communication with collector clients via Apache MINA.
 */
public class CollectorHandler extends IoHandlerAdapter {

	/**
	 * Prints the error and closes the session; closing leads to sessionClosed.
	 */
	public void exceptionCaught(IoSession ioSession, Throwable cause)
			throws Exception {
		cause.printStackTrace();
		ioSession.close();
	}

	public void messageReceived(IoSession ioSession, Object message)
			throws Exception {

		// Assumes the context attribute was stored on the session before any message arrives, or
		// this dereference fails.
		MinaConnectionContext connectionContext = (MinaConnectionContext)ioSession.getAttribute(MinaConnectionContext.CONNECTION_CONTEXT_ATTRIBUTE);
		Connection connection = connectionContext.getCollectorConnection();
		
		// The first message of a connection carries the JVM id
		if (connection.needJvmIdToInitialize()){
			// The first message must be a String, otherwise the cast throws and exceptionCaught
			// closes the session.
			String jvmId = (String)message;
			connection.initialize(jvmId);
			// The connection is started only after it has its JVM id.
			Collector.runConnection(connectionContext);
		} else {
			connection.receiveMessage(message);
		}
	}

	/**
	 * Stops the connection only when a context was attached; sessions without one are ignored. The
	 * reader of a session's stream gets the end of the stream.
	 */
	public void sessionClosed(IoSession ioSession) throws Exception {
		MinaConnectionContext connectionContext = (MinaConnectionContext)ioSession.getAttribute(MinaConnectionContext.CONNECTION_CONTEXT_ATTRIBUTE);
		if (connectionContext != null) {
			connectionContext.closeStream();
			Collector.stopConnection(connectionContext);
		}
	}
}
