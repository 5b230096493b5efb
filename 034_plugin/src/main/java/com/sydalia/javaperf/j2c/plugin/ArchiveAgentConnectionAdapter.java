package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;

/**
 *	Connection adapter for archive agent connections.
 */
public class ArchiveAgentConnectionAdapter extends ConnectionAdapter {

	/**
	 *	Returns the connection factory for archive agent connections.
	 *	@return Connection factory for archive agent connections.
	 */
	public static ConnectionAdapterFactory getConnectionAdapterFactory() {
		return connectionAdapterFactory;
	}

	/**
	 *	Constructs a new Connection object.
	 *	@param	connection	The parent connection.
	 */
	private ArchiveAgentConnectionAdapter(Connection connection) {
		super(connection);
	}

	protected boolean initialize() throws IOException {
		// The encryption flag is set on the parent connection before initialize runs, so it is
		// already valid here.
		if (isEncryptionRequested()) {
			trace.log(TraceLevel.SYSTEM, new StringBuffer().append( "Archive agent connected in encrypted mode (" ).append( getHostAddress() ).append( ")" ).toString());
		}
		else {
			trace.log(TraceLevel.SYSTEM, new StringBuffer().append( "Archive agent connected (" ).append( getHostAddress() ).append( ")" ).toString());
		}
		// The collector's encryption mode follows whichever archive agent connection initialized
		// last.
		PlugInCollector.setEncryptionMode( isEncryptionRequested() );
		return true;
	}

	public void run() {
	}

	public void receiveMessage(Object message) {
		receivedData(String.valueOf(message));
	}

	/**
	 * Any incoming data, whatever its content, ends this connection.
	 */
	public void receivedData(String dataReceived) {
		// any data from the archive agent closes the connection to it
		trace.log(TraceLevel.DIAGNOSTIC, new StringBuffer().append("Got data from archive agent(")
			.append(getHostAddress()).append("):").append(dataReceived).toString());
		trace.log(TraceLevel.SYSTEM, new StringBuffer().append( "Archive agent disconnected (" )
			.append( getHostAddress() ).append( ")" ).toString());
		try
		{
			// Failures while stopping are logged rather than thrown, so the caller never sees
			// them.
			com.sydalia.javaperf.j2c.Collector.stopConnection(getConnectionContext());
		}
		catch(Exception ioe)
		{	trace.log(TraceLevel.ERROR, "Connection error", ioe);
		}
	}

	/**
	 *	Returns a String representation of the ArchiveAgentConnection object.
	 *	@return A String representation of the ArchiveAgentConnection object.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer("ArchiveAgentConnectionAdapter[");
		buffer.append(	"ConnectionAdapter: ");
		buffer.append(super.toString());
		buffer.append(";");
		return buffer.append("]").toString();
	}

	private static class ConnectionAdapterFactoryImpl implements ConnectionAdapterFactory {
		public ConnectionAdapter createConnectionAdapter(Connection connection) throws IOException {
			return new ArchiveAgentConnectionAdapter(connection);
		}
	}

	private static final ConnectionAdapterFactory connectionAdapterFactory = new ConnectionAdapterFactoryImpl();
	private static final Trace trace = Trace.getInstance(ArchiveAgentConnectionAdapter.class);
}
