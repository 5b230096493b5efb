package com.sydalia.oracle.setup.components.processes;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/**
 * The CLI's setup action for the database products on the main's root, with this machine (reached
 * at localhost under another name) holding a basic agent and the Oracle and DB2 focals, and running
 * an installed Oracle instance, ORA3, whose connection settings the Oracle install kept in the
 * registry.
 */
class DatabaseSetupsOnThisMachineTest {

	/**
	 * The name this machine is seeded under; the listener reaches it at localhost.
	 */
	static final String host = "this-machine";

	/**
	 * One listener and root serve every test of the class, so the seeded rows and anything a test
	 * commits stay for the tests that follow.
	 */
	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass(host,
			"INSERT INTO IN_INSTALLATIONS VALUES(93,93,'FP','OR',4,'9.6.3.000',93,93,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
			+ "INSERT INTO IN_INSTALLATIONS VALUES(95,95,'FP','UD',4,'9.6.3.000',95,95,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
			+ "INSERT INTO IN_CLUSTERS VALUES(62,1,'" + host + "_ORA3','ORA','4343','STANDALONE','OR')\n"
			+ "INSERT INTO IN_INSTANCES VALUES(62,62,1,'ORA3','OR',4,'Oracle','T',62,NULL,NULL,'F','T',20,'','','','')\n");

	@BeforeAll
	static void oraclesConnectionSettings() throws Exception {
		// The path must carry the host and instance name seeded in IN_CLUSTERS and IN_INSTANCES,
		// or ORA3 has no connection settings.
		Path instance = listener.root.resolve("products/i3fp/registry/instances/oracle/" + host + "/ORA3.xml");
		Files.createDirectories(instance.getParent());
		// the password "secret" in the platform's built-in encryption, as the seed keeps its users' passwords
		Files.write(instance, ("<ORA3><connection><user>i3</user><password>_EncryptI3_X_B997CC5BC8207072940F1AD3827B4728493BB13BEE420F50EE34C043138B0BF2</password>"
				+ "<oracle-listener-port>1521</oracle-listener-port><version>11</version></connection><home>/opt/oracle</home></ORA3>")
				.getBytes(StandardCharsets.UTF_8));
	}

	private static String setup(int exit, String... parameters) throws Exception {
		// Every setup runs in the Default environment, and each extra parameter gets its own
		// -parameter flag.
		List<String> command = new ArrayList<>(Arrays.asList("-action", "setup", "-parameter", "environment-name=Default"));
		for (String parameter : parameters) {
			command.addAll(Arrays.asList("-parameter", parameter));
		}
		// The full CLI output is the failure message, so a wrong exit code shows why; 0 means
		// success, 1 a run expected to stop on an error.
		assertEquals(exit, listener.cli(listener.root, command.toArray(new String[0])), listener.output);
		return listener.output;
	}

	private static String installOa(String oracleInstance) throws Exception {
		// Exit 1 is expected, from the database script when the instance exists and from the
		// collection's check when it doesn't.
		return setup(1, "setup-process=apptier-OA", "setup-mode=install", "dbms-type=oracle", "collector-server-machine-name=" + host,
				"instance-server-machine-name=" + host, "instance-name=OA1", "install-insight=false", "install-network=false",
				"oracle-instance-name=" + oracleInstance);
	}

	/**
	 * The Oracle Applications collector installs on the Oracle instance's server, past the file
	 * transfer, up to the script that sets up its actions in that database: no Oracle server runs here.
	 * An Oracle instance that the server doesn't run is refused in the collection.
	 */
	@Test
	void oracleApplicationsInstallRunsToItsActionsInTheDatabase() throws Exception {
		String out = installOa("ORA3");
		assertTrue(out.contains("Script or-actions-oa on " + host + " failed."), out);
		// NOPE is not among the instances seeded on this host.
		out = installOa("NOPE");
		assertTrue(out.contains("EntryOaOracleInstanceValidate") && out.contains("instance not found"), out);
	}

	/**
	 * The DB2 collector's collection asks its server's listener for the DB2 instances there, which
	 * only a DB2 installation answers.
	 */
	@Test
	void db2CollectorInstallAsksItsServerForTheInstances() throws Exception {
		String out = setup(1, "setup-process=apptier-UD", "setup-mode=install", "dbms-type=oracle", "collector-server-machine-name=" + host,
				"instance-server-machine-name=" + host);
		assertTrue(out.contains("Script ud-detect-instances on " + host + " failed."), out);
	}

	/**
	 * Editing the installed DB2 focal commits it again, laying its registry defaults out, and syncs
	 * the proxy (the Oracle focal's edit takes the same path).
	 */
	@Test
	void db2FocalEditCommitsItsRegistry() throws Exception {
		String out = setup(0, "setup-process=focal-UD", "setup-mode=edit", "dbms-type=oracle");
		assertTrue(out.contains("CLI done"), out);
		// The registry file appears only when the edit's commit lays the focal's defaults out.
		assertTrue(Files.exists(listener.root.resolve("products/i3fp/registry/products/indepth-db2/focalpoint.xml")));
	}

	/** The SQL Server and Sybase focals install on Windows servers only, as this machine's listener tells. */
	@Test
	void sqlServerAndSybaseFocalsRefuseThisMachine() throws Exception {
		for (String product : new String[] { "SQ", "SY" }) {
			// Each product is checked on its own with the same host, and each must be refused with
			// its own code in the message.
			String out = setup(1, "setup-process=focal-" + product, "setup-mode=install", "dbms-type=mssql", "focal-server-machine-name=" + host);
			assertTrue(out.contains("Server " + host + " is not supported for installation FP of product " + product + "."), out);
		}
	}
}
