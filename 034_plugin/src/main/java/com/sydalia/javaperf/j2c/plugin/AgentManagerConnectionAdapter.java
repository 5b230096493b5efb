package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.trace.Trace;

import java.io.IOException;

/**
 *	Connection adapter for agent manager connections.
 */
public class AgentManagerConnectionAdapter extends ConnectionAdapter {

	/**
	 *	Returns the connection factory for agent manager connections.
	 *	@return Connection factory for agent manager connections.
	 */
	public static ConnectionAdapterFactory getConnectionAdapterFactory() {
		return connectionAdapterFactory;
	}

	/**
	 *	Constructs a new Connection object.
	 *	@param	connection	The parent connection.
	 */
	private AgentManagerConnectionAdapter(Connection connection) {
		super(connection);
	}

	/**
	 * Returning false reports that this adapter does no setup of its own.
	 */
	protected boolean initialize() throws IOException {
		return false;
	}

	/**
	 *	Returns a String representation of the AgentManagerConnection object.
	 *	@return A String representation of the AgentManagerConnection object.
	 */
	public String toString() {
		// The output nests the parent connection's text, for example
		// AgentManagerConnectionAdapter[ConnectionAdapter: ConnectionAdapter[connection=...];].
		StringBuffer buffer = new StringBuffer("AgentManagerConnectionAdapter[");
		buffer.append(	"ConnectionAdapter: ");
		buffer.append(super.toString());
		buffer.append(";");
		return buffer.append("]").toString();
	}

	/**
	 * Each call makes a fresh adapter bound to the given parent connection.
	 */
	private static class ConnectionAdapterFactoryImpl implements ConnectionAdapterFactory {
		public ConnectionAdapter createConnectionAdapter(Connection connection) throws IOException {
			return new AgentManagerConnectionAdapter(connection);
		}
	}

	private static final ConnectionAdapterFactory connectionAdapterFactory = new ConnectionAdapterFactoryImpl();
	/**
	 * Trace output is filed under ArchiveAgentConnectionAdapter, not this class.
	 */
	private static final Trace trace = Trace.getInstance(ArchiveAgentConnectionAdapter.class);

}
