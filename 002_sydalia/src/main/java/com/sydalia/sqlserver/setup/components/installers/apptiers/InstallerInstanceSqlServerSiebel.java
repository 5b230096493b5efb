/*
 * Lets the Siebel instance installer find its database as a SQL Server instance.
 * getDatabaseInstance reads the Siebel database instance name parameter. It then loads the
 * instance with that name from the process's proxy under the SQL Server technology code and
 * returns the result as is.
 */
package com.sydalia.sqlserver.setup.components.installers.apptiers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.installers.InstallerInstanceSiebel;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class InstallerInstanceSqlServerSiebel extends InstallerInstanceSiebel {

    public InstallerInstanceSqlServerSiebel(SetupProcess process) throws PssInternalException {
	super(process);
    }

    @Override
    protected DbInstance getDatabaseInstance() throws PssInternalException {
	Parameters parameters = getSetupProcess().getParameters();
	String sqlServerInstanceName = parameters.getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, true);
	// The lookup is keyed by proxy, technology and name together, so the technology code narrows
	// which instance of that name is loaded.
	DbInstance sqlServerInstance = DbInstance.loadByProxyAndName(getSetupProcess().getProxy(), RegisteredProductSqlServer.TECHNOLOGY_SQL, sqlServerInstanceName, false, true);
	return sqlServerInstance;
    }

}
