package com.sydalia.pulse.pulsefocal.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.RunningListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The alerts verification report, by its main in a JVM of its own on a copy of the installed root
 * whose platform listener runs: a disabled metric, the metrics not sampled yet and the metrics of an
 * instance in a planned downtime, then the InformPoints with their nodes and the summary.
 */
class BuildSupportTest {

	@Test
	void reportsTheMetricsThatAreNotSampledAndWhy(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// APPEND adds rows to the copied seed script, so the child's database starts with
			// metric 102 disabled and a downtime window around the present.
			Files.write(root.resolve("products/dbms/db/i3.script"),
					("INSERT INTO MN_PUIS_INDICATOR_SETTINGS VALUES(1,102,'N',0,'60','3600','0','F','80','90','0','','')\n"
							+ "INSERT INTO PS_INDC_DOWNTIME_CALENDAR VALUES(1,2,'2020-01-01 00:00:00','2099-01-01 00:00:00','2020-01-01 00:00:00','2020-01-01 00:00:00','F')\n").getBytes(),
					StandardOpenOption.APPEND);
			// A JVM of its own with the root as working directory and I3_ROOT_FOLDER ".", so the
			// report finds the copied root; stderr goes into report.out too.
			Process report = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
					System.getProperty("java.class.path"), BuildSupport.class.getName()).directory(root.toFile()).redirectErrorStream(true)
					.redirectOutput(root.resolve("report.out").toFile()).start();
			// The exit code isn't checked; only the report text is.
			report.waitFor();
			String out = new String(Files.readAllBytes(root.resolve("report.out")), StandardCharsets.UTF_8);
			assertTrue(out.contains("1.1.1 db-host - ORCL (1)\n\n\t\t1.1.1.1 PU\n\t\tPerformance - Buffer hit ratio (102)\n\t\tMetric disabled\n"), out);
			assertTrue(out.contains("2.2.1 app-host - shop-jvm (2)"), out);
			assertTrue(out.contains("(201)\n\t\tPlanned Downtime\n"), out);
			assertTrue(out.contains("\t4.1 localhost\n") && out.contains("\t\tPW (20)\n"), out);
			// Four metrics are not sampled, and two of them are counted again as in a planned
			// downtime.
			assertTrue(out.contains("Number of metrics not sampled - 4\n"), out);
			assertTrue(out.contains("Number of metrics experiencing a planned downtime - 2\n"), out);
		} finally {
			// The listener is stopped even when an assertion fails.
			listener.stop();
		}
	}

	@Test
	void theInformPointsReportPrintsItsHeader() {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			BuildSupportPoints.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString().contains("4. InformPoint configuration - ") && out.toString().contains("Monitoring product name (node ID)"), out.toString());
	}
}
