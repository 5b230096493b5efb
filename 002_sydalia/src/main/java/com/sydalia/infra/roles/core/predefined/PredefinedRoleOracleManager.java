/*
 * Supplies the Oracle code; as a database technology role it also gets the TUNE permission,
 * besides the name and resources derived from it.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;

public class PredefinedRoleOracleManager extends PredefinedRoleDbTechnologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductOracle.TECHNOLOGY_ORACLE;
	}

}
