/*
 * Supplies the SQL Server code; as a database technology role, it also receives the TUNE
 * permission at full control.
 */
package com.sydalia.infra.roles.core.predefined;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class PredefinedRoleSqlServerManager extends PredefinedRoleDbTechnologyManager {

	@Override
	protected TechnologyCode getTechnologyCode() {
		return RegisteredProductSqlServer.TECHNOLOGY_SQL;
	}

}
