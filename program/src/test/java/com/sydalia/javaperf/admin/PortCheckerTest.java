/*
 * Checks PortChecker's run_main against a loopback socket, both while it listens and after it is
 * closed. The host and port are given either as options or through XPath expressions into an XML
 * file. It also checks the exit status of a run that names no port, run in its own JVM.
 */
package com.sydalia.javaperf.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PortCheckerTest {

	@Test
	void tellsWhetherAPortListens(@TempDir File dir) throws Exception {
		int port;
		try (ServerSocket server = new ServerSocket(0)) {
			port = server.getLocalPort();
			assertTrue(PortChecker.run_main(new String[] {"-h", "localhost", "-p", String.valueOf(port)}));

			File xml = new File(dir, "collector.xml");
			try (FileWriter out = new FileWriter(xml)) {
				out.write("<collector><host>localhost</host><port>" + port + "</port></collector>");
			}
			// In this form, the host and port come from the file at the -u URI, read with the -xh
			// and -xp expressions.
			assertTrue(PortChecker.run_main(new String[] {"-u", xml.toURI().toString(), "-xh", "string(/collector/host)",
					"-xp", "string(/collector/port)"}));
		}
		// The try block has closed the socket by now, so the same port no longer answers and the
		// result is false.
		assertFalse(PortChecker.run_main(new String[] {"-h", "localhost", "-p", String.valueOf(port)}));
	}

	/** Exit status 1 means alive, so a missing port must end as a bad option (-1). */
	@Test
	void failsWithoutAPort() throws Exception {
		// An exit status of -1 shows up as 255 in the process's exit code.
		assertEquals(255, InstalledHome.run(new String[0], PortChecker.class.getName(), "-h", "localhost")[0]);
	}
}
