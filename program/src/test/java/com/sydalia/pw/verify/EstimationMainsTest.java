/*
 * Copies the installed root once and runs each estimation main on it through InstalledRoot.run,
 * checking the printed sizes and the sections of the instance estimation log.
 */
package com.sydalia.pw.verify;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The warehouse's size and instance estimations, started by their mains on a copy of the
 * installed root, read the warehouse through its "pw" pool.
 */
class EstimationMainsTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void copyTheRoot() throws Exception {
		InstalledRoot.copy(root);
	}

	@Test
	void sizeEstimationPrintsTheCurrentAndEstimatedSizeOfTheWarehouse() throws Exception {
		// The main's printed output is checked for the fixed sizes that the copied root yields.
		String out = InstalledRoot.run(root, SizeEstimation.class);
		assertTrue(out.contains("Current size of the PW is 1200 MB."), out);
		assertTrue(out.contains("Estimated PMDB size is between 2400 MB and 2800 MB"), out);
	}

	@Test
	void instanceEstimationWritesASectionForEachProductToItsLog() throws Exception {
		InstalledRoot.run(root, InstanceEstimation.class);
		// The instance estimation writes its report to a log file under the root, so that file is
		// read instead of the output.
		String log = new String(Files.readAllBytes(root.resolve("products/dbms/files/sqlscripts/InstanceEstimation.log")), StandardCharsets.UTF_8);
		// The expected text keeps the exact spelling the main prints.
		assertTrue(log.contains("Average number of rows per timesilce/hour for product : OR"), log);
		assertTrue(log.contains("Compression ratio (in precent) for product : FS"), log);
	}
}
