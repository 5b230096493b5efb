/*
 * Supplies the SAP technology code that the parent class turns into this role's name and
 * technology resources.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.sap.setup.components.RegisteredProductSap;

public class PredefinedRoleSapManager extends PredefinedRoleTechologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductSap.TECHNOLOGY_SAP;
	}

}
