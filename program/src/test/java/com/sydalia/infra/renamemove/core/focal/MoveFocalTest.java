package com.sydalia.infra.renamemove.core.focal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.cli.CliScript;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line's move-focal, run on the focal point: it sends the move to the main of the
 * proxy that the site configuration's hash names, where the product's focal setup runs again in
 * move mode for the new server. A framework product has no focal setup of its own (its value is refused); a new server
 * that can't be reached (db-host.example) stops the move at the server check.
 */
class MoveFocalTest {

	private static String cli(Path root, String... arguments) throws Exception {
		String[] command = new String[9 + arguments.length];
		System.arraycopy(new String[] {Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), CliScript.class.getName(), "-i3-user", "admin", "-i3-clear-password", "admin"}, 0,
				command, 0, 9);
		System.arraycopy(arguments, 0, command, 9, arguments.length);
		int exit = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).redirectOutput(root.resolve("cli.out").toFile())
				.start().waitFor();
		return exit + "\n" + new String(Files.readAllBytes(root.resolve("cli.out")), StandardCharsets.UTF_8);
	}

	@Test
	void runsTheFocalSetupOfTheProductForTheNewServerOnTheMain(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// the Oracle focal on the focal point's server
			Files.write(root.resolve("products/dbms/db/i3.script"),
					"INSERT INTO IN_INSTALLATIONS VALUES(93,93,'FP','OR',3,'9.6.3.000',93,93,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
							.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

			String out = cli(root, "-action", "move-focal", "-product", "FS", "-old-server", "localhost", "-new-server", "db-host");
			assertTrue(out.startsWith("1\n") && out.contains("The value is not valid."), out);

			out = cli(root, "-action", "move-focal", "-product", "OR", "-old-server", "localhost", "-new-server", "db-host", "-parameter",
					"dbms-type=oracle");
			assertEquals("1", out.substring(0, 1), out);
			assertTrue(out.contains("Unknown host: db-host."), out);
		} finally {
			listener.stop();
		}
	}
}
