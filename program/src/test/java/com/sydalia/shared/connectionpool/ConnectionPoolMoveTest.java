/*
 * Starts a listener, registers pools through a registry request, runs ConnectionPoolMove once by
 * an alias and once by a pool name, and after each run reads the rewritten jdbc.xml.
 */
package com.sydalia.shared.connectionpool;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionPoolMoveTest {

	@TempDir
	Path root;

	@Test
	void thePoolsUrlAndSignatureAreRewrittenFromItsOwnValues() throws Exception {
		// The listener has to be running before the registry request is sent; the finally block
		// stops it even when an assertion fails.
		RunningListener listener = new RunningListener(root);
		try {
			// Each set has its own number; "moved" is an hsql pool with a file URL, "pwmoved"
			// holds only an alias to it, and "inst" is an mssql pool.
			RegistryRequestBuilder pool = new RegistryRequestBuilder(1);
			String path = "registry/connection-pools/jdbc/pools/";
			pool.addSet(1, path + "moved/type", "hsql");
			pool.addSet(2, path + "moved/host", "db-host");
			pool.addSet(3, path + "moved/db-name", "moved");
			pool.addSet(4, path + "moved/url", "jdbc:hsqldb:file:/old/place/moved");
			pool.addSet(5, path + "pwmoved/alias", "moved");
			pool.addSet(6, path + "inst/type", "mssql");
			pool.addSet(7, path + "inst/host", "db-host");
			pool.addSet(8, path + "inst/url", "jdbc:sqlserver://old-host\\inst;sendStringParametersAsUnicode=false");
			// The pools must be registered before either move runs.
			pool.sendRequestToFocal();

			// the alias names the pool that is rewritten; the other pools stay
			InstalledRoot.run(root, ConnectionPoolMove.class, "pwmoved");
			String pools = new String(Files.readAllBytes(root.resolve("products/i3fp/registry/connection-pools/jdbc.xml")),
					StandardCharsets.UTF_8);
			// The hsql file URL becomes a jdbc:hsqldb: path ending in shutdown=true.
			assertTrue(pools.contains("<url>jdbc:hsqldb:/old/place/moved;shutdown=true</url>"), pools);
			// The moved pool gains a signature password starting with _Encrypt, while no hsql
			// element gets one.
			assertTrue(pools.matches("(?s).*<moved>.*<signature-password>_Encrypt\\w+</signature-password>.*</moved>.*"), pools);
			assertFalse(pools.matches("(?s).*<hsql>.*<signature-password>.*</hsql>.*"), pools);

			// an instance url without a database keeps its instance on the new host
			InstalledRoot.run(root, ConnectionPoolMove.class, "inst");
			pools = new String(Files.readAllBytes(root.resolve("products/i3fp/registry/connection-pools/jdbc.xml")), StandardCharsets.UTF_8);
			// The old host is replaced by the pool's host, db-host, while the instance name and
			// the URL property are kept.
			assertTrue(pools.contains("<url>jdbc:sqlserver://db-host\\inst;sendStringParametersAsUnicode=false</url>"), pools);
		} finally {
			listener.stop();
		}
	}
}
