package com.sydalia.infra.renamemove.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.cli.CliScript;
import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.shared.util.dbms.RunningListener;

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
 * setups; they stop at the framework's, as the seed's focal point is named localhost.
 */
class RelocateI3RootTest {

	@Test
	void waitsForTheMainThenAsksItToRelocate(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root, I3FocalPointMain.class);
		try {
			String folder = root.toRealPath().toString();
			Process cli = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-DI3_ROOT_FOLDER=.", "-cp",
					System.getProperty("java.class.path"), CliScript.class.getName(), "-action", "relocate-i3-root", "-new-path", folder,
					"-i3-user", "admin", "-i3-clear-password", "admin").directory(root.toFile()).redirectErrorStream(true)
					.redirectOutput(root.resolve("cli.out").toFile()).start();
			assertEquals(1, cli.waitFor());
			String out = new String(Files.readAllBytes(root.resolve("cli.out")), StandardCharsets.UTF_8);
			// the main got the relocation: it reran the server's setups
			assertTrue(out.contains("RequestRelocateRoot") && out.contains("server name must not be localhost"), out);
		} finally {
			listener.stop();
		}
	}
}
