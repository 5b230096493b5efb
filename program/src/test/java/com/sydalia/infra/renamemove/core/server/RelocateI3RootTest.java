package com.sydalia.infra.renamemove.core.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.cli.CliScript;
import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.shared.util.dbms.RunningListener;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line's relocate-i3-root, run from the root's new folder while the focal point runs
 * (its full start, which initializes the main): the local agent is started again (through the
 * control script's stand-in) and the command waits until the listener answers and its main is
 * ready (verify-main-ready), then asks the main to relocate the server, which reruns the server's
 * setups. A setup server must not be named localhost, which the seed names the focal point's
 * server: here it takes this machine's host name (in the database and the site configuration's
 * local-machine), and the warehouse is a manual-schema Oracle one, so the reruns pass the
 * framework's and stop at the TPM focal's install script, as a rename does.
 */
class RelocateI3RootTest {

	private static String relocate(Path root, String folder) throws Exception {
		// Runs the command in its own JVM in the root and returns its exit code, a newline, then
		// its output.
		Process cli = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), CliScript.class.getName(), "-action", "relocate-i3-root", "-new-path", folder,
				"-i3-user", "admin", "-i3-clear-password", "admin").directory(root.toFile()).redirectErrorStream(true)
				.redirectOutput(root.resolve("cli.out").toFile()).start();
		int exit = cli.waitFor();
		return exit + "\n" + new String(Files.readAllBytes(root.resolve("cli.out")), StandardCharsets.UTF_8);
	}

	@Test
	void waitsForTheMainThenAsksItToRelocate(@TempDir Path root) throws Exception {
		// Lower-cased; the seed's server 3 and the site configuration take this name instead of
		// localhost.
		String host = InetAddress.getLocalHost().getHostName().toLowerCase();
		// The edits run before the listener starts, so it reads the changed site configuration,
		// warehouse and seed.
		RunningListener listener = new RunningListener(root, I3FocalPointMain.class, script -> {
			try {
				Path site = root.resolve("infra/listener/etc/i3fp.xml");
				Files.write(site, new String(Files.readAllBytes(site), StandardCharsets.UTF_8)
						.replace("<local-machine>localhost<", "<local-machine>" + host + "<").getBytes(StandardCharsets.UTF_8));
				RenameServerTest.oracleWarehouse(root);
			} catch (Exception e) {
				// Wrapped because the lambda cannot throw checked exceptions.
				throw new IllegalStateException(e);
			}
			// Only server 3's name changes; its full name stays localhost.
			return script.replace("VALUES(3,1,'localhost','localhost'", "VALUES(3,1,'" + host + "','localhost'");
		});
		try {
			// The parent is not the folder the command runs from, so it is refused before anything
			// is asked of the main.
			String out = relocate(root, root.getParent().toString());
			assertTrue(out.startsWith("1\n") && out.contains("Run the command from the new folder"), out);
			// toRealPath resolves any link in the temp path so it matches the folder the command
			// runs in.
			out = relocate(root, root.toRealPath().toString());
			assertTrue(out.startsWith("1\n") && out.contains("Script tp-install-fp on " + host + " failed."), out);
		} finally {
			listener.stop();
		}
	}
}
