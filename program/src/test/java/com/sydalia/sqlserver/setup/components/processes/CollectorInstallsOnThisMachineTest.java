package com.sydalia.sqlserver.setup.components.processes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The CLI's setup action, run on the main's root as its users run it, installs collectors on this
 * machine, reached at localhost under another name (a collector's server must not be named
 * localhost) and holding a basic agent whose listener is the running one. The Oracle, SQL Server,
 * Sybase and SAP focals are installed on db-host. Each collection runs to the check that only the
 * product's own server answers. The focals installed on this machine stop at their own install scripts.
 */
class CollectorInstallsOnThisMachineTest {

	/**
	 * Not localhost, since a collector's server must not be named localhost; the listener makes
	 * this name reach this machine.
	 */
	static final String host = "this-machine";

	/**
	 * The seeded rows install the focals of SQ, SY, OR and SP, so their collections get past the
	 * check that the focal is installed.
	 */
	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass(host,
			"INSERT INTO IN_INSTALLATIONS VALUES(90,90,'FP','SQ',1,'9.6.3.000',90,90,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
			+ "INSERT INTO IN_INSTALLATIONS VALUES(91,91,'FP','SY',1,'9.6.3.000',91,91,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
			+ "INSERT INTO IN_INSTALLATIONS VALUES(93,93,'FP','OR',1,'9.6.3.000',93,93,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
			+ "INSERT INTO IN_INSTALLATIONS VALUES(94,94,'FP','SP',1,'9.6.3.000',94,94,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n");

	private static String setup(String... parameters) throws Exception {
		// Every run is a fresh install in the Default environment, with the collector and the
		// instance both on this machine; each test adds its process's parameters.
		List<String> command = new ArrayList<>(Arrays.asList("-action", "setup", "-parameter", "setup-mode=install", "-parameter", "environment-name=Default",
				"-parameter", "collector-server-machine-name=" + host, "-parameter", "instance-server-machine-name=" + host));
		for (String parameter : parameters) {
			command.addAll(Arrays.asList("-parameter", parameter));
		}
		// Each run stops at a failing check, so the CLI must return 1; the text to search is what
		// the listener captured for this run.
		assertEquals(1, listener.cli(listener.root, command.toArray(new String[0])));
		return listener.output;
	}

	/** The collector asks its server's listener to reach the database instance, which no server here runs. */
	@Test
	void sqlServerSybaseAndReplicationServerRunToTheirInstanceChecks() throws Exception {
		// The instance name reaches this machine, but no database instance answers, so the verify
		// script fails.
		String sqlServer = setup("setup-process=apptier-SQ", "dbms-type=mssql", "instance-name=localhost");
		assertTrue(sqlServer.contains("Script sq-verify-instance on " + host + " failed."), sqlServer);
		String sybase = setup("setup-process=apptier-SY", "dbms-type=mssql", "sybase-instance-name=SYB1", "sybase-port=5000",
				"sybase-version=15", "sybase-i3-user=i3", "sybase-i3-clear-password=secret");
		assertTrue(sybase.contains("Script sy-verify-instance on "), sybase);
		String replication = setup("setup-process=apptier-RS", "dbms-type=mssql", "sybase-replication-server-instance-name=REP1",
				"sybase-replication-server-port=5005", "sybase-replication-server-rssd-instance=RSSD1",
				"sybase-replication-server-rssd-database=rssd", "sybase-replication-server-rssd-host=" + host,
				"sybase-replication-server-rssd-port=5000", "sybase-replication-server-rssd-version=15",
				"sybase-replication-server-rssd-i3-user=i3", "sybase-replication-server-rssd-clear-password=secret");
		assertTrue(replication.contains("Script rs-verify-rssd on "), replication);
	}

	/** A SQL Server collector needs the warehouse on SQL Server too. */
	@Test
	void aSqlServerCollectorIsRefusedBesideAnOracleWarehouse() throws Exception {
		// The database type is checked before any script runs.
		String stop = setup("setup-process=apptier-SQ", "dbms-type=oracle", "instance-name=localhost");
		assertTrue(stop.contains("Product SQ requires database type mssql."), stop);
	}

	/**
	 * On an Oracle site, the Siebel tier has its collector's server check the Siebel database; the
	 * SAP tier has its focal's server detect the SAP system.
	 */
	@Test
	void siebelAndSapRunToTheirSystemChecks() throws Exception {
		String siebel = setup("setup-process=apptier-SB", "instance-name=SBL1", "siebel-gateway-server=" + host, "siebel-user=sadmin",
				"siebel-clear-password=secret", "siebel-path=/opt/siebel");
		assertTrue(siebel.contains("Script or-siebel-verify on " + host + " failed."), siebel);
		String sap = setup("setup-process=apptier-SP", "dbms-type=oracle", "instance-name=PRD1", "default-app-server=" + host,
				"system-number=00", "db-system-number=00", "client-id=100", "sap-user=i3", "sap-clear-password=secret", "sap-system=PRD",
				"app-rout-string=none");
		// The SP focal is seeded on db-host, so its detector script runs there.
		assertTrue(sap.contains("Script sp-system-detector on db-host failed."), sap);
	}

	/**
	 * The Oracle, DB2 and web focals install on this machine past their collections and the file
	 * transfer, which the shipped settings turn off (no distribution packages ship), to the focal's
	 * own install script on its server (the warehouse schema is left to the user): no product
	 * package here holds it. Without that choice, the schema install needs the warehouse's database.
	 */
	@Test
	void focalsInstallUpToTheirInstallScripts() throws Exception {
		// The lower-case code names the install script, and the upper-case code names the process.
		for (String product : new String[] { "or", "ud", "ww" }) {
			String out = setup("setup-process=focal-" + product.toUpperCase(), "dbms-type=oracle", "focal-server-machine-name=" + host,
					"manual-schema=true");
			assertTrue(out.contains("Script " + product + "-install-fp on " + host + " failed."), product + ": " + out);
		}
		// Without manual-schema, the schema install asks for the warehouse's database server.
		String schema = setup("setup-process=focal-UD", "dbms-type=oracle", "focal-server-machine-name=" + host);
		assertTrue(schema.contains("Parameter dbms-server is missing."), schema);
	}

	/** With the file transfer on, the first package that the distribution source lacks is asked for on the installation CD. */
	@Test
	void theFileTransferAsksForAMissingPackage() throws Exception {
		Path settings = listener.root.resolve("products/i3fp/registry/products/infrastructure/setup/settings.xml");
		String shipped = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
		// The root is shared by all the class's tests, so the shipped settings are written back in
		// finally.
		Files.write(settings, shipped.replace("<transfer-files>false<", "<transfer-files>true<").getBytes(StandardCharsets.UTF_8));
		try {
			String out = setup("setup-process=focal-UD", "dbms-type=oracle", "focal-server-machine-name=" + host, "manual-schema=true");
			assertTrue(out.contains("File jre_AMD64_Linux.zip was not found: enter the installation CD path."), out);
		} finally {
			Files.write(settings, shipped.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The .NET collector installs on a Windows server only; storage detection asks the collector's server. */
	@Test
	void dotNetNeedsAWindowsServerAndStorageAsksItsServer() throws Exception {
		String dotNet = setup("setup-process=apptier-DN");
		// This machine's server is not a Windows one, so the DN collector is refused.
		assertTrue(dotNet.contains("Server " + host + " is not supported for installation DNCOL of product DN."), dotNet);
		String storage = setup("setup-process=apptier-SM");
		assertTrue(storage.contains("Script st-detect-emc on " + host + " failed."), storage);
	}
}
