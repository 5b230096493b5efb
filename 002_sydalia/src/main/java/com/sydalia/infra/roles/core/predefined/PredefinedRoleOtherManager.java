/*
 * Supplies the TECHNOLOGY_OTHER code, from which the parent class builds this role's name and its
 * technology resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;

public class PredefinedRoleOtherManager extends PredefinedRoleTechologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductInsight.TECHNOLOGY_OTHER;
	}

}
