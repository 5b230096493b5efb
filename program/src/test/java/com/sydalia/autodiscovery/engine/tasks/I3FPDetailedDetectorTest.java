package com.sydalia.autodiscovery.engine.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.TreeSet;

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
	static RunningListener listener;

	@BeforeAll
	static void startTheFocalPoint() throws Exception {
		// The platform takes the path of its site file once, from the root of the first user: the
		// shared installed root of the other tests.
		InstalledRoot.use();
		// The site file must exist under the shared root before a listener is started on this
		// class's own copy.
		assertTrue(new java.io.File(SiteConfiguration.I3FP_FILE).exists());
		listener = new RunningListener(root);
		port = listener.port;
	}

	@AfterAll
	static void stopTheFocalPoint() throws Exception {
		listener.stop();
	}

	@Test
	void readsTheServersThatAFocalPointMonitors() throws Exception {
		I3FPDetailedDetector detector = new I3FPDetailedDetector();
		// A TreeSet sorts the names, so the order the listener answers in does not matter.
		assertEquals("[app-host.example, db-host.example, localhost]",
				new TreeSet<String>(detector.getI3FPMonitoredServers("localhost", Integer.toString(port))).toString());
		// This socket is bound but never answers a request, so the detector gets an empty list
		// rather than an exception.
		try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			assertTrue(detector.getI3FPMonitoredServers("localhost", Integer.toString(closed.getLocalPort())).isEmpty(),
					"no focal point listens there");
		}
	}
}
