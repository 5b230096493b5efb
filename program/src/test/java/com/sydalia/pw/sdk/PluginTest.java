/*
 * Launches Plugin and Plugout in child JVMs with a stage argument, feeds one technology-code line
 * on standard input, and compares the whole output exactly.
 */
package com.sydalia.pw.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The warehouse SDK's plug-in and plug-out stages, started as processes that read the
 * technology code on standard input, answer on standard output.
 */
class PluginTest {

	@TempDir
	Path root;

	/**
	 * Closing standard input after the single line ends the process's input; because stderr is
	 * merged in, any error text would break the exact comparisons.
	 */
	private String run(Class<?> main, String stage) throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				main.getName(), stage).directory(root.toFile()).redirectErrorStream(true)
				.redirectOutput(root.resolve("out.txt").toFile()).start();
		process.getOutputStream().write("tech_code XY\n".getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		process.waitFor();
		String out = new String(Files.readAllBytes(root.resolve("out.txt")), StandardCharsets.UTF_8);
		return out;
	}

	@Test
	void stagesAnswerAndAnUnknownStageIsRefused() throws Exception {
		assertEquals("+OK", run(Plugin.class, "Update"));
		// ActionItems prints a code line and a done marker, each ending in a newline, whereas
		// Update prints "+OK" with no newline.
		assertEquals("+8214: Restart PW Focal Point\n=== done ===\n", run(Plugin.class, "ActionItems"));
		assertEquals("+OK", run(Plugout.class, "Update"));
		// An unknown stage is echoed back after "+FAIL invalid argument".
		assertEquals("+FAIL invalid argument Publsh", run(Plugin.class, "Publsh"));
	}
}
