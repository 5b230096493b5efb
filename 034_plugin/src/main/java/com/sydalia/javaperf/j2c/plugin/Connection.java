package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.j2c.IConnectionContext;

import java.io.IOException;
import java.io.InputStream;

/**
 *	The Connection contains functionality common to all type of connections.
 */
public class Connection {
	
	/**
	 * This constructor leaves the context null, so host lookups fall back to local defaults and
	 * cleanup's close fails and is ignored.
	 */
	Connection(ProductCollectorAbstract collector)
	{
		this.collector = collector;
	}

	Connection(ProductCollectorAbstract collector, ConnectionType connectionType, IConnectionContext connectionContext)
	{
		this.collector = collector;
		this.connectionType = connectionType;
		this.connectionContext = connectionContext;
	}

	/**
	 *	Initializes the connection.
	 *	@return	Result of the connection initialization.
	 */
	boolean initialize0(boolean encryptionRequested) throws IOException {
		// The flag must be stored before initialize() runs, because subclasses read it there.
		this.encryptionRequested = encryptionRequested;
		return initialize();
	}

	/**
	 *	Initializes the connection.
	 *	@return	Result of the connection initialization.
	 */
	protected boolean initialize() throws IOException {
		return true;
	}
	
	/** Initialize the connection after the JVM ID has been identified. */
	public void initialize(String jvmid) {
	}
	
	public boolean needJvmIdToInitialize()
	{	return needJvmIdToInitialize;
	}

	/**
	 * Retrieves a reference to the PlugInCollector.
	 * @return	A reference to the PlugInCollector.
	 */
	public final ProductCollectorAbstract getCollector() {
		return collector;
	}

	/**
	 *	Returns the connection type of the connection.
	 *	@return The connection type of the connection.
	 */
	public ConnectionType getConnectionType() {
		return connectionType;
	}

	/**
	 *	Returns the PPM vm id for the JVM corresponding to the connection.
	 *	@return The PPM vm id for the JVM corresponding to the connection.
	 */
	public String getJVMID() {
		return jvmId;
	}

	/**
	 *	Sets the PPM vm id for the JVM corresponding to the connection.
	 */
	protected void setJVMID(String id) {
		jvmId = id;
	}

	/**
	 *	Returns the JVM process id for the JVM corresponding to the connection.
	 *	@return The JVM process id for the JVM corresponding to the connection.
	 */
	public String getProcessId() {
		return processId;
	}

	/**
	 *	Sets the JVM process id for the JVM corresponding to the connection.
	 */
	public void setProcessId(String id) {
		processId = id;
	}

	/**
	 *	Returns the IP address where the connection originates.
	 *	@return	The IP address where the connection originates.
	 */
	public String getHostAddress() {
		// Without a connection context the address defaults to the loopback address.
		String hostAddress = "127.0.0.1";
		if (connectionContext != null)
		  hostAddress = connectionContext.getRemoteHostAddress();
		return hostAddress;
	}

	/**
	 *	Returns the hostname where the connection originates.
	 *	@return	The hostname where the connection originates.
	 */
	public String getHostname() {
		// Without a connection context the name defaults to "localhost".
		String hostname = "localhost";
		if (connectionContext != null)
			hostname = connectionContext.getRemoteHostName();
		return hostname;
	}

	/**
	 * Returns the IConnectionContext for the connection
	 */
	public IConnectionContext getConnectionContext()
	{
		return connectionContext;
	}
	/*
	 * Called to determine if the agent/software is requesting and encrypted
	 * connection.
	 *
	 * @return true, if an encrypted connection was requested, otherwise false
	 */
	public boolean isEncryptionRequested() {
		return encryptionRequested;
	}

	/**
	 *	Called to run the connection.
	 */
	void run0() {
		run();
	}

	/**
	 *	Called to run the connection.
	 */
	public void run() {
	}

	/**
	 * 	Send a logger enable/disable command to the Command Server.
	 */
	protected void sendLoggerCommand(String command) throws IOException {
	}

	/**
	 *	Cleans up any processes associated with this connection.
	 */
	void cleanup0() {
		cleanup();
	}

	/**
	 *	Cleans up any processes associated with this connection.
	 */
	protected void cleanup() {
		// Close errors, including a null context, are ignored so that cleanup never throws.
		try {
			connectionContext.closeConnection();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Reads characters up to a carriage return or end of stream; neither is included, and each
	 * byte is taken as one character.
	 */
	protected String readJvmId(InputStream is) throws IOException {
        StringBuffer jvm = new StringBuffer();
        int c = 0;
        while ((c = is.read()) != '\r' && c != -1)
            jvm.append((char)c);
        return jvm.toString();
    }
	
	/**
	 *	Returns a String representation of the Connection object.
	 *	@return A String representation of the Connection object.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer("Connection[");
		buffer.append(	"connectionType=");
		buffer.append(	getConnectionType());
		buffer.append(";");
		buffer.append(	"jvmid=");
		buffer.append(	getJVMID());
		buffer.append(";");
		return buffer.append("]").toString();
	}

	/** The PlugInCollector. */
	private ProductCollectorAbstract collector;

	/** The connection used to process this connection. */
	private IConnectionContext connectionContext = null;

	/** The connection type of the connection. */
	private ConnectionType connectionType = ConnectionType.UNKNOWN;

	/** The Collector JVM id corresponding to the connection. */
	private String jvmId=null;

	/** Indicates if the connection needs the JVM ID before it can be initialized. */
	protected boolean needJvmIdToInitialize=false;

	/** The JVM process id corresponding to the connection. */
	private String processId="N/A";

	/** Indicates if the connection has requested and encrypted connection */
	private boolean encryptionRequested = false;
	
	/**
	 * The default ignores all messages; subclasses override this to handle them.
	 */
	public void receiveMessage(Object message) {
	}

}
