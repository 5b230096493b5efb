package com.sydalia.shared.util.configuration;

import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * What a proxy monitors: an Oracle environment when it has an Oracle instance, a SQL Server one
 * when it has a SQL Server instance.
 */
public class ProxyConfiguration {
	private DbProxy m_proxy;

	public ProxyConfiguration(DbProxy proxy) {
		m_proxy = proxy;
	}

	public boolean isInstanceExistsByTechnology(TechnologyCode technologyCode, boolean includeUnmonitored) throws PssInternalException {
		// Unmonitored instances are counted only when includeUnmonitored is true.
		return !DbInstances.loadByTechnology(m_proxy, technologyCode, includeUnmonitored).isEmpty();
	}

	public boolean isOracleEnvironment() throws PssInternalException {
		// Unmonitored instances count too; a proxy with both kinds of instances is both an Oracle
		// and a SQL Server environment.
		return isInstanceExistsByTechnology(RegisteredProductOracle.TECHNOLOGY_ORACLE, true);
	}

	public boolean isSqlServerEnvironment() throws PssInternalException {
		return isInstanceExistsByTechnology(RegisteredProductSqlServer.TECHNOLOGY_SQL, true);
	}
}
