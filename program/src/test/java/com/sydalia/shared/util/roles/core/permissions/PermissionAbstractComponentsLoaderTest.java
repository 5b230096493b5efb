package com.sydalia.shared.util.roles.core.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The permission components are loaded from every technology's definitions in the registry: the
 * loader's own check finds the ADMINISTRATE type and the Oracle EXPLAIN operation.
 */
class PermissionAbstractComponentsLoaderTest {

	@Test
	void findsTheOperationsOfEveryTechnologyAndRefusesAnUnknownOne() throws Exception {
		InstalledRoot.use();
		// The main loads the components from every technology's definitions and runs its own
		// check; the lookups below rely on that load.
		PermissionAbstractComponentsLoader.main(new String[0]);
		// The lookup takes the lower-case value and returns the operation whose value is upper
		// case.
		assertEquals("EXPLAIN", PermissionOperations.getOperationByValue("explain").getValue());
		InfraException e = assertThrows(InfraException.class, () -> PermissionOperations.getOperationByValue("dance"));
		// An unknown value is refused with this error number.
		assertEquals(17855, e.getErrorNumber());
	}

	/** A database that lacks the Oracle definitions (TUNE, EXPLAIN) gets them from the main's load. */
	@Test
	void theMainAddsTheDefinitionsThatTheDatabaseLacks(@TempDir Path root) throws Exception {
		InstalledRoot.copy(root);
		Path script = root.resolve("products/dbms/db/i3.script");
		String rows = new String(Files.readAllBytes(script), StandardCharsets.UTF_8);
		// Removes two seed rows from the copied database script.
		String lacking = rows.replace("INSERT INTO IN_PERMISSION_TYPES VALUES(4,'TUNE')\n", "")
				.replace("INSERT INTO IN_PERMISSION_OPERATIONS VALUES(5,'EXPLAIN')\n", "");
		// The two removed lines are 49 and 57 characters long including their line breaks, 106 in
		// all. A row not found would leave the length unchanged and fail here instead of passing
		// unnoticed.
		assertEquals(rows.length() - 106, lacking.length());
		Files.write(script, lacking.getBytes(StandardCharsets.UTF_8));
		// The loader's main must run to its end on the copy that lacks these rows.
		InstalledRoot.run(root, PermissionAbstractComponentsLoader.class);
	}
}
