package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;

/**
 *	Connection adapter for command server connections.
 */
public class CommandServerConnectionAdapter extends ConnectionAdapter {

	/**
	 *	Returns the connection factory for command server connections.
	 *	@return Connection factory for command server connections.
	 */
	public static ConnectionAdapterFactory getConnectionAdapterFactory() {
		return connectionAdapterFactory;
	}

	/**
	 *	Constructs a new Connection object.
	 *	@param	connection	The parent connection.
	 */
	private CommandServerConnectionAdapter(Connection connection) {
		super(connection);
		// The handler does not run this connection until initialize(String) has supplied the JVM
		// id.
		needJvmIdToInitialize = true;
	}

	/**
	 * Returning false reports that no setup happens here; the real setup waits for the JVM id.
	 */
	protected boolean initialize() throws IOException {
		return false;
	}

	/**
	 * Clearing the flag before registering marks the connection as ready once it is registered.
	 */
	public void initialize(String jvmId) {
		setJVMID(jvmId);
		needJvmIdToInitialize = false;
		getPlugInCollector().registerInitializedConnection(getConnectionContext(), this);
	}

	public void run() {
		// Each command is tried separately, so a failure enabling the logger still lets the config
		// refresh be sent.
		try{ getCollector().setLoggerEnabled(getJVMID(), true); }
		catch(IOException ioe) {
			trace.log(TraceLevel.ERROR, new StringBuffer().append("Error sending log enable command to JVM ").append(getJVMID()).toString(), ioe);
		}
		try{ getCollector().refreshTACConfig(getJVMID());}
		catch(IOException ioe) {
			trace.log(TraceLevel.ERROR, new StringBuffer().append("Error sending refresh TAC config command to JVM ").append(getJVMID()).toString(), ioe);
		}
	}

	/**
	 *	Receives a message from a command server. String messages are
	 *	handled as received data; anything else is logged as unexpected.
	 */
        public void receiveMessage(Object message) {
		if (message instanceof String) {
 			receivedData((String) message);
		}
		else {
			trace.log(TraceLevel.WARNING, new StringBuffer().append("Received unexpected message [" ).append( message ).append("]").toString());
		}
	}

	/**
	 * Any data from the command server stops the connection; failures while stopping are logged,
	 * not thrown.
	 */
	public void receivedData(String dataReceived) {
		// any data from the command server closes the connection to it
		trace.log(TraceLevel.DEBUG, new StringBuffer().append("Received data from CmdServer(").append(getJVMID()).append("): ").append(dataReceived).toString());

		try
		{	com.sydalia.javaperf.j2c.Collector.stopConnection(getConnectionContext());
		}
		catch(Exception ioe)
		{	trace.log(TraceLevel.ERROR, "Connection error", ioe);
		}
	}

	/**
	 *	Returns a String representation of the CommandServerConnectionAdapter object.
	 *	@return A String representation of the CommandServerConnectionAdapter object.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer("CommandServerConnectionAdapter[");
		buffer.append(	"ConnectionAdapter: ");
		buffer.append(super.toString());
		buffer.append(";");
		return buffer.append("]").toString();
	}

	private static class ConnectionAdapterFactoryImpl implements ConnectionAdapterFactory {
		public ConnectionAdapter createConnectionAdapter(Connection connection) throws IOException {
			return new CommandServerConnectionAdapter(connection);
		}
	}

	private static final ConnectionAdapterFactory connectionAdapterFactory = new ConnectionAdapterFactoryImpl();
	private static final Trace trace = Trace.getInstance(CommandServerConnectionAdapter.class);

}
