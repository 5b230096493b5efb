/*
 * Fills oracle-connection-pool-server with the full name of the collector's database server and
 * forces it as the default. The entry has no user response. It requires the setup process to be a
 * SetupProcessTierOracle, because of the cast.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleConnectionPoolServer extends CollectionEntryNoResponse
{
	public EntryOracleConnectionPoolServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		this.addScope("detected-proxy-id");
		this.addScope("collector-server-machine-name");
	}

	protected void execute() throws PssInternalException
	{
		SetupProcessTierOracle setupProcess = (SetupProcessTierOracle)this.getSetupProcess();
		// Outside GUI mode, a value already supplied is kept. In GUI mode the value is always
		// replaced with the detected server name.
		if((!setupProcess.isGuiMode())&&(getParameters().getParameter("oracle-connection-pool-server",false) != null))
		{
			return;
		}
		DbServer dbServer = setupProcess.getCollectorDbServer();
		this.setParameterAndForceDefaults("oracle-connection-pool-server",dbServer.getFullName());
	}
}
