/*
 * Supplies the TECHNOLOGY_OA code, from which the parent builds this role's name and its
 * technology resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;

public class PredefinedRoleOracleApplicationsManager extends PredefinedRoleTechologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductOracle.TECHNOLOGY_OA;
	}

}
