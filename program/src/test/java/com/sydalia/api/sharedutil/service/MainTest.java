package com.sydalia.api.sharedutil.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service started with the shipped data loader settings (products/api/dataloader of
 * 002_sydalia), in a JVM of its own, on input files made for it.
 */
class MainTest {

	@TempDir
	Path dir;

	@Test
	void theDataLoaderTaskWritesEachServersRowsAndSkipsABadLine() throws Exception {
		// The service is started with dir as its working folder, so the relative -F path and these
		// folders resolve under dir.
		Path loader = dir.resolve("products/api/dataloader");
		Files.createDirectories(loader.resolve("configurations"));
		Files.createDirectories(loader.resolve("input"));
		Files.createDirectories(loader.resolve("output"));
		Files.copy(Paths.get("../002_sydalia/src/main/products/api/dataloader/configurations/api-dataloader-config.xml"),
				loader.resolve("configurations/api-dataloader-config.xml"));
		// The line "app2,ten" has no numeric cpu and is the bad line. Only the two app1 lines
		// should reach the output.
		Files.write(loader.resolve("input/a.dat"), "app1,40\napp2,ten\napp1,55\n".getBytes("UTF-8"));
		Files.createFile(loader.resolve("input/a.tok"));

		// Under Maven surefire, java.class.path may hold only the booter jar, so the test class
		// path property is used when it is set.
		Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), Main.class.getName(),
				"-Fproducts/api/dataloader/configurations/api-dataloader-config.xml").directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("service.out").toFile()).start();
		List<String> written = null;
		try {
			// Polls every 200 ms, at most 600 times (about two minutes). It stops early when the
			// service exits, or once both output files and a.tok.err exist.
			for (int i = 0; i < 600 && service.isAlive()
					&& !(written != null && written.size() == 2 && Files.exists(loader.resolve("input/a.tok.err"))); i++) {
				Thread.sleep(200);
				try (Stream<Path> files = Files.list(loader.resolve("output"))) {
					written = files.map(file -> file.getFileName().toString()).sorted().collect(Collectors.toList());
				}
			}
		} finally {
			// The service is stopped and awaited before service.out is read and before the temp
			// folder is removed.
			service.destroy();
			service.waitFor();
		}
		String output = new String(Files.readAllBytes(dir.resolve("service.out")), "UTF-8");
		assertEquals(2, written.size(), written + output);
		// The two output files share a timestamped name and differ only in .dat versus .tok.
		assertTrue(written.get(0).matches("cpu_app1_ts\\d+\\.dat") && written.get(1).equals(written.get(0).replace(".dat", ".tok")), written.toString());
		// A header line comes first, and lines end with CRLF.
		assertEquals("SERVER,CPU\r\napp1,40\r\napp1,55\r\n", new String(Files.readAllBytes(loader.resolve("output").resolve(written.get(0))), "UTF-8"));
		// the line whose cpu is no number is skipped, and its input is kept as an error file
		assertTrue(output.contains("ID=9010150"), output);
		// only that line: the good lines pass every step without an error
		assertEquals(1, output.split("ID=9010150", -1).length - 1, output);
		assertTrue(Files.exists(loader.resolve("input/a.dat.err")), output);
	}
}
