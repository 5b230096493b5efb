/*
 * Inter-point instance for TECHNOLOGY_SAP_INTERPOINT, whose product and installation code follow
 * the database instance's technology. The TECHNOLOGY_DB2, TECHNOLOGY_SQL and TECHNOLOGY_ORACLE
 * constants are checked in that order, and any other technology throws InfraException.
 * handleFromInstaller drives it from a setup process. It removes the inter-point on uninstall or
 * when the add-on parameter is false; otherwise it installs on the collector server and adds a
 * RecommendSap.
 */
package com.sydalia.infra.setup.core.instance;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.recommend.RecommendSap;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class SapInterPointInstance extends InterPointInstance
{

	public SapInterPointInstance(DbInstance databaseInstance)
	{
		super(databaseInstance);
	}

	private ProductCode getSapInterPointProductCode() throws PssInternalException
	{	
		if (RegisteredProductDb2.TECHNOLOGY_DB2.equals(m_databaseInstance.getTechnologyCode()))
			return RegisteredProductDb2.PRODUCT_CODE;

		if (RegisteredProductSqlServer.TECHNOLOGY_SQL.equals(m_databaseInstance.getTechnologyCode()))
			return RegisteredProductSqlServer.PRODUCT_CODE;

		if (RegisteredProductOracle.TECHNOLOGY_ORACLE.equals(m_databaseInstance.getTechnologyCode()))
			return RegisteredProductOracle.PRODUCT_CODE;

		throw new InfraException(null, new StringBuffer().append("instance is not supported for sap inter point ").append(m_databaseInstance.getNiceDescription()).toString());
	}

	private InstallationCode getSapInterPointInstallationCode() throws PssInternalException
	{	
		// The TECHNOLOGY_SQL and TECHNOLOGY_ORACLE branches use INSTALLATION_SAP while
		// TECHNOLOGY_DB2 uses INSTALLATION_SAP_INTER_POINT. Each pairs with the product code that
		// getSapInterPointProductCode picks for the same technology.
		if (RegisteredProductDb2.TECHNOLOGY_DB2.equals(m_databaseInstance.getTechnologyCode()))
			return RegisteredProductDb2.INSTALLATION_SAP_INTER_POINT;

		if (RegisteredProductSqlServer.TECHNOLOGY_SQL.equals(m_databaseInstance.getTechnologyCode()))
			return RegisteredProductSqlServer.INSTALLATION_SAP;

		if (RegisteredProductOracle.TECHNOLOGY_ORACLE.equals(m_databaseInstance.getTechnologyCode()))
			return RegisteredProductOracle.INSTALLATION_SAP;

		throw new InfraException(null, new StringBuffer().append("instance is not supported for sap inter point ").append(m_databaseInstance.getNiceDescription()).toString());
	}

	@Override
	protected InstallationCode getInterPointInstallation() throws PssInternalException
	{
		return getSapInterPointInstallationCode();
	}

	@Override
	protected ProductCode getInterPointProduct() throws PssInternalException
	{
		return getSapInterPointProductCode();
	}

	@Override
	protected TechnologyCode getTechnologyCode() throws PssInternalException
	{
		return RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT;
	}
	

	/**
	 * Both string arguments are names of setup parameters read from the process: a boolean that
	 * chooses install, and the name to give the new inter-point instance.
	 */
	public static void handleFromInstaller(SetupProcess allInOneSetupProcess, String addonParameterInstallSapInterPoint, String instanceNameParameterSapConnector) throws PssInternalException
	{
		// Throws ClassCastException unless the process is a SetupProcessTierWithCollector, which
		// supplies both the database instance and the collector server.
		SetupProcessTierWithCollector setupProcessAppTierWithCollector = (SetupProcessTierWithCollector)allInOneSetupProcess;
		DbInstance dbInstance = setupProcessAppTierWithCollector.getDbInstance();
				
		SapInterPointInstance sapInterPointInstance = new SapInterPointInstance(dbInstance);
		boolean installSapInterPoint = allInOneSetupProcess.getParameters().getParameterValueAsBoolean(addonParameterInstallSapInterPoint, true);

		// Uninstall mode wins over the flag, so the inter-point is removed even when the parameter
		// is true. Example: install mode with the flag false also removes it.
		if (allInOneSetupProcess.getMode() instanceof SetupModeUninstall || !installSapInterPoint)
			sapInterPointInstance.uninstall();
		else
		{
			String sapInterpointInstanceName = allInOneSetupProcess.getParameters().getParameterValue(instanceNameParameterSapConnector, true);
			// install is asked to inform and does nothing if a dependency already exists, and
			// RecommendSap is added on this branch either way.
			sapInterPointInstance.install(true, setupProcessAppTierWithCollector.getCollectorDbServer(), sapInterpointInstanceName);
			new RecommendSap(setupProcessAppTierWithCollector).add();
		}
	}

}
