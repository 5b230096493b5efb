/*
 * Returns the Siebel code, taken from the infrastructure product, for the parent to build the role
 * name and resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;

public class PredefinedRoleSiebelManager extends PredefinedRoleTechologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductInfrastructure.TECHNOLOGY_SIEBEL;
	}

}
