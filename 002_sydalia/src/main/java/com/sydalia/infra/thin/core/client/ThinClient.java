package com.sydalia.infra.thin.core.client;

import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.jackson.JacksonUtil;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.thin.InterfaceThinDataElement;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Each send opens a new TLS connection, writes one request, reads the reply until the server ends
 * the stream, then closes everything.
 */
public class ThinClient {
	
	public static final String REQUEST_TYPE = "type";
	
	private static final String DEBUG_INDICATION = "thin_client_debug.ind";
	
	private boolean m_sendOkLogged;
	private String m_server;
	private int m_port;
	private SSLSocketFactory m_sslfactory;
	private boolean m_logDebugOn;
	private String m_debugOutFile;
	private String m_proxyHost;
	private Integer m_proxyPort;
	private Proxy.Type m_proxyProtocol;
	private Integer m_instanceId;
	
	/**
	 * Build a new client.<br>
	 * @param server host name where the server is listening
	 * @param port port where the server is listening
	 * @param folder a folder to write debug information to
	 * @param storeClientPath path to key store for client
	 * @param storeClientClearPassword client key store password
	 * @param storeClientType type of client key store
	 * @param storeListenerPath path to key store holding the public key of listener
	 * @param storeListenerClearPassword listener key store password
	 * @param storeListenerType type of listener key store
	 * @param proxyHost proxy host, empty or null for a direct connection
	 * @param proxyPort proxy port
	 * @param proxyProtocol proxy type name
	 */
	public ThinClient(String server, int port, String folder, 
			String storeClientPath, String storeClientClearPassword, String storeClientType,
			String storeListenerPath, String storeListenerClearPassword, String storeListenerType,
			String proxyHost, Integer proxyPort, String proxyProtocol) throws PssInternalException
	{
		m_server = server;
		m_port = port;
		// Checked once here; an indicator file created later has no effect on this instance.
		m_logDebugOn = new File(folder + "/" + DEBUG_INDICATION).exists(); 
		m_debugOutFile = folder + "/" + "precise_thin_client.out";
		m_proxyHost = proxyHost;
		m_proxyPort = proxyPort;
		// Must be exactly DIRECT, HTTP or SOCKS. Any other name or null throws here, outside the
		// try, so it is not wrapped in InfraException.
		m_proxyProtocol = Proxy.Type.valueOf(proxyProtocol);
		m_sendOkLogged = false;
		
	    // load key stores and build the socket factory
		try {
			setup(storeClientPath, storeClientClearPassword, storeClientType, storeListenerPath, storeListenerClearPassword, storeListenerType);
		} catch ( Exception ex ) {
			throw new InfraException(ex, "failed initialize");
		}
	}

	private void setup(String storeClientPath, String storeClientClearPassword, String storeClientType, 
						String storeListenerPath, String storeListenerClearPassword, String storeListenerType) throws Exception
	{
	    // setup the key manager factory
		
		KeyStore clientKeyStore = KeyStore.getInstance(storeClientType); 	
		// The same password opens the store and the key (see kmf.init), matching ThinKeysCommand,
		// which sets keypass equal to storepass.
		char[] storeArrayClients = storeClientClearPassword.toCharArray();
	    clientKeyStore.load(new FileInputStream(storeClientPath), storeArrayClients );
	
		
		// setup the trust manager factory
		char[] storeArrayListener = storeListenerClearPassword.toCharArray(); 
		KeyStore listenerKeyStore = KeyStore.getInstance(storeListenerType);
		// This store holds the server certificate imported by ThinKeysCommand, and its trust
		// manager is built from this store only.
		listenerKeyStore.load(new FileInputStream(storeListenerPath), storeArrayListener);

		// AIX uses the IbmX509 algorithm
		String defaultAlgorithm = "SunX509";
		if ( new FactoryOsType().produceByJavaProperty().equals(FactoryOsType.AIX) ) {
			defaultAlgorithm = "IbmX509";
		}
		
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(defaultAlgorithm);
		kmf.init(clientKeyStore, storeArrayClients);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(defaultAlgorithm);
		tmf.init(listenerKeyStore);

		// create the SSLContext
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		
		m_sslfactory = ctx.getSocketFactory();
	}
	
	private void logDebug(String message) throws PssInternalException 
	{
		if ( !m_logDebugOn ) {
			return;
		}
		new EnhancedFile(m_debugOutFile).createWithData("\n" + message + " " + new EnhancedTime().getTimeForTextMessage(true), true);
	}
	
