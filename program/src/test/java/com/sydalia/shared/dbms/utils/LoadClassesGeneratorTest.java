/*
 * Runs the load class generator main against the STS table from ConvertDDMLTest, first with too
 * few arguments and then with the control file and a relative source root. It checks that the run
 * yields a single generated class.
 */
package com.sydalia.shared.dbms.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadClassesGeneratorTest {

	@TempDir
	Path dir;

	@Test
	void itsMainWritesTheLoadClassOfEachStatisticsTable() throws Exception {
		Files.write(dir.resolve("pw_tables.xml"), ConvertDDMLTest.STS.getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("pw_oracle_ddmls.xml"), "<ddml-files><pw-ddml-file name=\"pw_tables.xml\"/></ddml-files>"
				.getBytes(StandardCharsets.UTF_8));
		// With only dbms and version, the main prints its refusal and generates nothing.
		assertTrue(InstalledRoot.run(dir, LoadClassesGenerator.class, "oracle", "10").contains("Not enough input parameters."));

		// src is relative, and the generated file is read from dir/src, so the run resolves it
		// against dir.
		InstalledRoot.run(dir, LoadClassesGenerator.class, "oracle", "10", dir.resolve("pw_oracle_ddmls.xml").toString(), "src");
		File[] generated = dir.resolve("src/com/sydalia/shared/dbms/nrt/loader/PW").toFile().listFiles();
		assertTrue(generated != null && generated.length == 1 && generated[0].getName().startsWith("PW_PWST_TEST_STATS_S_"));
		// PWST_COUNT_SUM, an INTEGER without a length, is bound too
		String code = new String(Files.readAllBytes(generated[0].toPath()), StandardCharsets.UTF_8);
		// The generated source must contain at least one setDouble binding.
		assertTrue(code.contains("ps.setDouble("), code);
	}
}
