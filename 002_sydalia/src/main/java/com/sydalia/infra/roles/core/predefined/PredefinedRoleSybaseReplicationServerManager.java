/*
 * Supplies the Sybase replication code; unlike the Sybase role it extends the plain technology
 * manager, so it gets no TUNE permission.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class PredefinedRoleSybaseReplicationServerManager extends PredefinedRoleTechologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductSybase.TECHNOLOGY_REPLICATION;
	}

}
