/*
 * Runs two data loader mains against a MariaDB database rebuilt before each test, then checks both
 * what they print and the rows they leave. Setup skips the test when nothing listens on port
 * 20713, recreates the database with its seed rows and copies the installed root into the temp
 * folder. It rewrites two of the copy's files so the listener port points nowhere and the pools
 * include one named test, then places the mains' settings files. Each test starts a main in a
 * child JVM whose working folder is that copy.
 */
package com.sydalia.api.dataloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data loader's two drivers, each in a JVM of its own, from a copy of the installed root whose
 * registry adds a "test" pool on the MariaDB server that .ci/run starts on localhost:20713. Their
 * fixed settings paths (X://Dev//Output//resources//configuration.xml and L:/test.xml) are relative
 * folders here, which hold the settings made for them.
 */
class AppsOnMariaDbTest {

	/**
	 * Dropped and recreated in setup, so each test starts from the same rows whatever an earlier
	 * run inserted.
	 */
	static final String DATABASE = "dataloader_apps";

	@TempDir
	Path root;

	@BeforeEach
	void databaseAndRoot() throws Exception {
		try (Socket socket = new Socket()) {
			// A two-second connect attempt; when it fails, assumeTrue(false) marks the test
			// skipped instead of failed.
			socket.connect(new InetSocketAddress("localhost", 20713), 2000);
		} catch (Exception down) {
			assumeTrue(false, "no MariaDB server on localhost:20713");
		}
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:20713/", "root", "");
				Statement statement = connection.createStatement()) {
			// Run in order, since use must precede the tables. SEQUENCES gives 3 as the next free
			// SITE_DOMAINS:Domain_ID, one past the two seeded domains, which is the id the site
			// domain test expects.
			for (String sql : new String[] {"drop database if exists " + DATABASE, "create database " + DATABASE, "use " + DATABASE,
					"create table SITE_DOMAINS(Domain_ID bigint primary key, Domain_Name varchar(100))",
					"insert into SITE_DOMAINS values(1, 'mysite'), (2, '1-mysiteold-1')",
					"create table CUSTOMERS(ID bigint primary key, name varchar(50), zip varchar(10), waste varchar(50))",
					"insert into CUSTOMERS values(6, 'J', 'j', ''), (7, 'G', 'g', '')",
					"create table SEQUENCES(RESOURCE_NAME varchar(50), NEXT_FREE bigint)",
					"insert into SEQUENCES values('SITE_DOMAINS:Domain_ID', 3)"}) {
				statement.execute(sql);
			}
		}
		InstalledRoot.copy(root);
		// no focal point: the registry is read from this copy, not from a listener that another run left on the shipped port
		Path site = root.resolve("infra/listener/etc/i3fp.xml");
		int closed;
		// Binding port 0 yields a free port; closing the socket leaves nothing listening there, so
		// the copy's registry points at a port that refuses connections.
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		Files.write(site, new String(Files.readAllBytes(site), StandardCharsets.UTF_8).replace("47011", Integer.toString(closed))
				.getBytes(StandardCharsets.UTF_8));
		Path pools = root.resolve("products/i3fp/registry/connection-pools/jdbc.xml");
		// Both replacements need the closing tags in jdbc.xml; the pool named test uses the mysql
		// driver added in the same write and the database rebuilt above.
		Files.write(pools, new String(Files.readAllBytes(pools), StandardCharsets.UTF_8)
				.replace("</drivers>", "<mysql>com.mysql.jdbc.Driver</mysql></drivers>")
				.replace("</pools>", "<test><type>mysql</type><url>jdbc:mysql://localhost:20713/" + DATABASE
						+ "</url><user>root</user><password></password><decrypted/></test></pools>")
				.getBytes(StandardCharsets.UTF_8));
		Path settings = Paths.get("src/test/resources/com/sydalia/api/dataloader");
		// Resolved against the copy, so the child JVM started there finds the settings at its
		// relative paths.
		Files.createDirectories(root.resolve("X:/Dev/Output/resources"));
		Files.copy(settings.resolve("configuration.xml"), root.resolve("X:/Dev/Output/resources/configuration.xml"));
		Files.createDirectories(root.resolve("L:"));
		Files.copy(settings.resolve("test.xml"), root.resolve("L:/test.xml"));
	}

	private String run(Class<?> main) throws Exception {
		Path out = root.resolve(main.getName() + ".out");
		// I3_ROOT_FOLDER=. with the copy as working folder makes the child read the rewritten
		// root; its stdout and stderr share one file named after the main.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), main.getName()).directory(root.toFile()).redirectErrorStream(true)
				.redirectOutput(out.toFile()).start();
		int exit = process.waitFor();
		String output = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
		assertEquals(0, exit, output);
		return output;
	}

	/**
	 * Joins the first two columns of each row as "a b;", so two rows read like "1 L;6 J;".
	 */
	private static String rows(String sql) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:20713/" + DATABASE, "root", "");
				ResultSet rs = connection.createStatement().executeQuery(sql)) {
			StringBuilder rows = new StringBuilder();
			while (rs.next()) {
				rows.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(';');
			}
			return rows.toString();
		}
	}

	@Test
	void siteDomainStepAddsANewDomainOnce() throws Exception {
		// The first run prints id 0 then id 3; the second prints 3 again, and the table ends with
		// one new row.
		assertTrue(run(com.sydalia.api.dataloader.stepsimp.App.class).contains("Domain id=0\nDomain id=3"));
		assertTrue(run(com.sydalia.api.dataloader.stepsimp.App.class).contains("Domain id=3"));
		assertEquals("1 mysite;2 1-mysiteold-1;3 1-mysitenew-1;", rows("select * from SITE_DOMAINS order by Domain_ID"));
	}

	@Test
	void repositoryInsertsNewRowsAndFindsThemByKeyOrConstraint() throws Exception {
		String output = run(com.sydalia.api.dataloader.infra.datarepository.App.class);
		assertTrue(output.contains("Finding ID=6\nRec=[ID=6, name=J, waste=, zip=j]"), output);
		// The new row gets ID 1, below the seeded 6 and 7, and its waste column holds a value the
		// input did not give.
		assertTrue(output.contains("Inserting: name=L, zip=l\nRec=[ID=1, name=L, waste=A Wasted String, zip=l]"), output);
		// a row whose name and zip are already there is not inserted again
		assertTrue(output.contains("Inserting: name=J, zip=j\nRec=[ID=-1,"), output);
		assertTrue(output.contains("Finding Constraint name=A, zip=a\nRec=null"), output);
		assertEquals("1 L;6 J;7 G;", rows("select ID, name from CUSTOMERS order by ID"));
	}
}
