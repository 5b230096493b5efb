/*
 * Stands in a shell script for the .NET collector service executable. It then runs the upgrade
 * step's main class in a child JVM whose working directory is the temporary root, and checks the
 * exit code, the merged output and the arguments the script recorded.
 */
package com.sydalia.infra.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs each version's UpdatePsinService (it ends with System.exit) in a child JVM on an installed
 * root of its own: the old .NET collector service is uninstalled, and the script output reports done.
 */
class UpdatePsinServiceTest {

	@TempDir
	Path root;

	@ParameterizedTest
	@ValueSource(strings = { "com.sydalia.infra.upgrade.v96xToV961.updates.UpdatePsinService",
			"com.sydalia.infra.upgrade.v96xToV963.updates.UpdatePsinService" })
	void uninstallsTheOldCollectorServiceAndReportsDone(String main) throws Exception {
		Path bin = Files.createDirectories(root.resolve("products/dotnet/bin"));
		Path service = bin.resolve("psdn_col_service.exe");
		// The script appends its arguments to uninstalled.txt in its working directory, so the
		// file holds one line per call.
		Files.write(service, "#!/bin/sh\necho \"$*\" >> uninstalled.txt\n".getBytes(StandardCharsets.US_ASCII));
		assertTrue(service.toFile().setExecutable(true));

		// The child uses the test JVM's java executable and class path, and stderr is merged into
		// out.txt so a failing assertion can print all of it.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main).directory(root.toFile()).redirectErrorStream(true).redirectOutput(root.resolve("out.txt").toFile()).start();

		assertEquals(0, process.waitFor());
		String output = new String(Files.readAllBytes(root.resolve("out.txt")), StandardCharsets.UTF_8);
		assertTrue(output.contains("+ 100 100"), output);
		// Exactly one call was made, with the arguments -o uninstall.
		assertEquals("-o uninstall\n", new String(Files.readAllBytes(root.resolve("uninstalled.txt")), StandardCharsets.US_ASCII));
	}
}
