package com.sydalia.infra.cli.drivers.general;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.ScriptDriver;
import com.sydalia.infra.cli.drivers.ScriptDriverFactory;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line's clean-infra-db, run as the command line runs it inside the focal point (main
 * thread, the user known): the rows marked deleted leave every infra table, the others stay.
 */
class DriverCleanInfraDbTest {

	/** Marks the environment Test deleted, cleans and prints the environments, in a JVM of its own working in the root. */
	public static void main(String[] arguments) throws Exception {
		// Both flags and the main thread are set before any work, so the driver runs as the
		// command line does inside the focal point.
		CommunicationForI3FP.inI3FP = true;
		CommunicationForI3FP.inMain = true;
		MainThread.setMainThread(true);
		// the same in-memory database as the program's pool, kept open by this connection
		try (Connection database = DriverManager.getConnection("jdbc:hsqldb:file:./products/dbms/db/i3;files_readonly=true;shutdown=true", "SA", "")) {
			// Only Test is marked, so after the clean Production must remain and Test must be
			// gone.
			database.createStatement().executeUpdate("update IN_ENVIRONMENTS set ENVIRONMENT_DELETED = 'T' where ENVIRONMENT_NAME = 'Test'");
			Arguments clean = new Arguments(new String[] {"-action", "clean-infra-db"});
			// The action is declared and the driver holds the arguments before validate runs.
			clean.addValidArgument("action");
			ScriptDriver driver = new ScriptDriverFactory().getDriver(clean, false);
			// User 1 is set through the bypass, so the work runs with a known user and without a
			// login.
			driver.setUserIdFroAuthenticationBypass(1);
			driver.setArguments(clean);
			clean.validate();
			driver.doWork();
			ResultSet environments = database.createStatement().executeQuery("select ENVIRONMENT_NAME from IN_ENVIRONMENTS order by 1");
			while (environments.next()) {
				System.out.println(environments.getString(1));
			}
		}
		// exit ends this JVM even if non-daemon threads remain, so the parent's run returns.
		System.exit(0);
	}

	@Test
	void removesTheRowsMarkedDeleted(@TempDir Path root) throws Exception {
		// the proxies' sync after the purge reaches no listener that another run may have left on the shipped port
		InstalledRoot.copy(root, InstalledRoot.freePort());
		// The child prints one name per line; only Production is left once Test's row is purged.
		assertEquals("Production", InstalledRoot.run(root, getClass()));
	}
}
