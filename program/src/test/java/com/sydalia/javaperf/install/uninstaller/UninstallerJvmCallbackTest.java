/*
 * Runs the UninstallerJvmCallback type of the command-line agent twice against one temporary home.
 * Without config/ui.xml the agent prints FAIL with error 4100, and its parameter is the
 * file-not-found message naming ui.xml. Once ui.xml names a local listening socket as the archive
 * agent, the agent prints +OK. The test then reads what was sent: the Uninstall command, then the
 * host, instance id and JVM name, one per line.
 */
package com.sydalia.javaperf.install.uninstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.install.I3CmdLineAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The uninstaller's call back to the archive agent, run through the command-line agent: it sends
 * the agent named by the home's ui.xml the JVM to uninstall; without ui.xml it reports the error.
 */
class UninstallerJvmCallbackTest {

	@TempDir
	Path home;

	@Test
	void sendsTheUninstallCommandToTheArchiveAgent() throws Exception {
		Files.createSymbolicLink(home.resolve("installed"), new File(System.getProperty("indepth.j2ee.home"), "installed").toPath().toAbsolutePath());
		Files.write(Files.createDirectories(home.resolve("install/config")).resolve("InstallerResources.xml"), "<resources/>".getBytes(StandardCharsets.UTF_8));
		String[] options = {"-Dindepth.j2ee.home=" + home};
		String[] arguments = {"-type", "UninstallerJvmCallback", "-HOST_NAME", "host1", "-INSTANCE_ID", "12", "-INSTANCE_NAME", "app1"};
		// Only the config folder is created, so ui.xml is still missing for the first run.
		Path ui = Files.createDirectories(home.resolve("config")).resolve("ui.xml");
		assertTrue(((String) InstalledHome.run(options, I3CmdLineAgent.class.getName(), arguments)[1]).contains("+FAIL\n+4100:%ERROR_MESSAGE%\n+PARAM ERROR_MESSAGE=" + ui + " (No such file or directory)\n"));

		// Port 0 lets the system pick a free port. A backlog of one holds the single connection
		// expected, and binding to loopback matches the host localhost written into ui.xml.
		try (ServerSocket archiveAgent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Files.write(ui, ("<UIConfiguration><ArchiveAgent><host>localhost</host><port>" + archiveAgent.getLocalPort()
				+ "</port></ArchiveAgent></UIConfiguration>").getBytes(StandardCharsets.UTF_8));

			Object[] run = InstalledHome.run(options, I3CmdLineAgent.class.getName(), arguments);

			// The connection is accepted only after the run has returned. Until then the queued
			// connection and the bytes sent on it wait in the socket's backlog and buffers.
			assertTrue(((String) run[1]).endsWith("+OK\n"), (String) run[1]);
			try (Socket command = archiveAgent.accept()) {
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				InputStream in = command.getInputStream();
				// Bytes are read until end of stream, which comes once the agent has closed its
				// side.
				for (int b; (b = in.read()) >= 0;) received.write(b);
				assertEquals("Uninstall\n-hostname host1\n-instanceid 12\n-jvmid app1\n", received.toString("UTF-8"));
			}
		}
	}
}
