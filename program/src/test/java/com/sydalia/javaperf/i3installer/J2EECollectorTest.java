/*
 * Runs the collector and focal point installer mains in child JVMs on a fake installation under
 * temp/i3. It checks the files they edit, the scripts they call, and the errors they report.
 * Settings reach the installer as key-value lines on standard input. The first test installs a
 * collector and then shows that a focal point install on the same home is refused. The other tests
 * check input that the installer rejects.
 */
package com.sydalia.javaperf.i3installer;

import static com.sydalia.javaperf.i3installer.PatchUpdateTest.read;
import static com.sydalia.javaperf.i3installer.PatchUpdateTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class J2EECollectorTest {

	@TempDir
	File temp;

	@Test
	void installsTheCollectorAndAddsTheClusteredServer() throws Exception {
		File i3 = new File(temp, "i3").getCanonicalFile();
		File j2ee = new File(i3, "products/j2ee");
		new File(i3, "logs").mkdirs();
		new File(j2ee, "logs").mkdirs();
		// Both flags start at 0, and the collector install must switch ENABLE_COLLECTOR to 1.
		File permissions = write(j2ee, "bin/setStartPermissions.sh", "#!/bin/sh\nENABLE_COLLECTOR=0\nENABLE_FOCALPOINT=0\n");
		// The placeholder must become the j2ee folder.
		File init = write(j2ee, "bin/psje_j2c_init.xml", "<init home=\"#IA_INSTALL_DIR#\"/>\n");
		File collector = write(j2ee, "config/collector.xml", "<collector host=\"localhost\"/>\n");
		// The local machine name that takes the place of localhost in collector.xml.
		write(i3, "infra/listener/etc/i3fp.xml", "<i3fp><local-machine>host7</local-machine></i3fp>");
		// An empty batch file that the install must delete.
		File windowsOnly = write(j2ee, "bin/psje_install_col.bat", "");
		File calls = new File(temp, "calls.log");
		InstallerRun.recordingScript(j2ee, "bin/adminIndepthJ2EE.sh", calls);
		InstallerRun.recordingScript(j2ee, "bin/startCollector.sh", calls);

		// JVM_ID ends in _TEMPLATE, yet the logged addServer call shows node1 with the vendor in
		// upper case and the version as given.
		InstallerRun run = InstallerRun.run(temp, "INSTALL_HOME " + i3 + "\nJVM_ID node1_TEMPLATE\nTYPE JECOL\n"
			+ "APP_SERVER_VENDOR weblogic\nAPP_SERVER_VERSION 8.1\n", J2EECollector.class);

		assertTrue(run.output.contains("+ 100 100 Cleanup END Installation Complete"), run.output);
		// adminIndepthJ2EE is called before startCollector, each once.
		assertEquals("adminIndepthJ2EE node1 addServer WEBLOGIC 8.1\nstartCollector\n", read(calls));
		assertTrue(read(permissions).contains("ENABLE_COLLECTOR=1"));
		assertEquals("<init home=\"" + j2ee + "\"/>\n", read(init));
		assertEquals("<collector host=\"host7\"/>\n", read(collector));
		assertFalse(windowsOnly.exists());
		// a focal point may not join a machine that has a collector
		run = InstallerRun.run(temp, "INSTALL_HOME " + i3 + "\n", J2EEFocalPoint.class);
		assertTrue(run.output.contains("4129:A Collector has already been installed on this machine."), run.output);
	}

	@Test
	void aCollectorTypeInLowerCaseStillNeedsTheServerVendor() throws Exception {
		File i3 = new File(temp, "i3").getCanonicalFile();
		new File(i3, "logs").mkdirs();
		new File(i3, "products/j2ee/logs").mkdirs();

		// TYPE is lower case and APP_SERVER_VENDOR is absent, and the run must still report the
		// 4110 error.
		InstallerRun run = InstallerRun.run(temp, "INSTALL_HOME " + i3 + "\nJVM_ID node1\nTYPE jecol\n", J2EECollector.class);

		assertTrue(run.output.contains("4110:"), run.output);
	}

	@Test
	void reportsAnInstallHomeThatIsNoFolderAndEndsCleanly() throws Exception {
		// The INSTALL_HOME given does not exist.
		InstallerRun run = InstallerRun.run(temp, "INSTALL_HOME " + new File(temp, "missing") + "\n", J2EECollector.class);

		// The run reports the bad parameter yet still exits with 0 and no NullPointerException.
		assertEquals(0, run.exitCode, run.output);
		assertTrue(run.output.contains("4106:Install_Home parameter is not valid."), run.output);
		assertFalse(run.output.contains("NullPointerException"), run.output);
	}
}
