package com.sydalia.shared.util.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TokFileListTest {

	/** By default case is ignored, in the prefix and suffix as in the names; the sync copy does the same. */
	@Test
	void anUpperCasePrefixAndSuffixMatchWhenCaseIsIgnored(@TempDir Path dir) throws Exception {
		Files.createFile(dir.resolve("pw_Sales.DAT"));
		Files.createFile(dir.resolve("pw_other.txt"));
		assertEquals(1, new TokFileList(dir.toString(), "PW_", ".dat").fileList().length);
		assertEquals(0, new TokFileList(dir.toString(), "PW_", ".dat", true).fileList().length);
		assertTrue(new com.sydalia.shared.util.sync.TokFileList(dir.toString(), "PW_", ".Dat").fileList().next().endsWith("pw_Sales.DAT"));
	}
}
