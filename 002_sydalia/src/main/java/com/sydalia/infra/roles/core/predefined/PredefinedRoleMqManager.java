/*
 * Returns the MQ technology code, from which the parent class derives the role name and technology
 * resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;

public class PredefinedRoleMqManager extends PredefinedRoleTechologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductInsight.TECHNOLOGY_MQ;
	}

}
