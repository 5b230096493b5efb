/*
 * Supplies the storage technology code, from which the parent class builds this role's name and
 * its technology resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

public class PredefinedRoleStorageManager extends PredefinedRoleTechologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductStorage.TECHNOLOGY_STORAGE;
	}

}
