package com.sydalia.javaperf.j2c.plugin.mina;

import com.sydalia.javaperf.j2c.IConnectionContext;
import com.sydalia.javaperf.j2c.plugin.Connection;

import java.net.InetSocketAddress;

import org.apache.mina.common.IoSession;

/**
 * Context of MINA based connection to collector client.
 */
public class MinaConnectionContext implements IConnectionContext {

	/**
	 * Session attribute key under which the connection context is stored.
	 */
	public static final String CONNECTION_CONTEXT_ATTRIBUTE = "CONNECTION_CONTEXT";
	
	/**
	 * The MINA session that sends, closes and reports the remote address.
	 */
	protected IoSession ioSession;
	/**
	 * Null until setCollectorConnection is called.
	 */
	protected Connection collectorConnection;
	/**
	 * Defaults to false until setEncryptionRequested is called.
	 */
	protected boolean encryptionRequested;
	
	public MinaConnectionContext(IoSession ioSession) {
		this.ioSession = ioSession;
	}

	public void closeConnection() {
		ioSession.close();
	}

	public Connection getCollectorConnection() {
		return collectorConnection;
	}

	public void setCollectorConnection(Connection collectorConnection) {
		this.collectorConnection = collectorConnection;
	}

	public String getRemoteHostAddress() {
		// Casts the remote address to InetSocketAddress, so only works for socket transports.
		return ((InetSocketAddress) ioSession.getRemoteAddress()).getAddress()
				.getHostAddress();
	}

	public String getRemoteHostName() {
		// Host name lookup may involve a reverse DNS query.
		return ((InetSocketAddress) ioSession.getRemoteAddress()).getAddress()
				.getHostName();
	}

	public boolean isEncryptionRequested() {
		return encryptionRequested;
	}

	public void setEncryptionRequested(boolean encryptionRequested) {
		this.encryptionRequested = encryptionRequested;
	}

	public void sendMessage(Object message) {
		// The write is asynchronous in MINA; this returns without waiting for delivery.
		ioSession.write(message);
	}
}
