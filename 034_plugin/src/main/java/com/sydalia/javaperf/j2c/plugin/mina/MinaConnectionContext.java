package com.sydalia.javaperf.j2c.plugin.mina;

import com.sydalia.javaperf.j2c.IConnectionContext;
import com.sydalia.javaperf.j2c.plugin.Connection;
import com.sydalia.javaperf.lib.net.AbstractConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.mina.common.IoSession;
import org.apache.mina.handler.support.IoSessionInputStream;
import org.apache.mina.handler.support.IoSessionOutputStream;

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
	/**
	 * What the session receives, undecoded, once openStream is called; null while the codec
	 * decodes the session's messages.
	 */
	protected volatile IoSessionInputStream inputStream;
	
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

	public IoSessionInputStream getInputStream() {
		return inputStream;
	}

	/**
	 * The session's bytes as a stream connection: from now on the decoder hands what arrives to
	 * its input stream, its output stream writes to the session, and closing it closes the session.
	 */
	public com.sydalia.javaperf.lib.net.Connection openStream() {
		final IoSessionInputStream in = inputStream = new IoSessionInputStream();
		final OutputStream out = new IoSessionOutputStream(ioSession);
		return new AbstractConnection() {
			public InputStream getInputStream() {
				return in;
			}
			public OutputStream getOutputStream() {
				return out;
			}
			public void close() {
				ioSession.close();
			}
		};
	}

	/**
	 * Ends the stream that openStream gave: its reader gets the end of the stream, and the decoder
	 * decodes the session's messages again.
	 */
	public void closeStream() {
		IoSessionInputStream in = inputStream;
		inputStream = null;
		if (in != null) in.close();
	}
}