	private SSLSocket startSocketToProxy() throws Exception {
		// The plain socket connects to the server through the proxy. TLS is then layered on with
		// autoClose true, so closing the SSL socket also closes the underlying one.
		InetSocketAddress proxyAddr = new InetSocketAddress(m_proxyHost, m_proxyPort.intValue() );
		Socket underlying = new Socket(new Proxy(m_proxyProtocol, proxyAddr));
		underlying.connect(new InetSocketAddress(m_server, m_port));
		logDebug("before create socket");
		SSLSocket socket = (SSLSocket)m_sslfactory.createSocket(underlying, m_server, m_port, true);
		return socket;
	}
	
	/**
	 * Create a standard SSL socket on given host/port<br>
	 * @return the socket or exception
	 */
	public SSLSocket createSocket() throws Exception 
	{
		try {
			logDebug("before create socket");
			SSLSocket socket = null;
			
			// The proxy is used only when both host and port are set; otherwise the connection is
			// direct.
			if ( new EnhancedString(m_proxyHost).isEmptyOrNull() == false && m_proxyPort != null ) {
				socket = startSocketToProxy();
			} else {
				socket = (SSLSocket)m_sslfactory.createSocket(m_server, m_port);
			}
			// Only TLSv1.2 is enabled, so a peer that cannot negotiate it fails the handshake.
			socket.setEnabledProtocols(new String[] {"TLSv1.2"});
			logDebug("after create socket");
			return socket;
		} catch ( Exception ex ) {
			InfraException infraException = new InfraException(ex, "connect to " + m_server + ":" + m_port + " failed");
			throw infraException;
		}
	}
	
	/**
	 * The timeout (ms) is set after the socket is connected. It limits each blocking read, not the
	 * connect or the whole exchange.
	 */
	private String send(int timeout, InterfaceThinDataElement data) throws PssInternalException
	{
		long startTime = System.currentTimeMillis();
		try {
			SSLSocket sslsocket = createSocket();
			sslsocket.setSoTimeout(timeout);
			return send(sslsocket, timeout, data);
		
		} catch ( Exception ex ) {
			// The elapsed ms in the message helps tell a read timeout from an immediate failure.
			long diff = System.currentTimeMillis() - startTime;
			String message = "send to " + m_server + ":" + m_port + " failed, started at " + new EnhancedTime(startTime).getTimeForTextMessage(true) + " time passed " + diff;
			throw new InfraException(ex, message);
		}
	}
	
	/**
	 * Send and close socket.<br>
	 * If the server responds with a non zero error code, an exception is thrown.<br>
	 * The first successful send is logged on the producer logger.<br>
	 * An instance id returned by the server is kept.<br>
	 * See {@link ThinProducer}.
	 */
	public void send(ThinProducer producer, int timeout, InterfaceThinDataElement data) throws PssInternalException
	{
		String response = send(timeout, data);
		JacksonUtil util = new JacksonUtil();
		InterfaceThinDataElement node = util.readNodeAsElement(response);
		
		int code = node.getPropertyAsInt("error-code", true);
		// Any non-zero error-code from the server becomes an exception carrying its error-message.
		if ( code != 0 ) {
			String message = node.getProperty("error-message", true);
			
			throw new InfraException(null, "failed, server error is: " + message);
		}
		// Logged once per ThinClient instance.
		if ( m_sendOkLogged == false ) {
			producer.getLogger().info("First send completed successfully");
			m_sendOkLogged = true;
		}
		
		Integer instanceId = node.getPropertyAsInt("instance-id", false); 
		// The last instance id received is kept; a reply without one leaves the earlier value.
		if ( instanceId != null ) {
			m_instanceId = instanceId;
		}
	}
	
	/**
	 * The reply is read until end of stream, so it completes only when the server closes its side
	 * or the read timeout fires. The finally block closes streams and socket on every path.
	 */
	private String send(SSLSocket sslsocket, int timeout, InterfaceThinDataElement data) throws Exception
	{
		logDebug("before send data");
		OutputStream output = sslsocket.getOutputStream();
		
		InputStream input = null;
		try {
			input = sslsocket.getInputStream();
			data.write(output);
			String result = new EnhancedInputStream(input).loadToString();
			return result;
		} finally {
			output.close();
			if ( input != null ) {
				input.close();
			}
			sslsocket.close();
			logDebug("after send data");
		}
	}

	public Integer getInstanceId() {
		return m_instanceId;
	}
	
}
