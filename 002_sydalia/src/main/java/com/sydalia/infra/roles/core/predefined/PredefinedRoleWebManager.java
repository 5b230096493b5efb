/*
 * Supplies the web technology code, from which the parent class derives this role's name and
 * technology resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.web.setup.components.RegisteredProductWeb;

public class PredefinedRoleWebManager extends PredefinedRoleTechologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductWeb.TECHNOLOGY_WEB;
	}

}
