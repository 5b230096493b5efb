package com.sydalia.shared.util.dbms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.ba.ListenerJavaMain;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The focal point's listener, started by its main in a JVM of its own, working in a copy of the
 * installed root (in the given folder) whose site configuration and database name a free loopback
 * port; this JVM's client side is pointed at that copy.
 */
public class RunningListener {

	public final int port;
	private final Process server;

	public RunningListener(Path root) throws Exception {
		this(root, ListenerJavaMain.class);
	}

	/** The same, started by the given main: the listener's own, or the focal point's full start. */
	public RunningListener(Path root, Class<?> main) throws Exception {
		InstalledRoot.use();
		port = InstalledRoot.freePort();
		InstalledRoot.copy(root, port);
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), main.getName()).directory(root.toFile())
				.redirectErrorStream(true).redirectOutput(root.resolve("listener.out").toFile()).start();
		System.setProperty(CommunicationConsts.ROOT_FOLDER_PROPERTY, root.toString());
		CommunicationRootFolder.setRootFolder(root.toString());
		CommunicationConsts.reset();
		SiteConfigParms.clearCache();
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (Exception notYet) {
				assertTrue(server.isAlive() && tries < 600, "listener did not start");
				Thread.sleep(100);
			}
		}
	}

	/** Stops the listener and points the client side back at the installed root. */
	public void stop() throws Exception {
		server.destroy();
		server.waitFor();
		InstalledRoot.use();
	}

	/**
	 * For a test class's static @RegisterExtension field: the listener runs on a copy of the root in
	 * a temporary folder (root) while the class's tests run; the folder is deleted after them.
	 */
	public static class ForTheClass implements BeforeAllCallback, AfterAllCallback {

		public Path root;
		public int port;
		private RunningListener listener;

		public void beforeAll(ExtensionContext context) throws Exception {
			root = Files.createTempDirectory("listener");
			listener = new RunningListener(root);
			port = listener.port;
		}

		public void afterAll(ExtensionContext context) throws Exception {
			if (listener != null)
				listener.stop();
			try (Stream<Path> paths = Files.walk(root)) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
