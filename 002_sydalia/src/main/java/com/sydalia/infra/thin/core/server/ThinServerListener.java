/*
 * Runs the SSL endpoint for thin packages. start finds the port, and init sets up the shared thin
 * services and the authenticator, then opens a TLS-only server socket that requires client
 * certificates and starts the dispatcher. A daemon thread accepts sockets and passes each one to
 * the dispatcher, pausing while the pool holds max-accepted-sockets unfinished tasks. The port and
 * the SSL flag come from the site configuration, are stored in ListenerCache, and are read back
 * from there when the configuration cannot be read.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.ba.ListenerCache;
import com.sydalia.infra.communication.core.server.Listener;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.server.available.ThinAvailableInstancesServer;
import com.sydalia.infra.thin.core.server.security.AuditLog;
import com.sydalia.infra.thin.core.server.security.ThinAuthenticator;
import com.sydalia.infra.thin.core.server.security.ThinKeystoreAuthenticator;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.jre.EnhancedClass;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.thin.InterfaceThinAuthenticator;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class ThinServerListener implements Runnable {

	private static volatile ThinServerListener m_instance;
	private SSLServerSocket m_sslServerSocket;
	private ThinServerDispatch m_dispatch;
	private int m_maxAcceptedSockets;
	private InterfaceThinAuthenticator m_authenticator;

	/**
	 * The authenticator must be chosen before initSocketListener, which takes the keystore
	 * settings from it.
	 */
	private void init(int port) throws PssInternalException {

		ThinServerQueue.initOnlyOnce();
		ThinAuthenticator.initOnlyOnce();
		AuditLog.initOnlyOnce();
		ThinCache.getInstance(); 
		ThinConnectedInstances.initOnlyOnce();
		ThinAvailableInstancesServer.initOnlyOnce();
		
		
		m_maxAcceptedSockets = ThinRegistrySettings.getInstance().getSettingInt("max-accepted-sockets"); 
		
		initAuthenticator();
		
		initSocketListener(port);

	}

	/**
	 * A blank or missing authenticator-class setting selects the keystore authenticator. Otherwise
	 * the named class is created by reflection, and the cast throws if it does not implement
	 * InterfaceThinAuthenticator.
	 */
	private void initAuthenticator() throws PssInternalException {
		String className = ThinRegistrySettings.getInstance().getSetting("authenticator-class");
		if( new EnhancedString(className).isEmptyOrNull() ) {
			m_authenticator = new ThinKeystoreAuthenticator();
		}
		else {
			m_authenticator = (InterfaceThinAuthenticator) new EnhancedClass<Object>(className).newInstance();
		}
	}

	private void initSocketListener(int port) throws PssInternalException {
		// These JVM-wide properties are read when the default SSL context is first created, so
		// they must be set before SSLServerSocketFactory.getDefault below.
		java.lang.System.setProperty("javax.net.ssl.keyStoreType", m_authenticator.getServerKeystoreType());
		java.lang.System.setProperty("javax.net.ssl.keyStore", m_authenticator.getServerKeystorePath());
		java.lang.System.setProperty("javax.net.ssl.keyStorePassword", m_authenticator.getServerKeystoreClearPassword());
		java.lang.System.setProperty("javax.net.ssl.trustStore", m_authenticator.getClientsKeystorePath());
		java.lang.System.setProperty("javax.net.ssl.trustStorePassword", m_authenticator.getClientsKeystoreClearPassword());
		String bindAddress = new SetupFile().getBindListenerAddress();
		SSLServerSocketFactory sslserversocketfactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
		try {
			// With no bind address the socket listens on all local addresses; otherwise it listens
			// only on the given one. A backlog of 0 leaves the queue length to the default.
			if( new EnhancedString(bindAddress).isEmptyOrNull() ) {
				m_sslServerSocket = (SSLServerSocket) sslserversocketfactory.createServerSocket(port);
			}
			else { 
				InetAddress address = InetAddress.getByName(bindAddress); 
				m_sslServerSocket = (SSLServerSocket) sslserversocketfactory.createServerSocket(port,0, address); 
				
			}

	        
		} catch (Exception e) {
			throw new InfraException(e,new StringBuffer().append("init failed on port ").append(port).append(". processes data:\n").append(Listener.getProcessesData(port)).toString());
		}


		m_sslServerSocket.setEnabledProtocols(
				getTlsProtocols(m_sslServerSocket.getSupportedProtocols())
		);
		// Clients must present a certificate that the trust store accepts, or the handshake fails.
		m_sslServerSocket.setNeedClientAuth(true);
		m_dispatch = ThinServerDispatch.start();
	}

	/**
	 * Keeps protocols whose names start with "TLS": {"SSLv3", "TLSv1", "TLSv1.2"} gives {"TLSv1",
	 * "TLSv1.2"}. If none match, the array is empty.
	 */
	private static String[] getTlsProtocols(String[] supported) {
		List<String> protocols = new ArrayList<String>();
		for( String protocol : supported ) {
			if( protocol.startsWith("TLS") ) {
				protocols.add(protocol);
			}
		}
		return protocols.toArray(new String[protocols.size()]);
	}

	public static ThinServerListener start() throws PssInternalException {
		ThinServerListener listener = new ThinServerListener();
		String cacheName = "ssl-port";
		int port ;
		try {
			// Storing the port lets a later start fall back to it if the site configuration cannot
			// be read.
			port = new SiteConfigParms().getLocalDbServer().getSslPort();
			ListenerCache.getInstance().setParameter(cacheName, port );
		}
		catch(Exception e) {
			port = ListenerCache.getInstance().getParameterAsInteger(cacheName,  e );
		}
		listener.init(port);
		Thread t = new Thread(listener);
		t.setDaemon(true);
		t.start();
		
		ThinServerLogger.getLogger().info("1000022","started", new Object[]{port});
		// Set only after init and the thread start, so isInitialized becomes true once the socket
		// is listening.
		m_instance = listener;
		return listener;
	}

	public void run() {
		try {
			accept();
		} catch (Exception e) {
			ThinServerLogger.getLogger().warning("1000030","SSL listener failed", null, e);
		}		
	}

	private void accept() throws Exception {
		while( true) {
			// While the pool is at its limit no socket is accepted. The thread logs, waits on the
			// pool monitor for up to 1000 ms or until notified, then checks again.
			if( m_dispatch.getNumberOfWaitingSockets() < m_maxAcceptedSockets ) {
				SSLSocket sslsocket = (SSLSocket) m_sslServerSocket.accept();
				m_dispatch.addClient(sslsocket);
				continue;
			}
			ThinServerLogger.getLogger().warning("1000025","waiting before accepting the socket", new Object[]{m_dispatch.getNumberOfWaitingSockets(), m_maxAcceptedSockets }); 
			try {
				synchronized( m_dispatch.getTaskPoolMonitor())
				{
					m_dispatch.getTaskPoolMonitor().wait(1000);	

				}
			} catch (InterruptedException e) {
			}

		}
	}


	/**
	 * Returns false when PmdbManager is not ready or when SSL is off for the local server. The
	 * flag is cached and read back the same way as the port.
	 */
	public static boolean isRequired() throws PssInternalException {
		if( ! PmdbManager.getInstance().isReady() ) {
		    return false;
		}
		String cacheName = "is-ssl";
		boolean isSsl;
		try {
			isSsl = new SiteConfigParms().getLocalDbServer().getSsl();
			ListenerCache.getInstance().setParameter(cacheName, isSsl );
		}
		catch(Exception e) {
			isSsl = ListenerCache.getInstance().getParameterAsBoolean(cacheName, e );
		}
		if( !isSsl ) {
			return false;
		}
		return true;
	}

	public InterfaceThinAuthenticator getAuthenticator() {
		return m_authenticator;
	}

	public static ThinServerListener getInstance() {
		return m_instance;
	}
	
	public static boolean isInitialized() {
		if( ThinServerListener.getInstance() == null ) {
			return false;
		}
		else {
			return true;
		}
	}

}
