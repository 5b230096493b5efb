/*
 * Starts a RemoteI3FPRequest on a connection accepted over loopback and writes a port file that
 * registers a second server socket as product gu. It then sends a POST for /gu/page and checks
 * that the gu socket receives the same request line.
 */
package com.sydalia.infra.communication.relay.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * A regular request on the focal point's port, which that port hands to the product whose path it
 * names (here a GUI product "gu", a server socket of this test).
 */
class RemoteI3FPRequestTest {

	@Test
	void aRegularRequestReachesItsHandlerWhole() throws Exception {
		// Sets up the installed root first, so that the config folder the port file goes into
		// exists.
		InstalledRoot.use();
		// The gu socket binds to the site's local bind address with a backlog of one, while the
		// client reaches the relay over loopback.
		try (ServerSocket gui = new ServerSocket(0, 1, InetAddress.getByName(SiteConfigParms.getLocalBindAddress()));
				ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
			Files.write(Paths.get(CommunicationConsts.PATH_CONFIG + File.separator + "port_gu.xml"),
					("<gu><port>" + gui.getLocalPort() + "</port><pid>0</pid></gu>").getBytes(StandardCharsets.UTF_8));
			new RemoteI3FPRequest(listener.accept()).start();
			OutputStream out = client.getOutputStream();
			out.write("POST /gu/page HTTP/1.1\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			// The 30-second accept timeout makes the test fail instead of hanging if the request
			// is never relayed.
			gui.setSoTimeout(30000);
			try (Socket relayed = gui.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(relayed.getInputStream(), StandardCharsets.UTF_8));
				assertEquals("POST /gu/page HTTP/1.1", in.readLine());
			}
		}
	}
}
