package com.sydalia.shared.util.roles.core.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;

import org.junit.jupiter.api.Test;

/**
 * The permission components are loaded from every technology's definitions in the registry: the
 * loader's own check finds the ADMINISTRATE type and the Oracle EXPLAIN operation.
 */
class PermissionAbstractComponentsLoaderTest {

	@Test
	void findsTheOperationsOfEveryTechnologyAndRefusesAnUnknownOne() throws Exception {
		InstalledRoot.use();
		PermissionAbstractComponentsLoader.main(new String[0]);
		assertEquals("EXPLAIN", PermissionOperations.getOperationByValue("explain").getValue());
		InfraException e = assertThrows(InfraException.class, () -> PermissionOperations.getOperationByValue("dance"));
		assertEquals(17855, e.getErrorNumber());
	}
}
