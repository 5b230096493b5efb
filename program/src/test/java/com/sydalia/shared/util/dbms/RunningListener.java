package com.sydalia.shared.util.dbms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.ba.ListenerJavaMain;
import com.sydalia.infra.generator.Utils;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.requests.Requestor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.jdom.Element;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The focal point's listener, started by its main in a JVM of its own, working in a copy of the
 * installed root (in the given folder) whose site configuration and database name a free loopback
 * port; this JVM's client side is pointed at that copy.
 */
public class RunningListener {

	private static final String SCRIPT = "products/dbms/db/i3.script";

	public final int port;
	private final Process server;

	public RunningListener(Path root) throws Exception {
		this(root, ListenerJavaMain.class);
	}

	/** The same, started by the given main: the listener's own, or the focal point's full start. */
	public RunningListener(Path root, Class<?> main) throws Exception {
		this(root, main, UnaryOperator.identity());
	}

	/** The same, the copy's database script (products/dbms/db/i3.script) changed by the given function first. */
	public RunningListener(Path root, Class<?> main, UnaryOperator<String> database) throws Exception {
		// use() first: it makes the shared copy and locates the crypt settings there before the
		// client is pointed at this root.
		InstalledRoot.use();
		// Picked before copying, because the copy writes the port into the configuration and the
		// database.
		port = InstalledRoot.freePort();
		InstalledRoot.copy(root, port);
		Path script = root.resolve(SCRIPT);
		// Rewritten before start so the listener's database holds the change.
		Files.write(script, database.apply(new String(Files.readAllBytes(script), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		// This JVM's client side is pointed at the copy, its caches reset after the root changes.
		System.setProperty(CommunicationConsts.ROOT_FOLDER_PROPERTY, root.toString());
		CommunicationRootFolder.setRootFolder(root.toString());
		CommunicationConsts.reset();
		SiteConfigParms.clearCache();
		server = start(root, port, main);
	}

	/** Starts the main in a JVM of its own working in the root (a copy made for the port) and waits until it listens on the port. */
	public static Process start(Path root, int port, Class<?> main) throws Exception {
		// The listener's output goes to listener.out in the root, kept there for diagnosis.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), main.getName()).directory(root.toFile())
				.redirectErrorStream(true).redirectOutput(root.resolve("listener.out").toFile()).start();
		// Polls every 100 ms for up to 600 tries, about a minute, and fails at once if the process
		// has died.
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return server;
			} catch (Exception notYet) {
				assertTrue(server.isAlive() && tries < 600, "listener did not start");
				Thread.sleep(100);
			}
		}
	}

	/** Stops the listener and points the client side back at the installed root. */
	public void stop() throws Exception {
		// waitFor makes sure the process has exited, freeing its port and files, before the root
		// is switched back or deleted.
		server.destroy();
		server.waitFor();
		InstalledRoot.use();
	}

	/** The main's database, read through the listener. */
	public static String select(String query) throws Exception {
		// Set only for this call and cleared in finally, so the flag does not stay on for later
		// code in this JVM.
		MainThread.setMainThread(true);
		try {
			return Utils.selectQuery(query);
		} finally {
			MainThread.setMainThread(false);
		}
	}

	/** The units in the general STS queue of the listener on the given loopback port, as the focal point's pull reads them. */
	public static String generalQueue(int port) throws Exception {
		Requestor pull = new Requestor("in-nrt-simple", "localhost", port);
		Element parameters = new Element("root");
		parameters.addContent(new Element("queue-type").setText("general"));
		parameters.addContent(new Element("unique-ids"));
		// Uncompressed, so the reply can be read back as plain UTF-8 text.
		parameters.addContent(new Element("compress-data").setText("false"));
		pull.addRequest("pull", parameters);
		pull.sendRequests();
		ByteArrayOutputStream units = new ByteArrayOutputStream();
		try (InputStream in = pull.getResponseStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) units.write(buffer, 0, n);
		}
		return units.toString("UTF-8");
	}

	/**
	 * For a test class's static @RegisterExtension field: the listener runs on a copy of the root in
	 * a temporary folder (root) while the class's tests run; the folder is deleted after them. The
	 * command line (CliScript) runs against it from that root or from copies of their own (client).
	 */
	public static class ForTheClass implements BeforeAllCallback, AfterAllCallback {

		public Path root;
		public int port;
		/** The output of the last command line run. */
		public String output;
		private final String machine;
		private final String rows;
		private RunningListener listener;

		public ForTheClass() {
			// No extra rows: the script stays as shipped.
			this("");
		}

		/** The listener's database also holds the given rows (INSERT lines, each ending with a new line). */
		public ForTheClass(String rows) {
			// No machine: no server row is added.
			this(null, rows);
		}

		/**
		 * The same, the database also holding this machine as server 4 under the given name, reached
		 * at localhost on the listener's port and holding a basic agent.
		 */
		public ForTheClass(String machine, String rows) {
			this.machine = machine;
			this.rows = rows;
		}

		public void beforeAll(ExtensionContext context) throws Exception {
			root = Files.createTempDirectory("listener");
			// The rows are appended to the script text as they are, so each must end with a new
			// line.
			listener = new RunningListener(root, ListenerJavaMain.class, script -> script + rows);
			port = listener.port;
			if (machine != null) // the database opens on the first query
				Files.write(root.resolve(SCRIPT), thisMachine(machine).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		}

		private String thisMachine(String name) {
			// Server 4 is reached at localhost on the listener's port; the OS version is this
			// JVM's.
			return "INSERT INTO IN_SERVERS VALUES(4,1,'" + name + "','localhost'," + port + ",'T','T','F','F','T','F','F','F','.','Unix','Linux','"
					+ System.getProperty("os.version") + "','x86_64')\n"
					+ "INSERT INTO IN_INSTALLATIONS VALUES(92,92,'INBA','IN',4,'9.6.3.000',1,1,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n";
		}

		/** A copy of the root in the folder (made when the folder is missing) whose site configuration names the listener, its database holding the given rows too. */
		public Path client(Path folder, String rows) throws Exception {
			// Made only when the folder is missing, so a later call with other rows keeps the
			// first ones.
			if (!Files.exists(folder)) {
				InstalledRoot.copy(folder, port);
				Files.write(folder.resolve(SCRIPT), rows.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			}
			return folder;
		}

		/** Runs CliScript with the arguments, as the admin, in a JVM of its own working in the folder; keeps its output, returns its exit code. */
		public int cli(Path folder, String... arguments) throws Exception {
			List<String> all = new ArrayList<>(Arrays.asList(arguments));
			// The admin login goes after the caller's arguments.
			all.addAll(Arrays.asList("-i3-user", "admin", "-i3-clear-password", "admin"));
			return run(folder, all.toArray(new String[0]));
		}

		/** Runs CliScript with the arguments as they are (the login among them), in a JVM of its own working in the folder; keeps its output, returns its exit code. */
		public int run(Path folder, String... arguments) throws Exception {
			List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.",
					"-cp", System.getProperty("java.class.path"), "com.sydalia.infra.cli.CliScript"));
			command.addAll(Arrays.asList(arguments));
			// Overwritten by each run, so output holds the last run only.
			Path out = folder.resolve("cli.out");
			int exit = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).redirectOutput(out.toFile())
					.start().waitFor();
			output = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
			return exit;
		}

		public void afterAll(ExtensionContext context) throws Exception {
			// listener is null if beforeAll failed before starting it.
			if (listener != null)
				listener.stop();
			try (Stream<Path> paths = Files.walk(root)) {
				// Reverse order deletes each folder's contents before the folder itself; failed
				// deletes are ignored.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
