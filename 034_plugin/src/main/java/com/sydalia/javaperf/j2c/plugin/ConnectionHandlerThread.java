package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.j2c.IConnectionContext;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 *	The Thread processing an incoming connection
 */
public class ConnectionHandlerThread {
	
	private static Trace trace = Trace.getInstance(ConnectionHandlerThread.class);
	
	/**
	 *	Processes an incoming connection. A leading '*' in the connection
	 *	id requests an encrypted connection.
	 */
	public void handleIncomingConnection(IConnectionContext connectionContext, String first12chars) {
		try
		{
			// Determine the connection type
			StringBuffer connectionId = new StringBuffer(first12chars);
			boolean encryptionRequested = false;

			trace.log(TraceLevel.DEBUG, "Got connection, negotiating type...");
			trace.log(TraceLevel.DEBUG, new StringBuffer().append( "connection type negotiated: ").append( connectionId ).toString());

			// A leading '*' asks for encryption; it is removed and a space is added so the id
			// keeps its length, for example "*ABC" becomes "ABC ".
			if (connectionId.length() > 0 && connectionId.charAt(0) == '*') {
				encryptionRequested = true;
				connectionId.delete(0, 1);
				connectionId.append(' ');
			}

			// A connection that needs the JVM id is started but not run; it runs later, once
			// initialize(String) supplies the id.
			if( com.sydalia.javaperf.j2c.Collector.startConnection(connectionId.toString(), connectionContext,
					encryptionRequested) )
			{
				// conection is valid
				if (!connectionContext.getCollectorConnection().needJvmIdToInitialize())
					com.sydalia.javaperf.j2c.Collector.runConnection(connectionContext);	// conection is initialized and ready to run
			}
			else {
				// connection is not valid -> close it
				try {
					// A rejected connection is closed quietly; errors while closing are ignored.
					connectionContext.closeConnection();
				} catch( Exception e) {
				}
			}
		}
		catch ( Exception e ) {
			// Every failure is logged by message only and never passed to the caller.
			trace.log(TraceLevel.ERROR, this, e.getMessage());
		}
	}

	/**
	 *	Runs the connection of the given connection context.
	 */
	public void runConnection(IConnectionContext connectionContext) {
		try
		{
			com.sydalia.javaperf.j2c.Collector.runConnection(connectionContext);
		}
		catch ( Exception e )
		{
			trace.log(TraceLevel.ERROR, this, e.getMessage());
		}
		return;
	}
}
