/*
 * Technology code "OR" for Oracle. It always reports the registered Oracle product as its focal
 * product and marks itself as a database with Oracle, application code and PeopleSoft support but
 * no SQL Server support. It is offered when adding a cluster only if some proxy already has an
 * Oracle instance.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class TechnologyCodeOracle extends TechnologyCode
{

	public TechnologyCodeOracle()
	{
		super("OR");
	}

	public ProductCode getFocalProductCode(DbProxy dbProxy)
	{
		return RegisteredProductOracle.PRODUCT_CODE;
	}

	public boolean isSupportForPwOracle() throws PssInternalException
	{
		return true;
	}

	public boolean isSupportForPwSqlServer() throws PssInternalException
	{
		return false;
	}

	public boolean isShowInAddCluster() throws PssInternalException
	{
		// Loads the instances of this technology on every proxy, so the answer is true as soon as
		// at least one instance exists and false when none does.
		if (DbInstances.loadByTechnologyOnAllProxies(this, true).size() > 0)
			return true;
		else
			return false;
	}

	public boolean isShowHistoricalDataSupported() throws PssInternalException
	{
		return false;
	}

	public boolean isApptierSupportApplicationCode() throws PssInternalException
	{
		return true;
	}

	public boolean isDatabase() throws PssInternalException
	{
		return true;
	}

	public boolean isPeoplesoft() throws PssInternalException
	{
		return true;
	}
}
