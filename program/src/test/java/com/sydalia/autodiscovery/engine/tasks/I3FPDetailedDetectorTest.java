package com.sydalia.autodiscovery.engine.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.communication.core.server.ListenerMain;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The discovery engine's detector of a focal point asks the focal point's listener (started by its
 * main on a copy of the installed root, on a free loopback port) for the servers that it monitors.
 */
class I3FPDetailedDetectorTest {

	@TempDir
	static Path root;
	static int port;
	static Process focalPoint;

	@BeforeAll
	static void startTheFocalPoint() throws Exception {
		// The platform takes the path of its site file once, from the root of the first user: the
		// shared installed root of the other tests.
		InstalledRoot.use();
		assertTrue(new java.io.File(SiteConfiguration.I3FP_FILE).exists());
		Path shipped = Paths.get("../002_sydalia/src/main/i3root");
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, root.resolve(shipped.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		for (String config : new String[] {"infra/listener/etc/i3fp.xml", "infra/listener/etc/listener_ports.xml"}) {
			Path file = root.resolve(config);
			Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("47011", Integer.toString(port))
					.getBytes(StandardCharsets.UTF_8));
		}
		focalPoint = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), ListenerMain.class.getName()).directory(root.toFile())
				.redirectErrorStream(true).redirectOutput(root.resolve("listener.out").toFile()).start();
		System.setProperty(CommunicationConsts.ROOT_FOLDER_PROPERTY, root.toString());
		CommunicationRootFolder.setRootFolder(root.toString());
		CommunicationConsts.reset();
		SiteConfigParms.clearCache();
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (Exception notYet) {
				assertTrue(focalPoint.isAlive() && tries < 600, "listener did not start");
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopTheFocalPoint() throws Exception {
		focalPoint.destroy();
		focalPoint.waitFor();
		InstalledRoot.use();
	}

	@Test
	void readsTheServersThatAFocalPointMonitors() throws Exception {
		I3FPDetailedDetector detector = new I3FPDetailedDetector();
		assertEquals("[app-host.example, db-host.example]",
				new TreeSet<String>(detector.getI3FPMonitoredServers("localhost", Integer.toString(port))).toString());
		try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			assertTrue(detector.getI3FPMonitoredServers("localhost", Integer.toString(closed.getLocalPort())).isEmpty(),
					"no focal point listens there");
		}
	}
}
