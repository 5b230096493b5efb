/*
 * Runs a ChannelManager pair over loopback sockets: serve plays the collector, accepting one
 * connection on a daemon thread, checking the 12-byte RMI header and serving invoke channels,
 * while the tests open client channels through a CollectorChannelID and call static JDK methods by
 * reflection through InvokeChannel. It covers two channels sharing that single connection, a
 * failed call answering null, tie joining a local socket pair to the collector, and channel IDs
 * that cannot be routed or reached.
 */
package com.sydalia.javaperf.lib.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.javaperf.lib.net.socket.SocketConnection;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ChannelManagerTest {

	/** The collector's side: accepts one connection, reads the "RMI" header and serves channels. */
	private static ChannelManager serve(final ServerSocket serverSocket) throws Exception {
		final ChannelManager server = new ChannelManager();
		server.registerChannelHandlerFactory(CollectorChannelID.class, new InvokeChannelHandler());
		Thread thread = new Thread() {
			public void run() {
				try {
					Socket socket = serverSocket.accept();
					// The header is twelve bytes: RMI followed by nine spaces.
					byte[] header = new byte[12];
					new DataInputStream(socket.getInputStream()).readFully(header);
					assertEquals("RMI         ", new String(header));
					server.start(new SocketConnection(socket));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Daemon, so a thread still blocked in accept does not keep the JVM alive after the test.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	@Test
	void invokesStaticMethodsOverChannelsOfOneLoopbackConnection() throws Exception {
		// Backlog of 1 on the loopback address, with the port chosen by the system.
		ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		serve(serverSocket);
		ChannelManager client = new ChannelManager();
		ChannelID channelID = new CollectorChannelID("127.0.0.1", serverSocket.getLocalPort(), new NamedChannelID("invoke"));

		InvokeChannel first = new InvokeChannel(client.connect(channelID, 5000));
		InvokeChannel second = new InvokeChannel(client.connect(channelID, 5000));
		// The two channels are used in the opposite order to their opening, both over the one
		// accepted connection.
		assertEquals(7, second.invokeInt(null, Math.class, "max", new Class[] {int.class, int.class}, new Object[] {new Integer(3), new Integer(7)}));
		assertEquals("ab", first.invoke(null, String.class, "valueOf", new Class[] {Object.class}, new Object[] {"ab"}));
		serverSocket.close();
	}

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void aFailedInvocationAnswersNull() throws Exception {
		ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		serve(serverSocket);
		ChannelID channelID = new CollectorChannelID("127.0.0.1", serverSocket.getLocalPort(), new NamedChannelID("invoke"));
		InvokeChannel channel = new InvokeChannel(new ChannelManager().connect(channelID, 5000));
		// Math has no such method; the invocation answers null instead of throwing.
		assertNull(channel.invoke(null, Math.class, "noSuchMethod", null, null));
		serverSocket.close();
	}

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void tiePipesAChannelToTheCollector() throws Exception {
		ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		serve(serverSocket);
		ChannelID channelID = new CollectorChannelID("127.0.0.1", serverSocket.getLocalPort(), new NamedChannelID("invoke"));
		ServerSocket local = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket client = new Socket(InetAddress.getLoopbackAddress(), local.getLocalPort());
		// tie joins the accepted end of the local pair to a channel on the collector, so the other
		// end, client, reaches the collector's invoke handler without connecting itself.
		new ChannelManager().tie(channelID, new Channel(channelID, new SocketConnection(local.accept())));

		InvokeChannel channel = new InvokeChannel(new Channel(channelID, new SocketConnection(client)));
		assertEquals(7, channel.invokeInt(null, Math.class, "max", new Class[] {int.class, int.class}, new Object[] {new Integer(3), new Integer(7)}));
		local.close();
		serverSocket.close();
	}

	@Test
	void refusesChannelIDsItCannotRoute() throws Exception {
		// connect refuses a bare NamedChannelID with UnsupportedChannelIDException.
		assertThrows(UnsupportedChannelIDException.class, () -> new ChannelManager().connect(new NamedChannelID("x")));
		ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The port is freed again, so nothing listens there and connect fails with an IOException.
		int port = serverSocket.getLocalPort();
		serverSocket.close();
		assertThrows(java.io.IOException.class, () -> new ChannelManager().connect(new CollectorChannelID("127.0.0.1", port, null), 2000));
	}
}
