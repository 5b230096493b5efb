/*
 * Runs the CLI's repository-changing actions from one client root copied once for the class,
 * against a listener whose seed adds one open action item. The static temp folder and client are
 * set before all tests, so every test and helper runs from the same copy and reads the registry
 * files written there. The classification test adds a value and a mapping and checks two refused
 * mappings. It then deletes both in reverse order, mapping first. The action item test lists the
 * items, marks them performed and lists again, and the instance test removes one instance after a
 * refused removal, then asks for its id.
 */
package com.sydalia.infra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CLI's actions that change the repository (the warehouse agent's classifications and their
 * instance mappings, instance tiers, downtime rules), run by CliScript from a copy of the root of
 * their own against the focal point's listener.
 */
class CliRepositoryActionsTest {

	/**
	 * The agent's registry folder, relative to the client root, holding classifications.xml and
	 * mappings.xml.
	 */
	private static final String AGENT = "products/i3fp/registry/products/pw/agent/";

	/** The listener's database holds an action item that is not completed yet. */
	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass(
			"INSERT INTO IN_ACTION_ITEMS VALUES(1,1,NULL,'F','IN','1',':|;SEPSEP',NULL,':|;SEPSEP',':|;SEPSEP','2026-12-01 00:00:00')\n");

	/**
	 * Static so that the before-all setup can use it; the folder and the client copy in it are
	 * shared by all tests.
	 */
	@TempDir
	static Path temp;
	static Path client;

	@BeforeAll
	static void copyTheClientsRoot() throws Exception {
		// Copies the installed root into the client folder once for the whole class.
		client = listener.client(temp.resolve("client"), "");
	}

	/**
	 * Reads a registry file of the client copy, the root the command line ran from.
	 */
	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(client.resolve(file)), StandardCharsets.UTF_8);
	}

	private static int cli(String... arguments) throws Exception {
		return listener.cli(client, arguments);
	}

	/**
	 * Runs a classification action for one name and value pair.
	 */
	private static int classification(String action, String name, String value) throws Exception {
		return cli("-action", action, "-classification-name", name, "-classification-value", value);
	}

	/**
	 * Runs a mapping action for the Region classification with the given value, instance name and
	 * technology code.
	 */
	private static int mapping(String action, String value, String instance, String technology) throws Exception {
		return cli("-action", action, "-classification-name", "Region", "-classification-value", value, "-instance-name", instance,
				"-tech-code", technology);
	}

	@Test
	void classificationsAndTheirInstanceMappingsAreAddedAndDeleted() throws Exception {
		assertEquals(0, classification("add-classification", "Region", "EMEA"), listener.output);
		assertTrue(read(AGENT + "classifications.xml").contains("<name>Region</name>"));

		// The mapping is accepted once the Region and EMEA pair exists.
		assertEquals(0, mapping("add-instance-mapping", "EMEA", "shop-jvm", "JE"), listener.output);
		assertTrue(read(AGENT + "mappings.xml").contains("<instance>shop-jvm</instance>"));
		// APAC was never added, so the pair is refused with exit 1.
		assertEquals(1, mapping("add-instance-mapping", "APAC", "shop-jvm", "JE"));
		assertTrue(listener.output.contains("pair does not exist in classifications.xml"), listener.output);
		// An unknown technology code is refused with exit 1 even with a valid pair.
		assertEquals(1, mapping("add-instance-mapping", "EMEA", "shop-jvm", "XX"));
		assertTrue(listener.output.contains("technology code is not valid"), listener.output);

		// Deletion goes in the reverse order of the adds, the mapping before its classification.
		assertEquals(0, mapping("delete-instance-mapping", "EMEA", "shop-jvm", "JE"), listener.output);
		assertFalse(read(AGENT + "mappings.xml").contains("shop-jvm"));
		assertEquals(0, classification("delete-classification", "Region", "EMEA"), listener.output);
		assertFalse(read(AGENT + "classifications.xml").contains("Region"));
	}

	@Test
	void actionItemHandleMarksTheOpenActionItemsPerformed() throws Exception {
		// Only run or performed are accepted as the type, so done exits with 1.
		assertEquals(1, cli("-action", "action-item-handle", "-type", "done"));
		assertTrue(listener.output.contains("type can be run or performed"), listener.output);
		// Before handling, the seed's open item is listed, so the no-items message is absent.
		assertEquals(0, cli("-action", "action-item-list"), listener.output);
		assertFalse(listener.output.contains("No action items exist"), listener.output);
		assertEquals(0, cli("-action", "action-item-handle", "-type", "performed"), listener.output);
		// After the item is marked performed, the list reports that no action items exist.
		assertEquals(0, cli("-action", "action-item-list"), listener.output);
		assertTrue(listener.output.contains("No action items exist"), listener.output);
	}

	@Test
	void removeInstanceFromDbDeletesAnInstanceThatNoOtherDependsOn() throws Exception {
		// The shared arguments end with -instance-name, so concat appends the instance's name
		// last.
		String[] instance = {"-server", "app-host", "-technology", "JE", "-instance-name"};
		// billing-jvm is refused with exit 1 because other instances depend on it.
		assertEquals(1, cli(concat(new String[] {"-action", "remove-instance-from-db"}, instance, "billing-jvm")));
		assertTrue(listener.output.contains("remove instances that depend on it"), listener.output);
		assertEquals(0, cli(concat(new String[] {"-action", "remove-instance-from-db"}, instance, "shop-jvm")), listener.output);
		// Looking up the removed instance still succeeds and reports its id, 2, as deleted.
		assertEquals(0, cli(concat(new String[] {"-action", "get-instance-id"}, instance, "shop-jvm")), listener.output);
		assertTrue(listener.output.contains("Instance id 2 is deleted"), listener.output);
	}

	/**
	 * Joins the action arguments, the instance arguments and the name into one array, in that
	 * order.
	 */
	private static String[] concat(String[] action, String[] instance, String name) {
		List<String> all = new ArrayList<>(Arrays.asList(action));
		all.addAll(Arrays.asList(instance));
		all.add(name);
		return all.toArray(new String[0]);
	}
}
