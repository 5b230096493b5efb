package com.sydalia.infra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.ba.ListenerJavaMain;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CLI's actions that change the repository (the warehouse agent's classifications and their
 * instance mappings, instance tiers, downtime rules), run by CliScript from a copy of the root of
 * their own against the focal point's listener.
 */
class CliRepositoryActionsTest {

	private static final String AGENT = "products/i3fp/registry/products/pw/agent/";

	@TempDir
	static Path temp;
	static Path client;
	static Process listener;

	/** The listener's database holds an action item that is not completed yet. */
	@BeforeAll
	static void startTheListener() throws Exception {
		int port = InstalledRoot.freePort();
		Path server = copyRoot("server", port, "INSERT INTO IN_ACTION_ITEMS VALUES(1,1,NULL,'F','IN','1',':|;SEPSEP',NULL,':|;SEPSEP',"
				+ "':|;SEPSEP','2026-12-01 00:00:00')\n");
		client = copyRoot("client", port, "");
		listener = java(server, ListenerJavaMain.class.getName()).redirectOutput(temp.resolve("listener.out").toFile()).start();
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (Exception notYet) {
				assertTrue(listener.isAlive() && tries < 600, "listener did not start");
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopTheListener() throws Exception {
		listener.destroy();
		listener.waitFor();
	}

	private static Path copyRoot(String name, int port, String rows) throws Exception {
		Path root = temp.resolve(name);
		InstalledRoot.copy(root, port);
		// the administrator may also monitor, so that it sees the environments
		Files.write(root.resolve("products/dbms/db/i3.script"), ("INSERT INTO IN_ROLES_PERMISSIONS VALUES(1,1,4,'*.*.*.*.*')\n" + rows)
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		return root;
	}

	private static ProcessBuilder java(Path folder, String main, String... arguments) {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.",
				"-cp", System.getProperty("java.class.path"), main));
		command.addAll(Arrays.asList(arguments));
		return new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true);
	}

	private static String output() throws Exception {
		return new String(Files.readAllBytes(temp.resolve("cli.out")), StandardCharsets.UTF_8);
	}

	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(client.resolve(file)), StandardCharsets.UTF_8);
	}

	private static int cli(String... arguments) throws Exception {
		List<String> all = new ArrayList<>(Arrays.asList(arguments));
		all.addAll(Arrays.asList("-i3-user", "admin", "-i3-clear-password", "admin"));
		return java(client, CliScript.class.getName(), all.toArray(new String[0])).redirectOutput(temp.resolve("cli.out").toFile())
				.start().waitFor();
	}

	private static int classification(String action, String name, String value) throws Exception {
		return cli("-action", action, "-classification-name", name, "-classification-value", value);
	}

	private static int mapping(String action, String value, String instance, String technology) throws Exception {
		return cli("-action", action, "-classification-name", "Region", "-classification-value", value, "-instance-name", instance,
				"-tech-code", technology);
	}

	@Test
	void classificationsAndTheirInstanceMappingsAreAddedAndDeleted() throws Exception {
		assertEquals(0, classification("add-classification", "Region", "EMEA"), output());
		assertTrue(read(AGENT + "classifications.xml").contains("<name>Region</name>"));

		assertEquals(0, mapping("add-instance-mapping", "EMEA", "shop-jvm", "JE"), output());
		assertTrue(read(AGENT + "mappings.xml").contains("<instance>shop-jvm</instance>"));
		assertEquals(1, mapping("add-instance-mapping", "APAC", "shop-jvm", "JE"));
		assertTrue(output().contains("pair does not exist in classifications.xml"), output());
		assertEquals(1, mapping("add-instance-mapping", "EMEA", "shop-jvm", "XX"));
		assertTrue(output().contains("technology code is not valid"), output());

		assertEquals(0, mapping("delete-instance-mapping", "EMEA", "shop-jvm", "JE"), output());
		assertFalse(read(AGENT + "mappings.xml").contains("shop-jvm"));
		assertEquals(0, classification("delete-classification", "Region", "EMEA"), output());
		assertFalse(read(AGENT + "classifications.xml").contains("Region"));
	}

	@Test
	void actionItemHandleMarksTheOpenActionItemsPerformed() throws Exception {
		assertEquals(1, cli("-action", "action-item-handle", "-type", "done"));
		assertTrue(output().contains("type can be run or performed"), output());
		assertEquals(0, cli("-action", "action-item-list"), output());
		assertFalse(output().contains("No action items exist"), output());
		assertEquals(0, cli("-action", "action-item-handle", "-type", "performed"), output());
		assertEquals(0, cli("-action", "action-item-list"), output());
		assertTrue(output().contains("No action items exist"), output());
	}

	@Test
	void removeInstanceFromDbDeletesAnInstanceThatNoOtherDependsOn() throws Exception {
		String[] instance = {"-server", "app-host", "-technology", "JE", "-instance-name"};
		assertEquals(1, cli(concat(new String[] {"-action", "remove-instance-from-db"}, instance, "billing-jvm")));
		assertTrue(output().contains("remove instances that depend on it"), output());
		assertEquals(0, cli(concat(new String[] {"-action", "remove-instance-from-db"}, instance, "shop-jvm")), output());
		assertEquals(0, cli(concat(new String[] {"-action", "get-instance-id"}, instance, "shop-jvm")), output());
		assertTrue(output().contains("Instance id 2 is deleted"), output());
	}

	private static String[] concat(String[] action, String[] instance, String name) {
		List<String> all = new ArrayList<>(Arrays.asList(action));
		all.addAll(Arrays.asList(instance));
		all.add(name);
		return all.toArray(new String[0]);
	}
}
