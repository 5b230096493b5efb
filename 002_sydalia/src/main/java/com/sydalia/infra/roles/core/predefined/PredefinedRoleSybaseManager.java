/*
 * Supplies the Sybase code; as a database technology role it also receives TUNE at full control
 * with its inherited permissions.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class PredefinedRoleSybaseManager extends PredefinedRoleDbTechnologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductSybase.TECHNOLOGY_SYBASE;
	}

}
