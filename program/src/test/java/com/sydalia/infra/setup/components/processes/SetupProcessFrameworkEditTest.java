package com.sydalia.infra.setup.components.processes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.cli.CliScript;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CLI's edit of the framework, on a root whose focal point's server is named fp-host (a setup
 * server must not be named localhost, which the seed names it) and whose warehouse is a
 * manual-schema Oracle one on db-host. The collection passes the support matrix checks of the focal
 * point and the TPM focal and stops at the warehouse's database, which no server here runs. A rerun
 * of the installations (component-still-active, as a rename or move sets it) runs the focal
 * point's, warehouse's and TPM focal's installers, the OS configuration script and the framework
 * details (the CD path kept in the registry), up to the warehouse's commit, whose Oracle pool the
 * root's HSQLDB pool does not match.
 */
class SetupProcessFrameworkEditTest {

	private static String edit(Path root, String... parameters) throws Exception {
		// Unlike the rename test, this command sets no hosts file, so fp-host and db-host resolve
		// through the system.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), CliScript.class.getName(), "-action", "setup", "-i3-user", "admin", "-i3-clear-password",
				"admin", "-parameter", "setup-process=framework", "-parameter", "setup-mode=edit"));
		for (String parameter : parameters) {
			command.addAll(Arrays.asList("-parameter", parameter));
		}
		// A new file for each run keeps the two runs' output apart inside the root.
		Path out = Files.createTempFile(root, "edit", ".out");
		// The exit code is not read; only the output is checked.
		new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start().waitFor();
		return new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
	}

	@Test
	void theEditRunsPastTheSupportMatrixToTheWarehouse(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// the database opens on the first query
			Path script = root.resolve("products/dbms/db/i3.script");
			// The replace matches only the seed's exact row text. If the seed row changes, nothing
			// is replaced and the server stays named localhost.
			Files.write(script, new String(Files.readAllBytes(script), StandardCharsets.UTF_8)
					.replace("VALUES(3,1,'localhost','localhost'", "VALUES(3,1,'fp-host','localhost'").getBytes(StandardCharsets.UTF_8));
			StringBuilder warehouse = new StringBuilder("<focalpoint><database><dbms>oracle</dbms><pw_server>db-host</pw_server><port>1521</port>"
					+ "<instance>orcl</instance><userid>pw</userid><manual-schema>true</manual-schema><password>_EncryptI3_X_8269528F972B59B170B82F"
					+ "D28D5CCF79FD5D1088463E367F04006D484DF58E48</password><tablespaces_folder>/u01</tablespaces_folder><use_bigfile_for_tablespaces>"
					+ "false</use_bigfile_for_tablespaces><temp_tbs_name>PW_TEMP</temp_tbs_name><temp_tbs_file>/u01/t.dbf</temp_tbs_file>");
			// The tablespace names keep the kind in lower case here, e.g. PW_tab_large.
			for (String kind : new String[] {"tab_large", "tab_medium", "tab_small", "tab_infra", "tab_sts", "ind_large", "ind_medium", "ind_small"}) {
				warehouse.append("<").append(kind).append("_tbs_name>PW_").append(kind).append("</").append(kind).append("_tbs_name>");
				for (String size : new String[] {"initial", "uniform", "extent"})
					warehouse.append("<").append(kind).append("_").append(size).append("_size>100</").append(kind).append("_").append(size).append("_size>");
			}
			Files.write(root.resolve("products/i3fp/registry/products/pw/focalpoint.xml"),
					warehouse.append("</database></focalpoint>").toString().getBytes(StandardCharsets.UTF_8));

			// Without the rerun flag, the collection stops at the warehouse database check.
			String out = edit(root);
			assertTrue(out.contains("EntryPwDbVerify") && out.contains("unable to connect to the PW database"), out);
			// With component-still-active, the installers run up to the warehouse's commit, where
			// the pool mismatch stops them.
			out = edit(root, "component-still-active=true");
			assertTrue(out.contains("COMMIT_INSTALL_FOCAL") && out.contains("connection pool pw exists with different parameters"), out);
		} finally {
			listener.stop();
		}
	}
}
