/*
 * Inter-point instance for TECHNOLOGY_PEOPLESOFT, whose product and installation code follow the
 * technology of its database instance. Only RegisteredProductOracle.TECHNOLOGY_ORACLE and
 * RegisteredProductSqlServer.TECHNOLOGY_SQL database instances are accepted; any other throws
 * InfraException naming the instance.
 */
package com.sydalia.infra.setup.core.instance;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class PeopleSoftInstance extends InterPointInstance
{

	public PeopleSoftInstance(DbInstance databaseInstance)
	{
		super(databaseInstance);
	}

	/**
	 * Consulted when install creates the installation and when uninstall looks up the connection.
	 * An unsupported database throws at those points, which in uninstall come only after a
	 * dependency has been found.
	 */
	private InstallationCode getPeoplesoftInstallationCode() throws PssInternalException
	{	
		if (RegisteredProductOracle.TECHNOLOGY_ORACLE.equals(m_databaseInstance.getTechnologyCode()))
			return RegisteredProductOracle.INSTALLATION_PEOPLESOFT;

		if (RegisteredProductSqlServer.TECHNOLOGY_SQL.equals(m_databaseInstance.getTechnologyCode()))
			return RegisteredProductSqlServer.INSTALLATION_PEOPLESOFT;

		throw new InfraException(null, new StringBuffer().append("instance is not supported for peoplesoft ").append(m_databaseInstance.getNiceDescription()).toString());
	}

	@Override
	protected InstallationCode getInterPointInstallation() throws PssInternalException
	{
		return getPeoplesoftInstallationCode();
	}

	@Override
	protected ProductCode getInterPointProduct() throws PssInternalException
	{
		// Branches on the same two technologies as getPeoplesoftInstallationCode, so the product
		// and the installation code come from the same registered product.
		if (RegisteredProductOracle.TECHNOLOGY_ORACLE.equals(m_databaseInstance.getTechnologyCode()))
			return RegisteredProductOracle.PRODUCT_CODE;

		if (RegisteredProductSqlServer.TECHNOLOGY_SQL.equals(m_databaseInstance.getTechnologyCode()))
			return RegisteredProductSqlServer.PRODUCT_CODE;

		throw new InfraException(null, new StringBuffer().append("instance is not supported for peoplesoft ").append(m_databaseInstance.getNiceDescription()).toString());
	}

	@Override
	protected TechnologyCode getTechnologyCode() throws PssInternalException
	{
		// Fixed, unlike product and installation; isInstalled and uninstall filter dependencies by
		// it.
		return RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT;
	}
}
