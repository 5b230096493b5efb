/*
 * Runs ThinKeysCommand in a child JVM whose working directory is the temporary root, then opens
 * the JKS stores it wrote to check their entries. The run helper first copies the KeyTool class
 * from the test class path into a patch folder. It then starts java with that folder patched into
 * java.base and its package exported to unnamed modules, so the command can load it. The client
 * step must follow the server step within one test, since it adds to the server's clients store.
 */
package com.sydalia.infra.thin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.encryption.I3Encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The thin keys command, started as ThinKeysCreator starts it (a JVM in the installation root):
 * the server's stores first, then one client's stores, whose certificate joins the server's.
 * The JDK's keytool is reached through the KeyTool stand-in, which a JVM past 8 loads only when
 * it is patched into java.base.
 */
class ThinKeysCommandTest {

	@TempDir
	Path root;

	private String run(String... args) throws Exception {
		Path patch = root.resolve("patch/sun/security/tools/KeyTool.class");
		// Each test gets a fresh TempDir root, so the copy is made on the first run call of each
		// test and reused by later calls in it.
		if (!Files.exists(patch)) {
			Files.createDirectories(patch.getParent());
			// Every class path entry is searched, whether a jar or a class folder, for the class
			// under its package path.
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				if (entry.endsWith(".jar")) {
					try (JarFile jar = new JarFile(entry)) {
						if (jar.getEntry("sun/security/tools/KeyTool.class") != null) {
							try (InputStream in = jar.getInputStream(jar.getEntry("sun/security/tools/KeyTool.class"))) {
								Files.copy(in, patch);
							}
						}
					}
				} else if (new File(entry, "sun/security/tools/KeyTool.class").isFile()) {
					Files.copy(new File(entry, "sun/security/tools/KeyTool.class").toPath(), patch);
				}
			}
		}
		List<String> command = new ArrayList<String>();
		Collections.addAll(command, System.getProperty("java.home") + "/bin/java", "--patch-module",
				"java.base=" + root.resolve("patch"), "--add-exports", "java.base/sun.security.tools=ALL-UNNAMED", "-cp",
				System.getProperty("java.class.path"), ThinKeysCommand.class.getName());
		Collections.addAll(command, args);
		File output = root.resolve("output.txt").toFile();
		// Output and errors share one file, which is read only after waitFor returns; the exit
		// code is not checked, so results show only through the text and the stores.
		new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).redirectOutput(output).start().waitFor();
		return new String(Files.readAllBytes(output.toPath()));
	}

	private static KeyStore open(Path store, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(store.toFile())) {
			keyStore.load(in, password.toCharArray());
		}
		return keyStore;
	}

	@Test
	void createsTheServerKeysAndThenAClients() throws Exception {
		InstalledRoot.use();
		Files.createDirectories(root.resolve("infra/thin"));
		run(ThinKeysCommand.ARG_SERVER);
		assertTrue(open(root.resolve("infra/thin/server_listener.ks"), ThinKeysCommand.SERVER_PASSWORD).isKeyEntry("server"));

		// The client folder is relative to the root and its password is passed encrypted with
		// I3Encrypt, yet the stores it writes open with the plain secret1, so the command decrypts
		// it first.
		run(ThinKeysCommand.ARG_CLIENT, "clients/c1", new I3Encrypt().encrypt("secret1"));
		assertTrue(open(root.resolve("clients/c1/etc/client.ks"), "secret1").isKeyEntry("alias"));
		assertTrue(open(root.resolve("clients/c1/etc/listener.ks"), "secret1").isCertificateEntry("server"));
		KeyStore clients = open(root.resolve("infra/thin/server_clients.ks"), ThinKeysCommand.SERVER_PASSWORD);
		// The count is c1's certificate plus one other entry in the server's clients store.
		assertEquals(2, clients.size());
		assertTrue(clients.isCertificateEntry("c1"));
	}

	@Test
	void refusesAnUnknownKind() throws Exception {
		// An unknown first argument is reported in the command's output text.
		assertTrue(run("bogus").contains("not supported argument bogus"));
	}
}
