/*
 * Runs the multi-file DDML reader main on a copied installed root with a free port and checks that
 * it lists a known warehouse table. It also checks that asking for an undefined pool throws
 * ConnectionPoolException.
 */
package com.sydalia.shared.ddml;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class DdmlFilesReaderTest {

	@TempDir
	Path root;

	@Test
	void mainListsTheWarehouseTablesOfTheOracleDdmlFiles() throws Exception {
		InstalledRoot.copy(root, InstalledRoot.freePort());
		String output = InstalledRoot.run(root, DdmlFilesReader.class);
		assertTrue(output.contains("PS_PWTR_TABLE_RANGE"), output);
	}

	@Test
	void anUndefinedPoolHasNoReader() throws Exception {
		assertThrows(ConnectionPoolException.class, () -> DdmlFilesReader.getInstance("no-such-pool"));
	}
}
