/*
 * Starts the agent through IndepthLoaderServlet and checks that it connects to a collector socket
 * the test opens. The test copies an installed home and rewrites the port in its collector.xml to
 * that of a loopback ServerSocket on a free port. It then runs InitServlet through ActionCommand,
 * passing the home and useNative=false as system properties. A background thread accepts one
 * connection, reads 16 bytes as the greeting and creates a marker file. The child waits for that
 * file, so the file is how the two processes agree that the greeting arrived.
 */
package com.sydalia.javaperf.extensions.websphere;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.util.runtime.Action;
import com.sydalia.javaperf.util.runtime.ActionCommand;
import com.sydalia.javaperf.util.runtime.CommandContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The servlet that starts the agent in a WebSphere server: the container's part (its init parameters) is played here,
 * in a JVM of its own; the agent then connects to the collector that the home's collector.xml names.
 */
class IndepthLoaderServletTest {

	/**
	 * The Action the command runs. It holds the server directory given to the servlet and the
	 * marker file it polls for.
	 */
	static class InitServlet implements Action {
		private final String server;
		private final File greeted;

		InitServlet(String server, File greeted) {
			this.server = server;
			this.greeted = greeted;
		}

		public Object run() throws Exception {
			// The config only supplies the indepth.j2ee.server parameter; getServletContext
			// returns null.
			new IndepthLoaderServlet().init(new ServletConfig() {
				public String getServletName() {
					return "IndepthLoader";
				}

				public ServletContext getServletContext() {
					return null;
				}

				public String getInitParameter(String name) {
					// Any parameter other than indepth.j2ee.server is null.
					return "indepth.j2ee.server".equals(name) ? server : null;
				}

				public Enumeration getInitParameterNames() {
					return Collections.enumeration(Collections.singleton("indepth.j2ee.server"));
				}
			});
			// The JVM stays up, as the container's does, until the collector has read the agent's greeting.
			for (int i = 0; i < 300 && !greeted.exists(); i++) Thread.sleep(100);
			// The result is TRUE only if the marker appeared within about 30 seconds (300 polls of
			// 100 ms).
			return Boolean.valueOf(greeted.exists());
		}
	}

	@Test
	void itStartsTheAgentOfTheJVMThatItsInitParameterNames(@TempDir File dir) throws Exception {
		File home = InstalledHome.copy(dir);
		File jvm = new File(home, "config/app1");
		jvm.mkdirs();
		// Port 0 lets the system pick a free port, the backlog is 1, and the socket binds to
		// loopback only.
		try (ServerSocket collector = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// accept gives up after 60 seconds with an exception, which the thread records as the
			// greeting text.
			collector.setSoTimeout(60000);
			File settings = new File(home, "config/collector.xml");
			// Every <port>digits</port> element is replaced with the chosen port, so the agent
			// connects here.
			String xml = new String(Files.readAllBytes(settings.toPath()), "UTF-8").replaceAll("<port>\\d+</port>", "<port>" + collector.getLocalPort() + "</port>");
			Files.write(settings.toPath(), xml.getBytes("UTF-8"));
			// A one-element array lets the lambda hand the greeting back to the test thread.
			String[] greeting = new String[1];
			Thread accept = new Thread(() -> {
				try (Socket agent = collector.accept()) {
					byte[] bytes = new byte[16];
					InputStream in = agent.getInputStream();
					// read can return fewer bytes than asked for, so the loop continues until all
					// 16 are in.
					for (int n = 0; n < bytes.length;) n += in.read(bytes, n, bytes.length - n);
					greeting[0] = new String(bytes, "US-ASCII");
					// The marker is created only after the greeting was read, which releases the
					// waiting child.
					new File(dir, "greeted").createNewFile();
				} catch (Exception e) {
					greeting[0] = e.toString();
				}
			});
			accept.start();

			// The marker path is the same file the accept thread creates.
			ActionCommand command = new ActionCommand(new InitServlet(jvm.getPath(), new File(dir, "greeted")));
			command.setSystemProperty("indepth.j2ee.home", home.getPath());
			command.setSystemProperty("indepth.j2ee.useNative", "false");
			// Standard output and error go to one buffer, which is shown as the message when the
			// first check fails.
			OutputStream out = new ByteArrayOutputStream();
			Object connected = command.execute(new CommandContext() {
				public InputStream getIn() {
					return new ByteArrayInputStream(new byte[0]);
				}

				public OutputStream getOut() {
					return out;
				}

				public OutputStream getErr() {
					return out;
				}
			});
			// Waits at most 60 seconds for the accept thread to finish.
			accept.join(60000);
			assertEquals(Boolean.TRUE, connected, out.toString());
			// The expected greeting is exactly 16 ASCII characters, the number of bytes the thread
			// reads.
			assertEquals("Logger      app1", greeting[0]);
		}
	}
}
