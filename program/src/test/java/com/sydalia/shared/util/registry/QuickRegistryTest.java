package com.sydalia.shared.util.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The registry of the focal point, read in this process: a path goes down folders, then into a
 * file's elements; a folder answers with one element for each file.
 */
class QuickRegistryTest {

	@BeforeAll
	static void installedRoot() throws Exception {
		// Every test reads the installed root's registry, so it is set up once for the class.
		InstalledRoot.use();
	}

	@Test
	void readsAValueInsideARegistryFile() throws Exception {
		// The path goes through folders down to a file, then through the elements inside it.
		assertEquals("24", QuickRegistry.getValue("/registry/products/infrastructure/alerts/alerts-settings/gui-settings/historical-time-period"));
	}

	@Test
	void answersAFolderWithItsFiles() throws Exception {
		Element types = QuickRegistry.getTree("/registry/products/infrastructure/roles/permissions/definitions/types");
		// A folder answers with one child per file, named after the file, so IN is a file in the
		// types folder.
		assertNotNull(types.getChild("IN"));
	}

	@Test
	void failsOnAPathThatIsNotThere() {
		// A path that isn't there throws instead of returning null.
		assertThrows(PssInternalException.class, () -> QuickRegistry.getTree("/registry/products/no-such-product"));
	}
}
