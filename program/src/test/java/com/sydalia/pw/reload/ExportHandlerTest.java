/*
 * Runs ExportHandler as a child JVM on a copy of the installed root and inspects the control file
 * and the gzipped .dat output. The first test then deletes the outputs and marks one table failed
 * to show that only that table is exported again. The second test feeds an export into a second
 * root through ImportHandler and reads the result back over JDBC.
 */
package com.sydalia.pw.reload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The warehouse reload's export as its main starts it, from a copy of the installed root: each
 * warehouse table of the shipped definitions (DDML) that holds rows is unloaded through the
 * unloader into DIR/TABLE_00000.dat (gzipped) and recorded in products/pw/etc/reload_control.xml; a
 * later run, by the shipped list products/pw/etc/unload_tables.xml, leaves the tables recorded
 * "export ok" alone and exports a failed one again. ImportHandler loads such an export into another
 * root.
 */
class ExportHandlerTest {

	@TempDir
	Path root;

	/**
	 * The command is the five fixed launch parts followed by the handler's arguments; the returned
	 * value is the process exit code, and inheritIO shows the handler's output on the test
	 * console.
	 */
	private int export(String... args) throws Exception {
		String[] command = new String[5 + args.length];
		System.arraycopy(new String[] { System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), ExportHandler.class.getName() }, 0, command, 0, 5);
		System.arraycopy(args, 0, command, 5, args.length);
		return new ProcessBuilder(command).directory(root.toFile()).inheritIO().start().waitFor();
	}

	private String read(String file) throws Exception {
		// Trimmed so that trailing whitespace does not matter when the control file is compared
		// again later.
		return new String(Files.readAllBytes(root.resolve(file)), StandardCharsets.UTF_8).trim();
	}

	/**
	 * Reads the whole gzip file into memory; the loop ends when read returns -1.
	 */
	private String unzip(String file) throws Exception {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (InputStream in = new GZIPInputStream(Files.newInputStream(root.resolve(file)))) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				text.write(buffer, 0, n);
		}
		return new String(text.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	void exportsTheWarehouseTablesWithRowsAndRetriesOnlyAFailedOne() throws Exception {
		InstalledRoot.copy(root);
		Files.createDirectories(root.resolve("exp"));
		// The first run passes "ALL"; the second run passes only the folder and so relies on the
		// shipped table list and the control file.
		assertEquals(0, export("exp/", "ALL"));
		String control = read("products/pw/etc/reload_control.xml");
		assertTrue(control.contains("<table name=\"PW_PWIP_INSTANCE_PARAM\"><export-status value=\"export ok\" /></table>")
				&& control.contains("<table name=\"PW_PWSP_SIZE_PREDICTION\"><export-status value=\"export ok\" /></table>"), control);
		String params = unzip("exp/PW_PWIP_INSTANCE_PARAM_00000.dat");
		assertTrue(params.contains("<column>PWIP_PARAM_NAME</column>") && params.contains("<row><![CDATA[112^214RETENTION-DAYS^110^1230^]]></row>"), params);

		// Both outputs are deleted so that the second run's files show exactly which tables it
		// exported again.
		Files.delete(root.resolve("exp/PW_PWIP_INSTANCE_PARAM_00000.dat"));
		Files.delete(root.resolve("exp/PW_PWSP_SIZE_PREDICTION_00000.dat"));
		// Only PW_PWIP_INSTANCE_PARAM is switched to "export failed"; PW_PWSP_SIZE_PREDICTION
		// stays "export ok".
		Files.write(root.resolve("products/pw/etc/reload_control.xml"),
				control.replace("PW_PWIP_INSTANCE_PARAM\"><export-status value=\"export ok", "PW_PWIP_INSTANCE_PARAM\"><export-status value=\"export failed")
						.getBytes(StandardCharsets.UTF_8));
		assertEquals(0, export("exp/"));
		// After the rerun the control file is back to its first content, so the failed table has
		// been recorded "export ok" again.
		assertEquals(control, read("products/pw/etc/reload_control.xml"));
		assertTrue(Files.exists(root.resolve("exp/PW_PWIP_INSTANCE_PARAM_00000.dat")));
		assertFalse(Files.exists(root.resolve("exp/PW_PWSP_SIZE_PREDICTION_00000.dat")), "a table exported ok is left alone");
	}

	@Test
	void anExportIsImportedIntoAnotherRoot(@TempDir Path other) throws Exception {
		InstalledRoot.copy(root);
		Files.createDirectories(root.resolve("exp"));
		// The export folder is given as an absolute path because the control file is copied into
		// the other root, and that root's import reads the export from it.
		assertEquals(0, export(root.resolve("exp") + "/", "ALL"));
		// the other root lacks the instance parameters and keeps what is loaded into it
		InstalledRoot.copy(other);
		// Removes the instance parameters' INSERT lines from the HSQLDB script, so the rows
		// counted below can only have come from the import.
		Path script = other.resolve("products/dbms/db/i3.script");
		Files.write(script, new String(Files.readAllBytes(script), StandardCharsets.UTF_8)
				.replaceAll("INSERT INTO PW_PWIP_INSTANCE_PARAM .*\\n", "").getBytes(StandardCharsets.UTF_8));
		// Swaps the read-only setting for write_delay=false and lock_file=false, so the pool can
		// write and each write reaches the database files at once.
		Path pools = other.resolve("products/i3fp/registry/connection-pools/jdbc.xml");
		Files.write(pools, new String(Files.readAllBytes(pools), StandardCharsets.UTF_8)
				.replace("files_readonly=true", "hsqldb.write_delay=false;hsqldb.lock_file=false").getBytes(StandardCharsets.UTF_8));
		// The copied control file tells ImportHandler which tables were exported ok and where
		// their files are.
		Files.copy(root.resolve("products/pw/etc/reload_control.xml"), other.resolve("products/pw/etc/reload_control.xml"));

		InstalledRoot.run(other, ImportHandler.class);
		assertTrue(new String(Files.readAllBytes(other.resolve("products/pw/etc/reload_control.xml")), StandardCharsets.UTF_8)
				.contains("PW_PWIP_INSTANCE_PARAM_00000.dat\"><import-status value=\"import ok\" />"));
		// Opens the database read-only with shutdown=true, so it is closed when the connection
		// closes; the import must leave 4 rows, with "Weekly" as the largest value.
		try (Connection db = DriverManager.getConnection("jdbc:hsqldb:file:" + other + "/products/dbms/db/i3;files_readonly=true;shutdown=true", "SA", "");
				ResultSet rows = db.createStatement().executeQuery("SELECT COUNT(*), MAX(PWIP_PARAM_VALUE) FROM PW_PWIP_INSTANCE_PARAM")) {
			rows.next();
			assertEquals(4, rows.getInt(1));
			assertEquals("Weekly", rows.getString(2));
		}
	}
}
