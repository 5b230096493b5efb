package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Creates the reader of the additional tree parameters of an instance by its technology code; a
 * technology with no parameters of its own gets the general ones (installations and cluster).
 */
public class FactoryGeneralAdditionalParameters
{
	/**
	 * Returns a new instance on every call; null for a null code.
	 */
	public GeneralAdditionalParameters produce(String code)
	{
		// A null code gets null, not the general reader, so callers must handle null themselves.
		if (code == null)
			return null;
		// Codes are compared exactly and case-sensitively, and the first match wins.
		if (code.equals(RegisteredProductOracle.TECHNOLOGY_ORACLE.getCode()))
			return new OracleAdditionalParameters();
		if (code.equals(RegisteredProductOracle.TECHNOLOGY_OA.getCode()))
			return new OaAdditionalParameters();
		if (code.equals(RegisteredProductSap.TECHNOLOGY_SAP.getCode()))
			return new SapAdditionalParameters();
		if (code.equals(RegisteredProductInfrastructure.TECHNOLOGY_SIEBEL.getCode()))
			return new SiebelAdditionalParameters();
		if (code.equals(RegisteredProductSqlServer.TECHNOLOGY_SQL.getCode()))
			return new SqlServerAdditionalParameters();
		if (code.equals(RegisteredProductSybase.TECHNOLOGY_SYBASE.getCode()))
			return new SybaseAdditionalParameters();
		if (code.equals(RegisteredProductInsight.TECHNOLOGY_TUXEDO.getCode()))
			return new TuxedoAdditionalParameters();
		if (code.equals(RegisteredProductWeb.TECHNOLOGY_WEB.getCode()))
			return new WebAdditionalParameters();
		if (code.equals(RegisteredProductJ2ee.TECHNOLOGY_J2EE.getCode()))
			return new J2eeAdditionalParameters();
		// Any other code, including an empty one, gets the general reader with its installations
		// and cluster parameters.
		return new GeneralAdditionalParameters();
	}
}
