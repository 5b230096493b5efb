/*
 * Gets the services plug-in's singleton through ServicePlugIn.getInstance and exercises two of its
 * services in this process. The encryption test points the shared communication root at an empty
 * registry under a temporary folder and marks the process as in I3FP before encrypting, then
 * restores both. The copy test writes an old JVM's collector.xml, has JvmCopyServiceImpl write the
 * new JVM's file, and reads it back with ConfigPlugIn to see which values carry over and which
 * take defaults.
 */
package com.sydalia.javaperf.services.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.lib.config.ConfigPlugIn;
import com.sydalia.javaperf.lib.config.JVMConfiguration;
import com.sydalia.javaperf.services.ServiceException;
import com.sydalia.javaperf.services.encryption.EncryptionService;
import com.sydalia.javaperf.services.plugin.encryption.EncryptionServiceImpl;
import com.sydalia.javaperf.services.plugin.jvmcopy.JvmCopyServiceImpl;

import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.CommunicationRootFolder;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The services plug-in, loaded from the build's installed home, encrypting settings as text. */
class ServicePlugInTest {

	/**
	 * A fresh temporary folder for each test, holding the registry in one test and the old and new
	 * homes in the other.
	 */
	@TempDir
	File root;

	@Test
	void theEncryptionServiceGivesBackWhatItEncrypted() throws Exception {
		// the platform's registry, read in this process: empty, so the built-in encryption is current
		String rootBefore = CommunicationRootFolder.getRootFolder();
		new File(root, "products/i3fp/registry").mkdirs();
		CommunicationRootFolder.setRootFolder(root.getAbsolutePath());
		// inI3FP and the root folder are static, so the finally puts both back; otherwise a later
		// test would see this folder's registry.
		CommunicationForI3FP.inI3FP = true;
		try {
			encryptsAndDecrypts();
		} finally {
			CommunicationForI3FP.inI3FP = false;
			CommunicationRootFolder.setRootFolder(rootBefore);
		}
	}

	private void encryptsAndDecrypts() throws Exception {
		EncryptionService service = com.sydalia.javaperf.services.ServicePlugIn.getInstance().getEncryptionService();
		byte[] secret = "jdbc:oracle:thin:@db:1521:orders;password=tiger".getBytes("UTF-8");

		String text = service.encryptBASE64(secret);

		// The encrypted text must not show the password in clear.
		assertFalse(text.contains("tiger"), text);
		// Only Base64 characters and line breaks are allowed, so wrapped output still passes.
		assertTrue(text.matches("[A-Za-z0-9+/=\\r\\n]+"), text);
		// The round trip must give back the exact bytes. decryptBASE64 is called through the
		// implementation class.
		assertArrayEquals(secret, ((EncryptionServiceImpl)service).decryptBASE64(text));
		// a lone character is no Base64
		assertThrows(ServiceException.class, () -> ((EncryptionServiceImpl)service).decryptBASE64("A"));
	}

	@Test
	void theJvmCopyServiceWritesANewJVMsCollectorXmlUnderTheNamesTheAgentReads() throws Exception {
		// The old JVM's folder is root/old/config/jvm1 and the new home is root/new, whose
		// config/jvm1 is made before the copy.
		File old = new File(root, "old/config/jvm1"), home = new File(root, "new");
		old.mkdirs();
		new File(home, "config/jvm1").mkdirs();
		Files.write(new File(old, "collector.xml").toPath(), ("<agent-config><hostname>oldhost</hostname><vendor>WEBLOGIC 8.1</vendor>"
				+ "<memloginterval>999</memloginterval><agginterval>60</agginterval><topnsql>9</topnsql><minSQLThreshold>250</minSQLThreshold>"
				+ "<slaSettings>2000</slaSettings></agent-config>").getBytes("UTF-8"));
		JvmCopyServiceImpl copyService = (JvmCopyServiceImpl) com.sydalia.javaperf.services.ServicePlugIn.getInstance().getJvmCopyService();
		// Writes the new home's config/jvm1/collector.xml, which is read back below.
		copyService.addJvmDirCollectorXml(home.getPath(), "jvm1", new File(root, "old").getPath());

		JVMConfiguration copy = ConfigPlugIn.getInstance().createJVMConfiguration(new File(home, "config/jvm1/collector.xml"), "jvm1");
		assertEquals("oldhost", copy.getHostName());
		assertEquals("WEBLOGIC 8.1", copy.getVendor());
		assertEquals(60, copy.getAggInterval());
		assertEquals(9, copy.getTopNSql());
		assertEquals(250, copy.getMinSQLThreshold());
		assertEquals("2000", copy.getSlaSettings());
		assertEquals(100, copy.getMemCollInterval()); // the admin's default, not carried over
		// 30 is also a default, since the source has no filtering percent.
		assertEquals(30, copy.getFilteringPercent());

		// a source that is no XML gives the defaults
		Files.write(new File(old, "collector.xml").toPath(), "<agent-config>".getBytes("UTF-8"));
		// The same call on a truncated source still yields a readable file, now with defaults: 100
		// for the SQL threshold, 30 for the aggregation interval and an empty vendor.
		copyService.addJvmDirCollectorXml(home.getPath(), "jvm1", new File(root, "old").getPath());
		copy = ConfigPlugIn.getInstance().createJVMConfiguration(new File(home, "config/jvm1/collector.xml"), "jvm1");
		assertEquals(100, copy.getMinSQLThreshold());
		assertEquals(30, copy.getAggInterval());
		assertEquals("", copy.getVendor());
	}
}
