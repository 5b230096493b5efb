/*
 * Runs the CLI's user, role, setting, registry, script and file actions against one focal-point
 * listener that a static extension keeps for all the tests of the class. Each test calls cli with
 * an action and its arguments, checks the exit code (0 on success, 1 on a refusal or a failed
 * action), then reads the files the action wrote under the listener's root or searches the
 * captured output for the expected messages. Parameter files are first written into that root, and
 * their paths are handed to the action.
 */
package com.sydalia.infra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The CLI's user, role, settings and file actions, run by CliScript in a JVM of its own from the
 * installed root where the focal point's listener runs, as on the focal point machine.
 */
class CliSettingsActionsTest {

	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	/**
	 * Output of the latest cli run, copied right after it returns, so the assertions and their
	 * messages always show the run just made.
	 */
	private String output;

	/**
	 * Runs the action from the installed root and keeps its output; the exit code is returned
	 * unchanged for the test to assert.
	 */
	private int cli(String... arguments) throws Exception {
		int exit = listener.cli(listener.root, arguments);
		output = listener.output;
		return exit;
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	/**
	 * Writes the text into a file under the root, creating or truncating it, and returns its path
	 * so the test can pass it as a parameters file.
	 */
	private Path write(String name, String text) throws Exception {
		return Files.write(listener.root.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void settingsUpdateWritesTheSetupSettingOfTheRegistry() throws Exception {
		assertEquals(0, cli("-action", "settings-update", "-setting", "parallel-ttl-cli", "-value", "45000"), output);
		assertTrue(read(listener.root.resolve("products/i3fp/registry/products/infrastructure/setup/settings.xml"))
				.contains("<parallel-ttl-cli>45000</parallel-ttl-cli>"));
		// Without -value the action stops with exit 1 before writing anything.
		assertEquals(1, cli("-action", "settings-update", "-setting", "parallel-ttl-cli"));
		assertTrue(output.contains("argument (-value) must be provided"), output);
	}

	@Test
	void manageUsersAddsEachUserOnceAndReportsTheFailedActions() throws Exception {
		// The second action adds a user name already added by the first, and the third deletes a
		// user that does not exist, so the run ends with exit 1 and one failure line for each of
		// the last two actions.
		Path users = write("users.xml", "<users>"
				+ "<user><action>add</action><user-name>erin</user-name><user-clear-password>secret</user-clear-password></user>"
				+ "<user><action>add</action><user-name>erin</user-name><user-clear-password>other</user-clear-password></user>"
				+ "<user><action>delete</action><user-name>frank</user-name></user></users>");
		assertEquals(1, cli("-action", "manage-users", "-roles-parametersfile", users.toString()));
		// Actions that succeed print no failure line, so action #1 must not appear.
		assertFalse(output.contains("action #1"), output);
		assertTrue(output.contains("action #2 (action='add',user-name='erin') has failed, reason: user erin already exists"), output);
		assertTrue(output.contains("action #3 (action='delete',user-name='frank') has failed"), output);
	}

	@Test
	void manageRolesAddsARoleWithItsPermissionsAndReportsTheFailedActions() throws Exception {
		// The same pattern for roles: a valid add, a duplicate add and the delete of an unknown
		// role.
		Path roles = write("roles.xml", "<roles>"
				+ "<role><action>add</action><role-name>Watchers</role-name><role-scope>PROXY</role-scope>"
				+ "<complex name=\"permissions\"><p permission-type=\"MONITOR\" permission-operation=\"VIEW\"/></complex></role>"
				+ "<role><action>add</action><role-name>Watchers</role-name><role-scope>PROXY</role-scope></role>"
				+ "<role><action>delete</action><role-name>Nobody</role-name></role></roles>");
		assertEquals(1, cli("-action", "manage-roles", "-roles-parametersfile", roles.toString()));
		assertFalse(output.contains("action #1"), output);
		assertTrue(output.contains("action #2 (action='add',role-name='Watchers') has failed, reason: role name already exist"), output);
		assertTrue(output.contains("action #3 (action='delete',role-name='Nobody') has failed, reason: role does not exist"), output);
	}

	/**
	 * Permissions handed without resources hold on all of them: a user of such a role lists the environments as the admin does, also after
	 * the role's edit. A technology role on all resources and an instance role store their permissions; a proxy role takes no resources.
	 */
	@Test
	void manageRolesStoresThePermissionsThatTheRolesUsersMonitorWith() throws Exception {
		// One MONITOR/VIEW permission, reused by every role below.
		String monitor = "<complex name=\"permissions\"><p permission-type=\"MONITOR\" permission-operation=\"VIEW\"/></complex>";
		// Four roles: a proxy role without resources, a technology role on all resources, an
		// instance role on one instance, and a proxy role that is given resources anyway.
		Path roles = write("monitors.xml", "<roles><role><action>add</action><role-name>Monitors</role-name><role-scope>PROXY</role-scope>" + monitor
				+ "</role><role><action>add</action><role-name>Technicians</role-name><role-scope>TECHNOLOGY</role-scope>" + monitor
				+ "<resources>all=true</resources></role><role><action>add</action><role-name>Shop</role-name><role-scope>INSTANCE</role-scope>" + monitor
				+ "<complex name=\"resources\"><r instance-name=\"shop-jvm\" technology-code=\"JE\"/></complex></role>"
				+ "<role><action>add</action><role-name>Nodes</role-name><role-scope>PROXY</role-scope>" + monitor + "<resources>all=true</resources></role></roles>");
		assertEquals(1, cli("-action", "manage-roles", "-roles-parametersfile", roles.toString()));
		// Only the fourth role is refused, so the exit code is 1 while no line for action #3
		// appears.
		assertTrue(output.contains("action #4 (action='add',role-name='Nodes') has failed, reason: unknown scope") && !output.contains("action #3"), output);
		assertEquals(0, cli("-action", "permissions-summary", "-output-file", "summary.xml"), output);
		// Whitespace between tags is removed so that the contains checks below do not depend on
		// how the summary is indented.
		String summary = read(listener.root.resolve("summary.xml")).replaceAll(">\\s+<", "><");
		// Each of the three stored roles must be followed at once by its MONITOR/VIEW permission.
		for (String role : new String[] {"Monitors\" role-scope=\"PROXY", "Technicians\" role-scope=\"TECHNOLOGY", "Shop\" role-scope=\"INSTANCE"})
			assertTrue(summary.contains(role + "\"><permission permission-description=\"'_PERMISSION_TYPE_MONITOR._PERMISSION_OPERATION_VIEW'"), summary);
		// The instance role's resource names the host that the seed data installs shop-jvm on.
		assertTrue(summary.contains("<resource>'JE' Instance 'shop-jvm' installed on 'app-host'</resource>"), summary);

		// A user whose only role is the resource-less proxy role.
		Path users = write("monitor.xml", "<users><user><action>add</action><user-name>monica</user-name><user-clear-password>secret</user-clear-password>"
				+ "<complex name=\"user-roles\"><role role-name=\"Monitors\"/></complex></user></users>");
		assertEquals(0, cli("-action", "manage-users", "-roles-parametersfile", users.toString()), output);
		// Runs as the default CLI user, giving the reference list that the restricted user's list
		// must match.
		assertEquals(0, cli("-action", "environments-list", "-output-file", "admin.xml"), output);
		String listed = read(listener.root.resolve("admin.xml"));
		assertTrue(listed.contains("<ENV_NAME>Production</ENV_NAME>") && listed.contains("<INSTANCE_NAME>shop-jvm</INSTANCE_NAME>"), listed);
		// The user of the resource-less role sees the same environments, so its permissions hold
		// on every resource.
		assertEquals(listed, environmentsListOfMonica());
		// Editing the role without resources must keep that reach; the same list is expected again
		// below.
		Path edit = write("edit.xml", "<roles><role><action>edit</action><role-name>Monitors</role-name><role-scope>PROXY</role-scope>" + monitor + "</role></roles>");
		assertEquals(0, cli("-action", "manage-roles", "-roles-parametersfile", edit.toString()), output);
		assertEquals(listed, environmentsListOfMonica());
	}

	/**
	 * Runs environments-list with the restricted user's credentials through listener.run, which
	 * leaves the output field untouched, so the failure message reads listener.output directly.
	 */
	private String environmentsListOfMonica() throws Exception {
		assertEquals(0, listener.run(listener.root, "-action", "environments-list", "-output-file", "monica.xml", "-i3-user", "monica",
				"-i3-clear-password", "secret"), listener.output);
		return read(listener.root.resolve("monica.xml"));
	}

	@Test
	void stsServerSettingsWritesAServerSettingButNoGlobalOne() throws Exception {
		assertEquals(0, cli("-action", "sts-server-settings", "-proxy-alias", "main", "-server", "app-host",
				"-sts-setting-name", "queue-max-size", "-sts-setting-value", "2048"), output);
		assertTrue(read(listener.root.resolve("products/i3fp/registry/products/infrastructure/sts/hosts/app-host/settings.xml"))
				.contains("<queue-max-size>2048</queue-max-size>"));
		// time-slice-size is refused per server, so the run exits 1 and no server setting is
		// checked.
		assertEquals(1, cli("-action", "sts-server-settings", "-proxy-alias", "main", "-server", "app-host",
				"-sts-setting-name", "time-slice-size", "-sts-setting-value", "5"));
		assertTrue(output.contains("setting 'time-slice-size' is global and cannot be defined per server"), output);
	}

	@Test
	void smartlinkConfigTurnsOnOnlyForAnEnvironmentWithAJ2eeTier() throws Exception {
		// Test can be switched on and off; Production is refused below because it lacks a web,
		// J2EE or .NET tier.
		assertEquals(0, cli("-action", "smartlink-config", "-environment-name", "Test", "-enable", "true"), output);
		assertEquals(0, cli("-action", "smartlink-config", "-environment-name", "Test", "-enable", "false"), output);
		assertEquals(1, cli("-action", "smartlink-config", "-environment-name", "Production", "-enable", "true"));
		assertTrue(output.contains("The environment must have a web, J2EE or .NET tier."), output);
	}

	@Test
	void createSetupFileWritesTheServersSetup() throws Exception {
		Path setup = listener.root.resolve("setup-localhost.xml");
		// The output file is given as an absolute path in the root.
		assertEquals(0, cli("-action", "create-setup-file", "-server", "localhost", "-output-file", setup.toString()), output);
		String written = read(setup);
		assertTrue(written.contains("<server-name>localhost</server-name>") && written.contains("<IN>"), written);
		// A server name unknown to the database gives exit 1.
		assertEquals(1, cli("-action", "create-setup-file", "-server", "nohost", "-output-file", setup.toString()));
	}

	@Test
	void cleanLoggerCacheDeletesTheCacheFilesOfTheServer() throws Exception {
		// Two cache files sit directly in the folder, and a subfolder holds a third.
		Path cache = Files.createDirectories(listener.root.resolve("infra/logger/c-logger/cache"));
		write("infra/logger/c-logger/cache/a.cache", "a");
		write("infra/logger/c-logger/cache/b.cache", "b");
		Path kept = Files.createDirectories(cache.resolve("kept"));
		write("infra/logger/c-logger/cache/kept/c.cache", "c");
		assertEquals(0, cli("-action", "clean-logger-cache", "-server", "localhost"), output);
		// Only the subfolder is left after cleaning, so the action deletes the plain files but not
		// the non-empty folder.
		assertEquals("[kept]", java.util.Arrays.toString(cache.toFile().list()));
		assertTrue(Files.exists(kept.resolve("c.cache")), "a plain delete keeps a folder that holds files");
		assertEquals(1, cli("-action", "clean-logger-cache", "-server", "nohost"));
	}

	@Test
	void agentsScriptWritesTheStartScriptOfTheServer() throws Exception {
		// The script is written into the distribution folder, which must exist first.
		Files.createDirectories(listener.root.resolve("distribution"));
		assertEquals(0, cli("-action", "agents-script", "-server", "localhost", "-type", "start"), output);
		// The message names start_precise.sh, while the file actually written carries the server's
		// name as a suffix.
		assertTrue(output.contains("Script distribution/start_precise.sh was created on server localhost"), output);
		assertTrue(read(listener.root.resolve("distribution/start_precise_localhost.sh")).startsWith("#!/bin/ksh"));
		// Any type other than start or stop is refused with exit 1.
		assertEquals(1, cli("-action", "agents-script", "-server", "localhost", "-type", "restart"));
		assertTrue(output.contains("operation should be start or stop"), output);
	}

	@Test
	void applyLicenseRefusesAFileThatIsNoLicence() throws Exception {
		Path licence = write("licence.xml", "<license><key>0000</key></license>");
		assertEquals(1, cli("-action", "apply-license", "-license-file", licence.toString()));
		// A refused licence must stop the run before the final "CLI done" line is printed.
		assertTrue(output.contains("is invalid") && !output.contains("CLI done"), output);
	}
}
