package com.sydalia.pw.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The warehouse's size and instance estimations, started by their mains on a copy of the
 * installed root, read the warehouse through its "pw" pool.
 */
class EstimationMainsTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void copyTheRoot() throws Exception {
		Path shipped = Paths.get("../002_sydalia/src/main/i3root");
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, root.resolve(shipped.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static String run(Class<?> main) throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), main.getName()).directory(root.toFile()).redirectErrorStream(true)
				.redirectOutput(root.resolve("out.txt").toFile()).start();
		assertEquals(0, process.waitFor());
		return new String(Files.readAllBytes(root.resolve("out.txt")), StandardCharsets.UTF_8);
	}

	@Test
	void sizeEstimationPrintsTheCurrentAndEstimatedSizeOfTheWarehouse() throws Exception {
		String out = run(SizeEstimation.class);
		assertTrue(out.contains("Current size of the PW is 1200 MB."), out);
		assertTrue(out.contains("Estimated PMDB size is between 2400 MB and 2800 MB"), out);
	}

	@Test
	void instanceEstimationWritesASectionForEachProductToItsLog() throws Exception {
		run(InstanceEstimation.class);
		String log = new String(Files.readAllBytes(root.resolve("products/dbms/files/sqlscripts/InstanceEstimation.log")), StandardCharsets.UTF_8);
		assertTrue(log.contains("Average number of rows per timesilce/hour for product : OR"), log);
		assertTrue(log.contains("Compression ratio (in precent) for product : FS"), log);
	}
}
