/*
 * Starts CommandServer's main in a child JVM with the test classpath and a copied installed home,
 * acts as the collector on the fixed loopback port 20703, and checks that the first six bytes the
 * process sends are the ASCII word Logger.
 */
package com.sydalia.javaperf.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.javaperf.InstalledHome;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CommandServer's main in a JVM of its own: it connects to the collector on this machine and announces itself as a logger. */
class CommandServerTest {

	@Test
	void itConnectsToTheLocalCollectorAsALogger(@TempDir File dir) throws Exception {
		try (ServerSocket collector = new ServerSocket(20703, 1, InetAddress.getLoopbackAddress())) {
			// accept gives up with SocketTimeoutException after 60 seconds if the child never
			// connects.
			collector.setSoTimeout(60000);
			Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
					"-Dindepth.j2ee.useNative=false", "-Dindepth.j2ee.home=" + InstalledHome.copy(dir),
					CommandServer.class.getName()).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
			try (Socket agent = collector.accept()) {
				InputStream in = agent.getInputStream();
				byte[] greeting = new byte[6];
				// read may return fewer bytes than asked, so the loop continues until all six have
				// arrived.
				for (int n = 0; n < greeting.length;) n += in.read(greeting, n, greeting.length - n);
				assertEquals("Logger", new String(greeting, "US-ASCII"));
			} finally {
				// The child is destroyed whether the check passes or not.
				process.destroy();
			}
		}
	}
}
