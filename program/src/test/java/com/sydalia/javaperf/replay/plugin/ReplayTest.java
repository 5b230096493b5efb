package com.sydalia.javaperf.replay.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Replay's main without its window, in a JVM of its own: it replays an action log through the log
 * plug-in's aggregator and saves the sample to the file that it is told on its standard input.
 */
class ReplayTest {

	@Test
	void anActionLogIsReplayedIntoASample(@TempDir Path root) throws Exception {
		Path log = root.resolve("a_logger_jvm1_1700000000000_1700000060000.log");
		Files.write(log, Arrays.asList(
			"1000\tHTTP\tt1\tOrderServlet\tBEGIN\tdoGet\t/shop\tGET:id=7\t0.5\t11\tnull",
			"1200\tHTTP\tt1\tOrderDao\tBEGIN\texecuteQuery\t/shop\tGET\t0.5\t11\tselect * from orders",
			"1300\tHTTP\tt1\tOrderDao\tEND\texecuteQuery\t/shop\tGET\t0.5\t11\tselect * from orders",
			"3000\tHTTP\tt1\tOrderServlet\tEND\tdoGet\t/shop\tGET\t0.5\t11\tnull"), StandardCharsets.UTF_8);
		Path sample = root.resolve("replayed.xml");
		Path answer = Files.write(root.resolve("answer.txt"), (sample + "\n").getBytes(StandardCharsets.UTF_8));
		File jvm = root.resolve("products/j2ee/config/jvm1").toFile();
		jvm.mkdirs();

		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "-Dindepth.j2ee.useNative=false",
			"-Dindepth.j2ee.home=" + InstalledHome.copy(root.toFile()), "-Dindepth.j2ee.server=" + new File(jvm, "server.xml"),
			Replay.class.getName(), "-nogui", log.toString()).directory(root.toFile()).redirectInput(answer.toFile())
			.redirectErrorStream(true).redirectOutput(root.resolve("output.txt").toFile()).start();
		assertEquals(0, process.waitFor());

		String replayed = new String(Files.readAllBytes(sample), StandardCharsets.UTF_8);
		assertTrue(replayed.contains("<invocation type=\"HTTP\" name=\"OrderServlet.doGet\"")
			&& replayed.contains("<sql><![CDATA[select * from orders]]></sql>"), replayed);
	}
}
