package com.sydalia.javaperf.j2c.infra.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The collector's platform tool sets a registry value through the focal point's listener, which
 * writes it into its registry; an unknown command is reported and changes nothing. A cluster node
 * is installed through the focal point's cluster service.
 */
class InfraUtilsTest {

	@Test
	void setsARegistryValueOnTheFocalPoint(@TempDir Path root) throws Exception {
		// Runs the focal point's listener on root. It is stopped in finally so that a failed
		// assertion does not leave it running.
		RunningListener listener = new RunningListener(root);
		try {
			Path settings = root.resolve("products/i3fp/registry/products/infrastructure/setup/settings.xml");
			String path = "/registry/products/infrastructure/setup/settings/show-cluster-template";
			// This runs in a JVM of its own, and its exit status 1 is checked. The valid command
			// at the next step runs in this JVM through main.
			Object[] unknown = InstalledHome.run(new String[0], InfraUtils.class.getName(), "setRegistry", path, "true");
			assertEquals(1, unknown[0], (String) unknown[1]);
			// The value is still false, so the unknown command wrote nothing.
			assertTrue(new String(Files.readAllBytes(settings), StandardCharsets.UTF_8).contains("<show-cluster-template>false<"));

			InfraUtils.main(new String[] {"setRegistryValue", path, "true"});
			assertTrue(new String(Files.readAllBytes(settings), StandardCharsets.UTF_8).contains("<show-cluster-template>true<"));
		} finally {
			listener.stop();
		}
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	/**
	 * On app-host, a J2EE cluster "shop" whose node shop_node1 is installed: asking for node1 gives
	 * back its instance id; node2 is set up like node1 (its parameters cloned), up to the check that
	 * the TPM focal is up, which no program here answers.
	 */
	@Test
	void installsAClusterNodeThroughTheFocalPoint(@TempDir Path root, @TempDir Path client) throws Exception {
		RunningListener listener = new RunningListener(root);
		// System.err is kept so that finally can restore it after the swap that captures node2's
		// report.
		PrintStream err = System.err;
		try {
			// the database opens on the first query
			Files.write(root.resolve("products/dbms/db/i3.script"), ("INSERT INTO IN_CLUSTERS VALUES(70,1,'shop',NULL,NULL,'REAL','JE')\n"
					+ "INSERT INTO IN_INSTANCES VALUES(70,70,1,'shop_node1','JE',2,'Tomcat','T',70,'1',NULL,'F','T',20,'','','','')\n"
					+ "INSERT INTO IN_INSTANCES_APPTIERS VALUES(70,3,'F')\n"
					+ "INSERT INTO IN_INSTALLATIONS VALUES(71,71,'INBA','IN',2,'9.6.3.000',1,1,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			Path registry = root.resolve("products/i3fp/registry/instances/j2ee/app-host");
			// shop_node1's registry entry is cloned from shop-jvm's, with the name replaced.
			Files.write(registry.resolve("shop_node1.xml"), read(registry.resolve("shop-jvm.xml")).replace("shop-jvm", "shop_node1").getBytes(StandardCharsets.UTF_8));
			// the node's own machine (the server name must not be localhost)
			InstalledRoot.copy(client);
			Path site = client.resolve("infra/listener/etc/i3fp.xml");
			Files.write(site, read(root.resolve("infra/listener/etc/i3fp.xml")).replace("<local-machine>localhost<", "<local-machine>app-host<")
					.getBytes(StandardCharsets.UTF_8));
			// The property, the root folder, the constants and the site configuration cache all
			// move to the client root together. Values cached from the focal point's root would
			// otherwise still say localhost.
			System.setProperty(CommunicationConsts.ROOT_FOLDER_PROPERTY, client.toString());
			CommunicationRootFolder.setRootFolder(client.toString());
			CommunicationConsts.reset();
			SiteConfigParms.clearCache();

			// node1 ends up recorded as not free, with its instance id.
			InfraUtils.main(new String[] {"installClusterInstance", "shop", "node1"});
			assertTrue(read(client.resolve("infra/cluster/JE_shop/instances.xml")).contains("name=\"shop_node1\" free=\"false\" instance-id=\"70\""));

			ByteArrayOutputStream errors = new ByteArrayOutputStream();
			// The run for node2 stops at the focal check, and that stop is read from what it
			// prints on System.err.
			System.setErr(new PrintStream(errors, true));
			new InfraUtils().execute(new String[] {"installClusterInstance", "shop", "node2"});
			String stop = errors.toString();
			assertTrue(stop.contains("EntryVerifyFocalUp") && stop.contains("focal (TP) is down"), stop);
		} finally {
			System.setErr(err);
			listener.stop();
		}
	}
}
