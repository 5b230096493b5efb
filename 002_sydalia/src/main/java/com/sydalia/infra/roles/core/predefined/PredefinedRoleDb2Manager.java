/*
 * Supplies the DB2 technology code, from which the inherited logic builds the role name and its
 * technology resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;

public class PredefinedRoleDb2Manager extends PredefinedRoleTechologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductDb2.TECHNOLOGY_DB2;
	}

}
