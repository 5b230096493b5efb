/*
 * Builds a root from the shipped files, writes gzipped exports for three tables plus a control
 * file, runs ImportHandler as a child JVM, and compares the rewritten control file as a whole. The
 * expected text records the rules under test: a file already marked "import ok" gets no new entry,
 * a table not exported ok gets no file entries, and each newly loaded file gets its own import
 * status, either ok or failed.
 */
package com.sydalia.pw.reload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The warehouse reload's import as its main starts it, from a copy of the installed root: it loads
 * the exported .dat files of each table that the control file marks "export ok", through the
 * loader into the "pw" pool, by the shipped warehouse table definitions (DDML), and writes each
 * file's import status back to the control file.
 */
class ImportHandlerTest {

	@TempDir
	Path root;

	/**
	 * Creates the parent folders first; createDirectories returns that folder, and the file name
	 * is resolved against it.
	 */
	private void write(String file, String text) throws Exception {
		Files.write(Files.createDirectories(root.resolve(file).getParent()).resolve(root.resolve(file).getFileName()),
				text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes one gzipped rowset for the given table with the four instance-parameter columns
	 * whatever the table is, adding one CDATA row per argument; with no rows it writes an empty
	 * rowset.
	 */
	private void export(String file, String table, String... rows) throws Exception {
		StringBuilder rowset = new StringBuilder("<rowsets connection-pool=\"pw\"><rowset object=\"" + table
				+ "\" single-inserts=\"true\"><columns><column>PWIP_PWSE_ID</column><column>PWIP_PARAM_NAME</column>"
				+ "<column>PWIP_INCE_ID</column><column>PWIP_PARAM_VALUE</column></columns>");
		for (String row : rows)
			rowset.append("<row><![CDATA[").append(row).append("]]></row>");
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(root.resolve(file)))) {
			out.write(rowset.append("</rowset></rowsets>").toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	void importsTheExportedFilesOfTheTablesExportedOkAndRecordsEachFile() throws Exception {
		// A relative path, resolved against the working directory the tests run in.
		Path shipped = Paths.get("../002_sydalia/src/main/i3root");
		try (Stream<Path> files = Files.walk(shipped)) {
			// Copies files only, re-creating each one's relative folder under root.
			for (Path file : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(file))
					Files.copy(file, Files.createDirectories(root.resolve(shipped.relativize(file).toString()).getParent())
							.resolve(file.getFileName()));
		}
		// Not a gzip export; because the control file already marks it "import ok", the expected
		// result leaves its entry as it is.
		write("exp/pw_pwip_instance_param_2.dat", "loaded by an earlier run");
		export("exp/pw_pwip_instance_param_1.dat", "PW_PWIP_INSTANCE_PARAM", "111^19retention^117^1230^", "111^16sample^117^115^");
		// Uses the instance-parameter columns for the size-prediction table, so this file's import
		// is expected to be recorded "import failed".
		export("exp/pw_pwsp_size_prediction_1.dat", "PW_PWSP_SIZE_PREDICTION", "111^19retention^117^1230^");
		// Its table is marked "export failed", so the expected control file gets no entry for this
		// file.
		export("exp/pw_pwjh_job_history_1.dat", "PW_PWJH_JOB_HISTORY");
		String control = "<tables><PATH value=\"exp/\" />"
				+ "<table name=\"PW_PWIP_INSTANCE_PARAM\"><export-status value=\"export ok\" />"
				+ "<file name=\"exp/pw_pwip_instance_param_2.dat\"><import-status value=\"import ok\" /></file></table>"
				+ "<table name=\"PW_PWSP_SIZE_PREDICTION\"><export-status value=\"export ok\" /></table>"
				+ "<table name=\"PW_PWJH_JOB_HISTORY\"><export-status value=\"export failed\" /></table></tables>";
		write("products/pw/etc/reload_control.xml", control);

		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), ImportHandler.class.getName()).directory(root.toFile()).inheritIO().start();
		// The process still exits with 0 although one file fails to import.
		assertEquals(0, process.waitFor());
		// The expected text is the XML declaration plus the control file with two file entries
		// added; carriage returns are removed so that line endings do not matter.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + control
				.replace("</file></table>", "</file><file name=\"exp/pw_pwip_instance_param_1.dat\"><import-status value=\"import ok\" /></file></table>")
				.replace("\"export ok\" /></table>", "\"export ok\" /><file name=\"exp/pw_pwsp_size_prediction_1.dat\">"
						+ "<import-status value=\"import failed\" /></file></table>"),
				new String(Files.readAllBytes(root.resolve("products/pw/etc/reload_control.xml")), StandardCharsets.UTF_8).trim()
						.replace("\r", ""), "the size predictions' file names columns of another table");
	}
}
