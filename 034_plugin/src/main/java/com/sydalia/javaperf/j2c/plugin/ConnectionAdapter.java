package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.j2c.IConnectionContext;

/**
 *	The base class for all connection adapters
 */
public abstract class ConnectionAdapter extends Connection {

	/**
	 * Only the collector is passed to the parent; identity, type and context are delegated to the
	 * wrapped connection.
	 */
	protected ConnectionAdapter(Connection connection) {
		super(connection.getCollector());
		this.connection = connection;
	}

	/**
	 * Retrieves a reference to the PlugInCollector.
	 * @return	A reference to the PlugInCollector.
	 */
	public ProductCollectorAbstract getPlugInCollector() {
		return getCollector();
	}

	/**
	 *	Returns the connection type of the connection.
	 *	@return The connection type of the connection.
	 */
	public ConnectionType getConnectionType() {
		// These delegate to the wrapped connection, so this adapter's own fields for them stay
		// unused.
		return connection.getConnectionType();
	}

	/**
	 *	Returns the host address for the IP Address where the connections originates.
	 *	@return	The host address for the IP Address where the connections originates.
	 */
	public final String getHostAddress() {
		return connection.getHostAddress();
	}

	/**
	 *	Returns the hostname for the socket where the connections originates.
	 *	@return	The hostname for the socket where the connections originates.
	 */
	public final String getHostname() {
		return connection.getHostname();
	}

	/**
	 * Retrieves a reference to the connection context associated with this connection.
	 */
	public final IConnectionContext getConnectionContext() {
		return connection.getConnectionContext();
	}

	/**
	 *	Returns the PPM vm id for the JVM corresponding to the connection.
	 *	@return The PPM vm id for the JVM corresponding to the connection.
	 */
	public final String getJVMID() {
		return connection.getJVMID();
	}

	/**
	 *	Sets the PPM vm id for the JVM corresponding to the connection.
	 */
	public final void setJVMID(String id) {
		connection.setJVMID(id);
	}

	/**
	 *	Sets the JVM process id for the JVM corresponding to the connection.
	 */
	public void setProcessId(String id) {
		connection.setProcessId(id);
	}
	
	/**
	 *	Returns the JVM process id for the JVM corresponding to the connection.
	 *	@return The JVM process id for the JVM corresponding to the connection.
	 */
	public String getProcessId() {
		return connection.getProcessId();
	}
	
	/**
	 *	Cleans up any processes associated with this connection.
	 */
	public void cleanup() {
		// Closes the wrapped connection's context, not this adapter's, which has none.
		connection.cleanup();
	}

	/**
	 *	Returns a String representation of the ConnectionAdapter object.
	 *	@return A String representation of the ConnectionAdapter object.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer("ConnectionAdapter[");
		buffer.append(	"connection=");
		buffer.append(	connection);
		buffer.append(";");
		return buffer.append("]").toString();
	}

	private final Connection connection;

}
