/*
 * Uppercases the Oracle instance name parameter, but only when the collector server it targets
 * runs Windows. The server is looked up through the setup process's proxy by the collector server
 * machine name, and its OS flavor decides whether anything happens. A name that already equals its
 * uppercase form is left as it is. A change is written back with setParameterAndForceDefaults. The
 * entry reports VALUES_BYPASS priority and accepts every setup mode.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntryOracleInstanceNameFix extends CollectionEntryNoResponse
{
	public EntryOracleInstanceNameFix(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-name");
	}

	protected boolean runInMode(SetupMode p_mode) throws PssInternalException
	{
		return true;
	}

	protected void execute() throws PssInternalException
	{
		String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
		DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), serverName, true, true);

		// On a server that is not Windows, the instance name is kept exactly as entered.
		if (!dbServer.getOsFlavor().equals(FactoryOsFlavor.WINDOWS))
			return;

		String instanceName = getParameters().getParameterValue("instance-name", true);

		// Example: "orcl1" differs from "ORCL1", so it is rewritten, while "ORCL1" returns here
		// with no parameter write.
		if (instanceName.equals(EnhancedString.upper(instanceName)))
			return;

		instanceName = EnhancedString.upper(instanceName);
		setParameterAndForceDefaults("instance-name", instanceName);
	}

	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.VALUES_BYPASS;
	}
}
