/*
 * Runs several small command-line tools of this package and checks their exit codes, output and
 * the files they write. Most run through InstalledHome.run, whose result holds the exit code first
 * and the captured output second. PWCjar is started with ProcessBuilder instead, because it must
 * run in a working directory of the test's choosing. Each test builds its inputs in a temporary
 * directory.
 */
package com.sydalia.javaperf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The build and support tools of com.sydalia.javaperf.util, each main in a JVM of its own. */
class UtilMainsTest {

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	void checkBuildAppendsItsVerdictAndFailsOnAnErrorString(@TempDir File dir) throws Exception {
		File clean = new File(dir, "clean.log");
		File failed = new File(dir, "failed.log");
		Files.write(clean.toPath(), "compiling\ndone\n".getBytes());
		Files.write(failed.toPath(), "compiling\nBUILD FAILED\n".getBytes());

		// A clean log gives exit code 0. A log containing BUILD FAILED, or a log that does not
		// exist, gives 1.
		assertEquals(0, InstalledHome.run(new String[0], CheckBuild.class.getName(), clean.getPath())[0]);
		assertEquals(1, InstalledHome.run(new String[0], CheckBuild.class.getName(), failed.getPath())[0]);
		assertEquals(1, InstalledHome.run(new String[0], CheckBuild.class.getName(), new File(dir, "none.log").getPath())[0]);
		// The verdict is appended to the end of the log it checked.
		assertTrue(read(clean).endsWith("log file contains no errors\n"), read(clean));
		// The verdict names the error string in lower case, although the log has it in upper case.
		assertTrue(read(failed).endsWith("found error string \"build failed\"\n"), read(failed));
	}

	@Test
	void pwcJarPutsThePatchedClassLoaderIntoACopyOfTheRuntimeJar(@TempDir File dir) throws Exception {
		File rt = new File(dir, "rt.jar");
		// A two-entry runtime jar whose entries hold recognisable text.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(rt))) {
			for (String name : new String[] {"java/lang/ClassLoader.class", "java/util/List.class"}) {
				jar.putNextEntry(new JarEntry(name));
				jar.write(("original " + name).getBytes());
			}
		}
		// The patched class sits under java/lang relative to dir, which is the working directory
		// the tool is started in.
		File patched = new File(dir, "java/lang/ClassLoader.class");
		patched.getParentFile().mkdirs();
		Files.write(patched.toPath(), "patched".getBytes());
		File out = new File(dir, "rtpwc.jar");

		// PWCjar reads the patched class from its working directory.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), PWCjar.class.getName(),
				rt.getPath(), out.getPath()).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		// Exit code 0 and the success message; output and errors share out.txt because of
		// redirectErrorStream.
		assertEquals(0, process.waitFor());
		assertTrue(read(new File(dir, "out.txt")).contains("Successfully created"), read(new File(dir, "out.txt")));
		try (JarFile jar = new JarFile(out)) {
			// The copy takes ClassLoader from the patched file and keeps List from the original
			// jar.
			assertEquals("patched", new Scanner(jar.getInputStream(jar.getEntry("java/lang/ClassLoader.class"))).nextLine());
			assertEquals("original java/util/List.class", new Scanner(jar.getInputStream(jar.getEntry("java/util/List.class"))).nextLine());
		}
	}

	@Test
	void sentryControllerCreatesAndDeletesTheIndicationFileOfAProcess(@TempDir File root) throws Exception {
		File agents = new File(root, "infra/sentry/agents");
		agents.mkdirs();
		new File(root, "products/j2ee").mkdirs();
		// The home is passed as a system property. The agents directory is found under root, two
		// levels above the home.
		String[] home = {"-Dindepth.j2ee.home=" + new File(root, "products/j2ee")};
		InstalledHome.run(home, SentryController.class.getName(), "JECOL", "START");
		// Process names and actions are accepted in either case; fp becomes JE_FP.xml.
		InstalledHome.run(home, SentryController.class.getName(), "fp", "start");
		// The indication file holds only a numeric create time.
		assertTrue(read(new File(agents, "JE_FP.xml")).matches("<indication-file><create-time>\\d+</create-time></indication-file>\\s*"));

		InstalledHome.run(home, SentryController.class.getName(), "JECOL", "STOP");
		// STOP removes only the named process's file, and FP's file stays.
		assertFalse(new File(agents, "JE_JECOL.xml").exists());
		assertTrue(new File(agents, "JE_FP.xml").exists());
		// A call without an action gives exit code 1.
		assertEquals(1, InstalledHome.run(home, SentryController.class.getName(), "JECOL")[0]);
	}

	@Test
	void socketMessageSendsItsLineToTheLocalServerAndPrintsTheReply() throws Exception {
		// The tool is expected to connect to port 20761 on loopback. A backlog of 1 covers its one
		// connection.
		try (ServerSocket server = new ServerSocket(20761, 1, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				try (Socket socket = server.accept()) {
					String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
					// The reply spans two lines.
					new PrintWriter(socket.getOutputStream(), true).println("status of " + line + "\nrunning");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			answer.start();
			Object[] result = InstalledHome.run(new String[0], SocketMessage.class.getName(), "status");
			// Joining waits until the server thread has answered and closed the socket, so the
			// check sees the whole reply.
			answer.join();
			// The output joins the reply lines with nothing between them.
			assertEquals("status of statusrunning", ((String) result[1]).trim());
		}
	}
}
