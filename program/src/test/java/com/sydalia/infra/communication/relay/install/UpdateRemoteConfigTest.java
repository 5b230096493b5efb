/*
 * Runs UpdateRemoteConfig's main against a copy of the shipped site configuration placed in a
 * temporary root. It then checks that the rewritten file holds the loopback address, the port
 * given on the command line and the focal-point flag.
 */
package com.sydalia.infra.communication.relay.install;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateRemoteConfigTest {

	@TempDir
	Path root;

	@Test
	void pointsTheSiteConfigurationAtThisMachineOnTheGivenPort() throws Exception {
		Path config = root.resolve("infra/listener/etc/i3fp.xml");
		Files.createDirectories(config.getParent());
		// The source path is relative to the working directory, so the test only finds the shipped
		// file when run from the module folder.
		Files.copy(Paths.get("../002_sydalia/src/main/i3root/infra/listener/etc/i3fp.xml"), config);
		String before = CommunicationRootFolder.getRootFolder();
		try {
			CommunicationRootFolder.setRootFolder(root.toString());
			CommunicationConsts.reset();
			// The global root folder is switched to the temporary root and the constants are reset
			// so that main reads and writes the copy.
			UpdateRemoteConfig.main(new String[] {"-port", "47999"});
		} finally {
			// The root folder is restored and the constants and cached site parameters are cleared
			// in finally, so later code does not keep reading this temporary configuration.
			CommunicationRootFolder.setRootFolder(before);
			CommunicationConsts.reset();
			SiteConfigParms.clearCache();
		}
		String updated = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
		assertTrue(updated.contains("<address>127.0.0.1</address>") && updated.contains("<port>47999</port>"), updated);
		assertTrue(updated.contains("<is-i3fp>true</is-i3fp>"), updated);
	}
}
