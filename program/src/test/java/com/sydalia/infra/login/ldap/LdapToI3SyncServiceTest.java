/*
 * Builds an in-memory UnboundID directory with two users and three groups, then copies an
 * installed root to the temporary folder on a free port. It edits that root's LDAP and roles
 * settings to point at the directory and starts the listener and then the sync as separate JVMs
 * working in the root. Finally it reads users and memberships from the database in this JVM. Each
 * process's output goes to a file in the root and is shown when that step fails. The finally block
 * clears the main-thread flag, stops the listener and the directory, and calls InstalledRoot.use
 * again.
 */
package com.sydalia.infra.login.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.ba.ListenerJavaMain;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUserRole;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.infra.db.DbUsersRoles;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LDAP directory is the source of the platform's users and roles: its sync, run by its main
 * against a directory on a loopback port, adds the directory's users, groups and memberships to the
 * focal point's database and removes the users and roles that the directory does not hold.
 */
class LdapToI3SyncServiceTest {

	/**
	 * Relative to the copied root, as are all paths given to replace.
	 */
	private static final String LDAP = "products/i3fp/registry/products/infrastructure/login/ldap.xml";

	@TempDir
	Path root;

	@Test
	void mirrorsTheDirectorysUsersGroupsAndMembers() throws Exception {
		InstalledRoot.use();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		// Port 0 lets the system choose the port, which getListenPort reads later when the
		// settings are written.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		directory.add("dn: ou=users,dc=example,dc=com", "objectClass: organizationalUnit", "ou: users");
		directory.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
		for (String user : new String[] {"alice", "bob"}) {
			directory.add("dn: uid=" + user + ",ou=users,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + user, "cn: " + user,
					"sn: " + user);
		}
		// Alice ends up in dba and Administrator, and bob in dba and Technology administrator,
		// which are the memberships the assertions look for.
		group(directory, "dba", "alice", "bob");
		group(directory, "Administrator", "alice");
		group(directory, "Technology administrator", "bob");
		directory.startListening();
		// Stays null until the start succeeds, so the finally block only destroys a process that
		// exists.
		Process listener = null;
		try {
			int port = copyRoot();
			// the directory's settings, and an administrator that may delegate full control
			replace(LDAP, "<use-ldap-authentication>false", "<use-ldap-authentication>true");
			replace(LDAP, "<use-ldap-managment>false", "<use-ldap-managment>true");
			replace(LDAP, "<port>389", "<port>" + directory.getListenPort());
			replace(LDAP, "<bind-user>", "<bind-user>cn=Directory Manager");
			// The pattern replaces whatever the element held, up to the next '<', with the
			// encrypted form of the same password the directory accepts for its bind user.
			replace(LDAP, "<bind-password>[^<]*", "<bind-password>" + new I3Encrypt().encrypt("secret"));
			// One domain whose user and group roots are the two organizational units added above.
			replace(LDAP, "<domains/>", "<domains><example><domain-name>EXAMPLE</domain-name><users-root>ou=users,dc=example,dc=com</users-root>"
					+ "<groups-root>ou=groups,dc=example,dc=com</groups-root></example></domains>");
			// Every >false< in the roles settings becomes >true<.
			replace("products/i3fp/registry/products/infrastructure/roles/settings.xml", ">false<", ">true<");
			// Appended to the copied database script before the listener process starts.
			Files.write(root.resolve("products/dbms/db/i3.script"), "INSERT INTO IN_ROLES_PERMISSIONS VALUES(1,2,4,'*.*.*.*.*')\n"
					.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			listener = java(ListenerJavaMain.class.getName()).redirectOutput(root.resolve("listener.out").toFile()).start();
			// Returns once a connection to the port succeeds.
			waitFor(listener, port);

			Process sync = java(LdapToI3SyncService.class.getName()).redirectOutput(root.resolve("sync.out").toFile()).start();
			// The sync must exit with 0, and its captured output becomes the failure message.
			assertEquals(0, sync.waitFor(), new String(Files.readAllBytes(root.resolve("sync.out")), StandardCharsets.UTF_8));

			// Points this JVM's communication settings at the copied root and clears their cached
			// values, so the loads below read the database that the sync wrote.
			System.setProperty(CommunicationConsts.ROOT_FOLDER_PROPERTY, root.toString());
			CommunicationRootFolder.setRootFolder(root.toString());
			CommunicationConsts.reset();
			SiteConfigParms.clearCache();
			MainThread.setMainThread(true);
			Set<String> users = new TreeSet<>();
			for (DbUser user : DbUsers.loadAll()) {
				users.add(user.getName());
			}
			// admin is expected beside the directory's two users.
			assertEquals("[admin, alice, bob]", users.toString());
			Set<String> members = new TreeSet<>();
			for (DbUserRole member : DbUsersRoles.loadAll()) {
				members.add(member.getUser().getName() + ":" + member.getRole().getName());
			}
			assertTrue(members.contains("alice:dba") && members.contains("bob:dba") && members.contains("alice:Administrator"), members.toString());
			// No membership in a role named Manager may remain.
			assertTrue(members.stream().noneMatch(member -> member.endsWith(":Manager")), members.toString());
		} finally {
			MainThread.setMainThread(false);
			if (listener != null) {
				listener.destroy();
				listener.waitFor();
			}
			directory.shutDown(true);
			InstalledRoot.use();
		}
	}

	/**
	 * Builds a groupOfNames entry of three fixed lines plus one member line per user, so
	 * group(directory, "dba", "alice", "bob") adds an array of five lines.
	 */
	private static void group(InMemoryDirectoryServer directory, String name, String... members) throws Exception {
		String[] entry = new String[members.length + 3];
		entry[0] = "dn: cn=" + name + ",ou=groups,dc=example,dc=com";
		entry[1] = "objectClass: groupOfNames";
		entry[2] = "cn: " + name;
		for (int i = 0; i < members.length; i++) {
			entry[i + 3] = "member: uid=" + members[i] + ",ou=users,dc=example,dc=com";
		}
		directory.add(entry);
	}

	/**
	 * Returns the port so that waitFor can connect to the listener once it starts.
	 */
	private int copyRoot() throws Exception {
		int port = InstalledRoot.freePort();
		InstalledRoot.copy(root, port);
		return port;
	}

	/** Replaces each match of the pattern in the copy's file. */
	private void replace(String file, String from, String to) throws Exception {
		Path path = root.resolve(file);
		// replaceAll treats from as a regular expression, which the [^<]* pattern relies on, and
		// treats $ and \ in the replacement as special.
		Files.write(path, new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replaceAll(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Runs the given main on this JVM's java binary with the same class path, working in the root
	 * with I3_ROOT_FOLDER set to "." and with errors merged into the output.
	 */
	private ProcessBuilder java(String main) {
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp", System.getProperty("java.class.path"),
				main).directory(root.toFile()).redirectErrorStream(true);
	}

	/**
	 * Polls every 100 ms for up to 600 tries, about a minute, and fails at once if the listener
	 * process has exited.
	 */
	private static void waitFor(Process listener, int port) throws Exception {
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (Exception notYet) {
				assertTrue(listener.isAlive() && tries < 600, "listener did not start");
				Thread.sleep(100);
			}
		}
	}
}
