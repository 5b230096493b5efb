/*
 * Writes the collector and focal point flags with one StartPermissionsFileManager and reads them
 * back with a fresh one, so the values must come from the file. Writing into a home without a bin
 * folder returns false.
 */
package com.sydalia.javaperf.install.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartPermissionsFileManagerTest {

	@TempDir
	File home;

	@Test
	void theFlagsWrittenAreReadBack() {
		new File(home, "bin").mkdirs();
		StartPermissionsFileManager writer = new StartPermissionsFileManager(home.getPath());
		writer.setEnableCollector(true);
		writer.setEnableFocalPoint(false);
		assertTrue(writer.writeFile());

		StartPermissionsFileManager reader = new StartPermissionsFileManager(home.getPath());
		reader.readFile();
		assertTrue(reader.isEnableCollector());
		assertFalse(reader.isEnableFocalPoint());
	}

	@Test
	void aHomeWithoutBinIsNotWritten() {
		assertFalse(new StartPermissionsFileManager(home.getPath()).writeFile());
	}
}
