/*
 * Starts a listener and then a focal services point as child JVMs on one copied installed root,
 * which the whole class shares. Before either starts, report 500 is seeded on tier 1: its database
 * rows, its xls file and its user-defined report file. Each test then runs the CLI's copy action
 * in a third JVM against the running pair and reads the files it writes. Copies land on tier 2
 * under id 100000. The point is stopped before the listener.
 */
package com.sydalia.fs.util.fsExportImport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.fs.fp.ForesightFocalPointMain;
import com.sydalia.infra.cli.CliScript;
import com.sydalia.infra.ba.ListenerJavaMain;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CLI's fs-copy-foresight-custom-report (DriverCopyForesightUdr) run from a copy of the
 * installed root whose listener and focal services point run: UserDefinedReport has the focal
 * services point export a user-defined report of Production's Database tier (fs-export-import),
 * brings the zip over and has it imported into Test's Database tier.
 */
class CopyForesightUdrTest {

	@TempDir
	static Path root;
	static Process listener;
	static Process foresight;

	@BeforeAll
	static void startTheListenerAndTheFocalServicesPoint() throws Exception {
		// The port is chosen first and handed to the copy, so that the wait below knows which port
		// the listener will open.
		int port = InstalledRoot.freePort();
		InstalledRoot.copy(root, port);
		Path script = root.resolve("products/dbms/db/i3.script");
		// the report, made with the user-defined report wizard on tier 1
		String seed = new String(Files.readAllBytes(script), StandardCharsets.UTF_8)
				+ "INSERT INTO PS_FSRP_REPORTS VALUES(500,'My Db Report','My Db Report','jasper',2,'F','2026-12-01 06:00:00','server_cpu',3)\n"
				+ "INSERT INTO PS_FSRS_REPORT_SCHEDULING VALUES(500,1,NULL,NULL,0,'','T','WAITING','F',NULL,'F',1,2,0,0,6,0,0,NULL)\n"
				+ "INSERT INTO PS_FSPV_PARAMETER_VALUES VALUES(8,'New',500,1,'My Db Report',NULL)\n"
				+ "INSERT INTO PS_FSRG_REPORT_PARAM_GROUPS VALUES(500,'New')\n";
		// The seed must be written before either process starts; each appended statement ends with
		// a line break.
		Files.write(script, seed.getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(root.resolve("distribution/foresight/xls"));
		// The file name pairs tier and report, 1_500; the copy test expects the same content under
		// 2_100000.
		Files.write(root.resolve("distribution/foresight/xls/1_500.xls"), "xls".getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(root.resolve("products/foresight/etc/reports/udr/storage"));
		// The query is marked as not updated manually; the copy test expects no query element in
		// the written file.
		Files.write(root.resolve("products/foresight/etc/reports/udr/storage/1_500.xml"), ("<report name=\"My Db Report\"><subreport>"
				+ "<query updated_manually=\"false\">SELECT 1</query></subreport></report>").getBytes(StandardCharsets.UTF_8));
		listener = java(ListenerJavaMain.class.getName()).redirectOutput(root.resolve("listener.out").toFile()).start();
		// Polls the loopback port every 100 ms, for at most 600 tries (about a minute), and fails
		// at once if the listener process has ended.
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				break;
			} catch (Exception notYet) {
				assertTrue(listener.isAlive() && tries < 600, "listener did not start");
				Thread.sleep(100);
			}
		}
		foresight = java(ForesightFocalPointMain.class.getName()).redirectOutput(root.resolve("foresight.out").toFile()).start();
		// The appearance of port_FS.xml is taken as the point being up, with the same minute-long
		// bound and early failure.
		for (int tries = 0; !Files.exists(root.resolve("infra/listener/etc/port_FS.xml")); tries++) {
			assertTrue(foresight.isAlive() && tries < 600, "the focal services point did not start");
			Thread.sleep(100);
		}
		Thread.sleep(1000);
	}

	@Test
	void theFocalServicesPointStartsItsReportScheduler() throws Exception {
		// The point's own log is read here, not foresight.out, which holds only its console
		// output.
		String out = new String(Files.readAllBytes(root.resolve("logs/foresight.fp.out")), StandardCharsets.UTF_8);
		assertTrue(out.contains("service started"), out);
	}

	@AfterAll
	static void stop() throws Exception {
		// Each process is waited for after destroy(), so none is still running when the temporary
		// root is removed.
		foresight.destroy();
		foresight.waitFor();
		listener.destroy();
		listener.waitFor();
	}

	/**
	 * Every child runs this JVM's java with its class path and I3_ROOT_FOLDER set to ".". The
	 * working directory is the copied root, so that relative root points at it. Error output is
	 * merged into standard output.
	 */
	private static ProcessBuilder java(String main, String... arguments) {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.",
				"-cp", System.getProperty("java.class.path"), main));
		command.addAll(Arrays.asList(arguments));
		return new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true);
	}

	/** Runs the copy of the named report; returns the exit code, then the output. */
	private static String[] copy(String report) throws Exception {
		// The output file is made inside the root, so it goes away with it.
		Path out = Files.createTempFile(root, "cli", ".out");
		// Source and destination are named by environment and tier name, Production to Test, with
		// the Database tier on both sides.
		Process cli = java(CliScript.class.getName(), "-action", "fs-copy-foresight-custom-report", "-parameter", "source-environment=Production",
				"-parameter", "source-apptier=Database", "-parameter", "source-report=" + report, "-parameter", "destination-environment=Test",
				"-parameter", "destination-apptier=Database", "-i3-user", "admin", "-i3-clear-password", "admin").redirectOutput(out.toFile()).start();
		int exit = cli.waitFor();
		return new String[] {Integer.toString(exit), new String(Files.readAllBytes(out), StandardCharsets.UTF_8)};
	}

	@Test
	void copiesTheReportIntoTheOtherEnvironmentsTier() throws Exception {
		String[] result = copy("My Db Report");
		// The CLI's output is given as the failure message, so a failed copy shows why.
		assertEquals("0", result[0], result[1]);
		assertEquals("xls", new String(Files.readAllBytes(root.resolve("distribution/foresight/xls/2_100000.xls")), StandardCharsets.UTF_8));
		String udr = new String(Files.readAllBytes(root.resolve("products/foresight/etc/reports/udr/storage/2_100000.xml")), StandardCharsets.UTF_8);
		// the query that the wizard made is left out, for the target to make its own
		assertTrue(udr.contains("<subreport") && !udr.contains("<query"), udr);
	}

	@Test
	void refusesAReportThatTheSourceTierDoesNotHold() throws Exception {
		String[] result = copy("No Such Report");
		assertFalse("0".equals(result[0]), result[1]);
		// The refusal is recognised by this code appearing in the CLI's output.
		assertTrue(result[1].contains("2520122"), result[1]);
	}
}
