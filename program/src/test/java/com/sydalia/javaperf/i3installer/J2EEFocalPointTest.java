/*
 * Runs the focal point installer in a child JVM on a fake installation and checks the files it
 * fills in, the script it calls, and the requests it sends to a running archive agent. home sets
 * up the i3 and j2ee fields and their logs folders, so each test calls it first. In the second
 * test a loopback ServerSocket plays the archive agent. Its port is written into ArchiveAgent.xml,
 * and a background task accepts two connections and joins their lines.
 */
package com.sydalia.javaperf.i3installer;

import static com.sydalia.javaperf.i3installer.PatchUpdateTest.read;
import static com.sydalia.javaperf.i3installer.PatchUpdateTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J2EEFocalPointTest {

	@TempDir
	File temp;

	private File i3;
	private File j2ee;

	private void home() throws Exception {
		i3 = new File(temp, "i3").getCanonicalFile();
		j2ee = new File(i3, "products/j2ee");
		new File(i3, "logs").mkdirs();
		new File(j2ee, "logs").mkdirs();
	}

	@Test
	void installsTheFocalPoint() throws Exception {
		home();
		File permissions = write(j2ee, "bin/setStartPermissions.sh", "#!/bin/sh\nENABLE_COLLECTOR=0\nENABLE_FOCALPOINT=0\n");
		// #I3_INSTALL_DIR# becomes i3 with a trailing slash, and #MEM_PERF_OPTION# becomes an
		// option element.
		File init = write(j2ee, "bin/psje_fp_init.xml", "<init i3=\"#I3_INSTALL_DIR#\">#MEM_PERF_OPTION#</init>\n");
		// The cache placeholder becomes cache/ehcache_data under the j2ee folder.
		File cache = write(j2ee, "config/ehcache.xml", "<diskStore path=\"#IA_CACHE_DATA_DIR#\"/>\n");
		File calls = new File(temp, "calls.log");
		InstallerRun.recordingScript(j2ee, "bin/updatePassword.sh", calls);

		InstallerRun run = InstallerRun.run(temp, "INSTALL_HOME " + i3 + "\n", J2EEFocalPoint.class);

		assertTrue(run.output.contains("+ 100 100 Cleanup END Installation Complete"), run.output);
		assertEquals("updatePassword -o db -p indepth\n", read(calls));
		assertTrue(read(permissions).contains("ENABLE_FOCALPOINT=1"));
		assertEquals("<init i3=\"" + i3 + "/\"><option>-XX:MaxPermSize=128m</option></init>\n", read(init));
		assertEquals("<diskStore path=\"" + j2ee + "/cache/ehcache_data\"/>\n", read(cache));
		assertTrue(new File(j2ee, "cache/smartune").isDirectory());
	}

	@Test
	void addsACollectorToTheRunningArchiveAgent() throws Exception {
		home();
		// Port 0 picks a free port on the loopback address, with a backlog of 5.
		try (ServerSocket archiveAgent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			write(j2ee, "config/ArchiveAgent.xml", "<archive-agent><listen-port>" + archiveAgent.getLocalPort() + "</listen-port></archive-agent>");
			// Accepts two connections and reads each to its end, adding a | after every line.
			// requests.get() returns only after both connections have closed.
			CompletableFuture<String> requests = CompletableFuture.supplyAsync(() -> {
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < 2; i++) {
					try (Socket socket = archiveAgent.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
						for (String line; (line = in.readLine()) != null;) {
							text.append(line).append('|');
						}
					} catch (Exception e) {
						// accept and readLine throw checked exceptions, which the supplier must
						// wrap.
						throw new IllegalStateException(e);
					}
				}
				return text.toString();
			});

			// x comes before the port option, and that option's port is sent with COLLECTOR_HOST.
			InstallerRun run = InstallerRun.run(temp, "INSTALL_HOME " + i3 + "\nCOLLECTOR_HOST host2\n", J2EEFocalPoint.class,
				"x", "-ArchiveAgentPortForCollector=20800");

			assertTrue(run.output.contains("+ 100 100 addCollector END"), run.output);
			// The first connection carries Ping. The second carries AddCollector, then host2 with
			// the port from the option.
			assertEquals("Ping|AddCollector|host2:20800|", requests.get());
		}
	}
}
