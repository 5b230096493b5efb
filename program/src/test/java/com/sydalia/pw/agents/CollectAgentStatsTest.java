package com.sydalia.pw.agents;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.pulse.pulsepoint.MainInformPoint;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The warehouse's agent statistics collection as its main starts it, on a copy of the installed
 * root whose platform listener and pulse point run: it finds in the database the server where the
 * pulse point and the alerts SNMP component are installed, asks that server's listener
 * (in-agents-portdata) for the point's port, and has the point resample the agents' availability
 * and record a row for each instance in PW_PWAA_AGENT_AVAILABILITY: an Oracle instance, whose
 * technology has an Availability indicator, is up while no sample says otherwise; an OS instance is
 * up with 108 statistics rows in the hour before the run (in GMT), down with none. The point also
 * records the instance classifications that the registry maps (products/pw/agent/mappings).
 */
class CollectAgentStatsTest {

	@TempDir
	Path root;

	@Test
	void thePulsePointResamplesTheAgentsThroughThePortItsListenerNames() throws Exception {
		RunningListener listener = new RunningListener(root);
		// the alerts SNMP component, installed beside the pulse point (the shipped root has none), an Availability indicator
		// for Oracle, and two OS instances, the first with statistics rows
		StringBuilder rows = new StringBuilder("INSERT INTO IN_INSTALLATIONS VALUES(5,5,'PUSNM','PF',3,'9.6.3.000',1,1,1,'T','T',"
				+ "'2026-12-01 00:00:00','2026-12-01 00:00:00')\nINSERT INTO PS_PUIN_INDICATORS VALUES(202,1,'Availability','OR','PU','')\n");
		// Only instance 70 gets statistics rows below, so 70 is expected up and 71 down.
		for (int id = 70; id <= 71; id++) {
			rows.append("INSERT INTO IN_INSTANCES VALUES(" + id + "," + id + ",1,'host" + id + "','OS',2,'Linux','T',NULL,NULL,NULL,'F','T',20,'','','','')\n");
		}
		// The rows are in GMT like the collector's window. Nanoseconds are dropped so the
		// timestamp literal has no fraction.
		LocalDateTime gmt = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
		// 108 rows, 30 s apart, go back 30 s to 3240 s (54 minutes), all inside the hour before
		// the run.
		for (int row = 1; row <= 108; row++) {
			rows.append("INSERT INTO PW_OSSS_SRV_STATISTICS_S VALUES('" + Timestamp.valueOf(gmt.minusSeconds(row * 30)) + "',70)\n");
		}
		// Appended to the database script, one SQL statement per line.
		Files.write(root.resolve("products/dbms/db/i3.script"), rows.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		Process point = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), MainInformPoint.class.getName()).directory(root.toFile()).redirectErrorStream(true)
				.redirectOutput(root.resolve("point.out").toFile()).start();
		try {
			Path portFile = root.resolve("infra/listener/etc/port_PU.xml");
			// the file is there before its port is written into it
			for (int tries = 0; tries < 600 && !(Files.exists(portFile) && new String(Files.readAllBytes(portFile), StandardCharsets.UTF_8).contains("</port>")); tries++) {
				Thread.sleep(100);
			}
			// If the wait timed out without a port, find() fails the assertion below.
			Matcher port = Pattern.compile("<port>(\\d+)</port>").matcher(new String(Files.readAllBytes(portFile), StandardCharsets.UTF_8));
			assertTrue(port.find());
			String output = InstalledRoot.run(root, CollectAgentStats.class);
			// The collector must have used the root listener's port and the port the point wrote
			// into port_PU.xml.
			assertTrue(output.contains("m_port = localhost   " + listener.port) && output.contains("fecthed port from PU machine = " + port.group(1))
					&& output.contains("response is success"), output);
			String recorded = new String(Files.readAllBytes(root.resolve("logs/alerts.informpoint.out")), StandardCharsets.UTF_8);
			// 1 means up and 0 down: 70 has rows and 71 has none.
			for (String instance : new String[] {"1 is 1", "60 is 1", "70 is 1", "71 is 0"}) {
				assertTrue(recorded.contains("availability for instance = " + instance + " --"), recorded);
			}
			// neither the availability rows nor the shipped mapping of ORCL to a business unit failed to be written
			assertFalse(recorded.contains("exception block for getdata") || recorded.contains("--in exception block ="), recorded);
		} finally {
			// The point is stopped before the listener it registered with.
			point.destroy();
			point.waitFor();
			listener.stop();
		}
	}
}
