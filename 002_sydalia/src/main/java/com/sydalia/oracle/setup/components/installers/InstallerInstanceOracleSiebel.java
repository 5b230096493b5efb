/*
 * Installs a Siebel instance whose database is an Oracle instance. It adds the database server
 * name as a registry-backed instance parameter and resolves the Oracle DbInstance from the Siebel
 * database-instance and database-server parameters.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.installers.InstallerInstanceSiebel;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

/**
 * Siebel instance installer whose database is an Oracle instance.
 */
public class InstallerInstanceOracleSiebel extends InstallerInstanceSiebel
{
	public InstallerInstanceOracleSiebel(SetupProcess process) throws PssInternalException
	{
		super(process);

		addRegistryParameter(new RegistryParameter(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_SERVER_NAME, getInstanceRegistryPath("database-server"))); // instance parameter
	}
	
	protected DbInstance getDatabaseInstance() throws PssInternalException
	{
		Parameters parameters = getSetupProcess().getParameters();
		
		String oracleInstanceName = parameters.getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, true);
		String oracleInstanceServerName = parameters.getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_SERVER_NAME, true);
		DbServer server = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), oracleInstanceServerName, true, true);
		// Instance names may carry a "(server)" suffix, which is stripped before the lookup. For
		// example, "ORCL (dbhost1)" with server "dbhost1" finds "(dbhost1)" at index 5, giving
		// "ORCL " and, after trim, "ORCL".
		oracleInstanceName = removeConcatenatedServer(oracleInstanceName, oracleInstanceServerName);
		DbInstance oracleInstance = DbInstance.loadByServerTechnologyAndName(server, RegisteredProductOracle.TECHNOLOGY_ORACLE, oracleInstanceName, true, true);
		return oracleInstance;
	}
	
	private String removeConcatenatedServer(String oracleInstanceName, String oracleInstanceServerName)
	{
		int serverIndex = oracleInstanceName.indexOf("(" + oracleInstanceServerName + ")");
		// indexOf returns -1 when the suffix is absent, and the name is then used unchanged.
		if (serverIndex <= -1)
			return oracleInstanceName;
		
		return oracleInstanceName.substring(0, serverIndex).trim();
	}
}
