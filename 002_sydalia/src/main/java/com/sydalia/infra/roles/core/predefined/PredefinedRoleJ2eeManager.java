/*
 * Names the J2EE technology code, which the parent class uses for the role name and the resources
 * the role covers.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;

public class PredefinedRoleJ2eeManager extends PredefinedRoleTechologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductJ2ee.TECHNOLOGY_J2EE;
	}

}
