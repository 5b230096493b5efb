package com.sydalia.javaperf.j2c.infra.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The collector's platform tool sets a registry value through the focal point's listener, which
 * writes it into its registry; an unknown command is reported and changes nothing.
 */
class InfraUtilsTest {

	@Test
	void setsARegistryValueOnTheFocalPoint(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			Path settings = root.resolve("products/i3fp/registry/products/infrastructure/setup/settings.xml");
			String path = "/registry/products/infrastructure/setup/settings/show-cluster-template";
			InfraUtils.main(new String[] {"setRegistry", path, "true"});
			assertTrue(new String(Files.readAllBytes(settings), StandardCharsets.UTF_8).contains("<show-cluster-template>false<"));

			InfraUtils.main(new String[] {"setRegistryValue", path, "true"});
			assertTrue(new String(Files.readAllBytes(settings), StandardCharsets.UTF_8).contains("<show-cluster-template>true<"));
		} finally {
			listener.stop();
		}
	}
}
