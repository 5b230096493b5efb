package com.sydalia.shared.util.dbms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.ProductsSetupHandlers;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Points the platform at the installation root that ships with it (002_sydalia/src/main/i3root):
 * the site configuration, the registry, the predefined queries and the HSQLDB database. The tests
 * of a run share one copy of it in a temporary folder, so that what the platform writes there (its
 * registry cache, say) stays out of the sources. A test that needs a root of its own (a listener's,
 * or one that a program in a JVM of its own changes) copies it with copy.
 */
public class InstalledRoot {

	/**
	 * The canonical path of the shared copy, made on the first use() and shared by every later
	 * test in the JVM.
	 */
	private static String root;

	public static void use() throws Exception {
		if (root == null) {
			final Path copy = Files.createTempDirectory("i3root");
			copy(copy);
			root = copy.toFile().getCanonicalPath();
		}
		// Set on every call, even when the copy exists, so a test that pointed the client
		// elsewhere is put back; the caches are reset after the root changes so they reload from
		// it.
		System.setProperty(CommunicationConsts.ROOT_FOLDER_PROPERTY, root);
		CommunicationRootFolder.setRootFolder(root);
		CommunicationConsts.reset();
		SiteConfigParms.clearCache();
		// the client's crypt settings are located once per JVM: here, in the copy that outlives every test
		CryptStreamFactory.CONFIG_FILE.length();
	}

	/** Runs the class's main, with the given arguments, in a JVM of its own working in the given root; returns its output once it ended well. */
	public static String run(Path root, Class<?> main, String... args) throws Exception {
		// Output goes to a file in the root rather than a pipe, so the child cannot block and the
		// file stays for inspection.
		Path out = Files.createTempFile(root, main.getSimpleName(), ".out");
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-DI3_ROOT_FOLDER=.", "-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true)
				.redirectOutput(out.toFile()).start();
		int exit = process.waitFor();
		String output = new String(Files.readAllBytes(out), StandardCharsets.UTF_8).trim();
		// The output is the failure message, so a failing main shows its trace.
		assertEquals(0, exit, output);
		return output;
	}

	/** A loopback port that nothing listens on at the moment. */
	public static int freePort() throws Exception {
		// Port 0 asks the system for any free port; the socket is closed on return so the listener
		// can bind it.
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return free.getLocalPort();
		}
	}

	/** Copies the shipped root into the given folder, its site configuration and database naming the given port. */
	public static void copy(Path root, int port) throws Exception {
		copy(root);
		for (String config : new String[] {"infra/listener/etc/i3fp.xml", "infra/listener/etc/listener_ports.xml",
				"products/i3fp/registry/products/infrastructure/main/main-details.xml", "products/dbms/db/i3.script"}) {
			Path file = root.resolve(config);
			// A plain text replace: every 47011 in these four files becomes the port.
			Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("47011", Integer.toString(port))
					.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Copies the shipped root into the given folder, over what is there, keeping the files' modes. */
	public static void copy(Path root) throws Exception {
		// Relative to the working directory, so tests must run from a folder beside 002_sydalia.
		final Path source = Paths.get("../002_sydalia/src/main/i3root");
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = root.resolve(source.relativize(path).toString());
				// Walk yields a directory before its contents, so the folder exists before its
				// files arrive; REPLACE_EXISTING lets copy run again over a folder already holding
				// one.
				if (Files.isDirectory(path)) Files.createDirectories(target);
				else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	/** The named setup process's collection entries, as the setup framework builds them on the focal point. */
	public static CollectionEntries setupEntries(String name, Parameters parameters) throws Exception {
		ProductsSetupHandlers handlers = RegisteredProducts.getInstance().getSetupHandlers();
		SetupProcess process = handlers.getSetupProcess(name, true);
		// Guards against the handlers returning a process of another name.
		assertEquals(name, process.getName());
		process.init(parameters, null);
		CollectionEntries entries = handlers.getCollectionEntries(process);
		// The handlers' entries come first, then the process's own are added to them.
		entries.addEntries(process.getCollectionEntries());
		return entries;
	}

	/** For a test class's @ExtendWith: its tests run on the installed root as the focal point, which is also the main one. */
	public static class OnTheFocalPoint implements BeforeAllCallback, AfterAllCallback {

		public void beforeAll(ExtensionContext context) throws Exception {
			use();
			// Set after use() so the root is in place; cleared in afterAll so later classes in the
			// JVM do not run as the focal point.
			CommunicationForI3FP.inI3FP = true;
			CommunicationForI3FP.inMain = true;
		}

		public void afterAll(ExtensionContext context) {
			CommunicationForI3FP.inI3FP = false;
			CommunicationForI3FP.inMain = false;
		}
	}
}
