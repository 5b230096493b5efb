/*
 * Runs the database install mains each as a child java process, feeds key-value lines on standard
 * input and returns everything they print. The tests then assert on the failure codes and
 * parameter names in that text. The last test builds a small tree of SQL templates under a root
 * served by a RunningListener. It checks that the manual schema customizer fills the placeholders
 * from nested templates, writes the customized script and a registry entry, and stops when one
 * setting is missing.
 */
package com.sydalia.shared.dbms.install;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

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

	/**
	 * The child runs in the temporary directory itself.
	 */
	private String run(Class<?> main, String input, String... args) throws Exception {
		return run(dir, main, input, args);
	}

	/**
	 * The child starts in where, but its input and output files always sit in dir. Both overloads
	 * therefore share in.txt and out.txt, and each call overwrites the previous ones.
	 */
	private String run(Path where, Class<?> main, String input, String... args) throws Exception {
		Path in = Files.write(dir.resolve("in.txt"), input.getBytes(StandardCharsets.UTF_8));
		Path out = dir.resolve("out.txt");
		String[] command = new String[5 + args.length];
		command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The root folder property is the child's working directory, which is where.
		command[1] = "-DI3_ROOT_FOLDER=.";
		command[2] = "-cp";
		// Reuses this JVM's class path, so the child finds the classes under test and their
		// libraries.
		command[3] = System.getProperty("java.class.path");
		command[4] = main.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		// Standard error is merged into the output file, so text printed to either stream is
		// returned. waitFor blocks until the child exits, and its exit code is not checked.
		new ProcessBuilder(command).directory(where.toFile()).redirectInput(in.toFile()).redirectErrorStream(true)
				.redirectOutput(out.toFile()).start().waitFor();
		return new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
	}

	@Test
	void theOracleVersionCheckNamesAMissingParameterAndAnUnreachableInstance() throws Exception {
		// No port line is given, so port is the parameter named as missing.
		String output = run(OracleDBVersionVerifier.class, "dbms oracle\nhost localhost\n");
		assertTrue(output.startsWith("+FAIL") && output.contains("+17301:") && output.contains("+PARAM parameter=port"), output);

		// With all six parameters given, the failure is no longer a missing parameter: the
		// expected code changes from 17301 to 17302, and the text carries a database error code.
		output = run(OracleDBVersionVerifier.class, "dbms oracle\nhost localhost\nport " + InstalledRoot.freePort()
				+ "\nuserid system\npassword x\nsid ORCL\n");
		assertTrue(output.startsWith("+FAIL") && output.contains("+17302:") && output.contains("Oracle code="), output);
	}

	@Test
	void theSchemaInstallerAndItsCommandLineRefuseWhatTheyMiss() throws Exception {
		// Standard input is empty here; the unknown argument is refused and echoed back as the
		// command parameter.
		String output = run(SchemaCreator.class, "", "wrong");
		assertTrue(output.contains("8527:Invalid command line parameters") && output.contains("PARAM command=wrong"), output);

		// Port is missing here as well, yet sid is the parameter the output names.
		output = run(SchemaInstaller.class, "product pw\ndbms oracle\nhost localhost\n");
		assertTrue(output.contains("17301:") && output.contains("PARAM parameter=sid"), output);
	}

	@Test
	void theManualSchemaScriptsAreFilledFromTheTemplatesAndAMissingSettingStopsThem() throws Exception {
		// A root of its own under dir. The child runs there, while in.txt and out.txt still go to
		// dir.
		Path root = Files.createDirectories(dir.resolve("root"));
		// Stopped in the finally block even when an assertion fails.
		RunningListener listener = new RunningListener(root);
		try {
			Path manual = root.resolve("products/i3fp/install/pw-manual-schemas");
			// Templates sit under dbms-version folder and partitioning. The customized copy goes
			// to the matching path below customer-specific.
			Path templates = Files.createDirectories(manual.resolve("oracle11g/partitioned"));
			Path customized = Files.createDirectories(manual.resolve("customer-specific/oracle11g/partitioned"));
			Files.write(templates.resolve("DBA_install_oracle.sql"), "CREATE USER %%userid%% DEFAULT TABLESPACE %%tab_large_tbs_name%%;\n".getBytes(StandardCharsets.UTF_8));
			// This template sits in a subfolder, so the grant only reaches the script if the
			// customizer also reads nested template folders.
			Files.write(Files.createDirectories(templates.resolve("more")).resolve("DBA_grant_oracle.sql"), "GRANT CONNECT TO %%userid%%;\n".getBytes(StandardCharsets.UTF_8));
			// The fixed partition bound in this template must not survive: the output is expected
			// to hold PWJH_ partitions instead.
			Files.write(templates.resolve("PW_install_oracle_jh.sql"), ("CREATE TABLE PW_JH (PWJH_BEGIN_TIMESTAMP DATE)\nPARTITION BY RANGE(PWJH_BEGIN_TIMESTAMP)"
					+ "(PARTITION P VALUES LESS THAN (TO_DATE('2000-01-02:00:00:00','yyyy-mm-dd:hh24:mi:ss')));\n").getBytes(StandardCharsets.UTF_8));
			// The common settings. tmp_dbf_name is appended only on the first run, so the second
			// run lacks exactly that one setting.
			StringBuilder input = new StringBuilder("dbms oracle\nversion 11.2\npartitioned true\nuserid PW_MAN\npassword pw\n"
					+ "tab_infra_tbs_name PW_INFRA\ntmp_tbs_name PW_TMP\ntableSpaceFolder /u01\nuse_bigfile_for_tablespaces false\n");
			// Each of the seven tablespace kinds gets a name made of PW_ and the kind in upper
			// case, for example tab_large gives PW_TAB_LARGE. Each also gets initial, extent and
			// uniform sizes.
			for (String kind : new String[] {"tab_large", "tab_medium", "tab_small", "tab_sts", "ind_large", "ind_medium", "ind_small"})
				input.append(kind).append("_tbs_name PW_").append(kind.toUpperCase()).append('\n').append(kind).append("_initial_size 32\n")
						.append(kind).append("_extent_size 100\n").append(kind).append("_uniform_size 80\n");

			String output = run(root, ManualSchemaCustomizer.class, input + "tmp_dbf_name PW_TMP.dbf\n", "run");
			String script = new String(Files.readAllBytes(customized.resolve("install_precise_schema.sql")), StandardCharsets.UTF_8);
			assertTrue(output.contains("+ 8554:") && output.contains("+ 100 100"), output);
			assertTrue(script.contains("CREATE USER PW_MAN DEFAULT TABLESPACE PW_TAB_LARGE;") && script.contains("conn PW_MAN/pw")
					&& script.contains("PARTITION PWJH_") && !script.contains("2000-01-02") && script.contains("GRANT CONNECT TO PW_MAN;"), script);
			// PW_TAB_LARGE.dbf appears nowhere in the input, yet the registry file must hold it as
			// the tab_large data file name.
			assertTrue(new String(Files.readAllBytes(root.resolve("products/i3fp/registry/products/pw/focalpoint.xml")), StandardCharsets.UTF_8)
					.contains("<tab_large_dbf_name>PW_TAB_LARGE.dbf</tab_large_dbf_name>"));

			// Same input without tmp_dbf_name: the run names that parameter and prints 8553 where
			// the full run printed 8554.
			output = run(root, ManualSchemaCustomizer.class, input.toString(), "run");
			assertTrue(output.contains("PARAM parameter=tmp_dbf_name") && output.contains("+ 8553:"), output);
		} finally {
			listener.stop();
		}
	}
}
