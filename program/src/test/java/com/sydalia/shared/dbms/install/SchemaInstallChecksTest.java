package com.sydalia.shared.dbms.install;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database install checks, each in a JVM of its own reading its parameters from standard input
 * as the setup hands them; no Oracle or SQL Server runs here, so they end at their own checks.
 */
class SchemaInstallChecksTest {

	@TempDir
	Path dir;

	private String run(Class<?> main, String input, String... args) throws Exception {
		Path in = Files.write(dir.resolve("in.txt"), input.getBytes(StandardCharsets.UTF_8));
		Path out = dir.resolve("out.txt");
		String[] command = new String[5 + args.length];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		command[1] = "-DI3_ROOT_FOLDER=.";
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = main.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		new ProcessBuilder(command).directory(dir.toFile()).redirectInput(in.toFile()).redirectErrorStream(true)
				.redirectOutput(out.toFile()).start().waitFor();
		return new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
	}

	@Test
	void theOracleVersionCheckNamesAMissingParameterAndAnUnreachableInstance() throws Exception {
		String output = run(OracleDBVersionVerifier.class, "dbms oracle\nhost localhost\n");
		assertTrue(output.startsWith("+FAIL") && output.contains("+17301:") && output.contains("+PARAM parameter=port"), output);

		output = run(OracleDBVersionVerifier.class, "dbms oracle\nhost localhost\nport " + InstalledRoot.freePort()
				+ "\nuserid system\npassword x\nsid ORCL\n");
		assertTrue(output.startsWith("+FAIL") && output.contains("+17302:") && output.contains("Oracle code="), output);
	}

	@Test
	void theSchemaInstallerAndItsCommandLineRefuseWhatTheyMiss() throws Exception {
		String output = run(SchemaCreator.class, "", "wrong");
		assertTrue(output.contains("8527:Invalid command line parameters") && output.contains("PARAM command=wrong"), output);

		output = run(SchemaInstaller.class, "product pw\ndbms oracle\nhost localhost\n");
		assertTrue(output.contains("17301:") && output.contains("PARAM parameter=sid"), output);
	}
}
