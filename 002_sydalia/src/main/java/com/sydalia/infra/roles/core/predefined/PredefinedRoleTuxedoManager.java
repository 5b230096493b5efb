/*
 * Supplies the Tuxedo code, taken from the Insight product, for the parent to derive this role's
 * name and resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;

public class PredefinedRoleTuxedoManager extends PredefinedRoleTechologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductInsight.TECHNOLOGY_TUXEDO;
	}

}
