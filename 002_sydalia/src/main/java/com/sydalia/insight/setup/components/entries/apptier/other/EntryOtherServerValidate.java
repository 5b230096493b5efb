/*
 * Checks the version of the instance server, but only when the other-tier monitor method is local.
 * isMandatory compares the "other-monitor-method" parameter with the local enum value, ignoring
 * case, and execute returns at once when that check fails. Otherwise the server named by
 * "instance-server-machine-name" is loaded for the setup process's proxy, and its version is
 * validated. The install flag passed to that check depends on the current setup mode.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.entries.server.EntryServerVersionValidate;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * This entry loads the instance server and validates its version.
 */

public class EntryOtherServerValidate extends CollectionEntryNoResponse
{
	public EntryOtherServerValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("other-monitor-method");
		addScope("instance-server-machine-name");
	}

	/**
	 * 	This entry is relevant and mandatory when the OtherMonitorMethod is local.
	 */
	@Override
	protected boolean isMandatory() throws PssInternalException
	{
		String monitorMethod = getParameters().getParameterValue("other-monitor-method", true);
		
		if (monitorMethod.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_LOCAL.toString()))
		{
			return true;
		}
		return false;
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		// execute repeats the mandatory test itself, so with remote monitoring no server lookup or
		// version check is done.
		if(!isMandatory())
		{
			return;
		}
		
		String serverName = getParameters().getParameterValue("instance-server-machine-name", true);
		
		// installMode is true only when the process mode is a SetupModeInstall; any other mode
		// passes false to the version check.
		boolean installMode = false;
		if (getSetupProcess().getMode() instanceof SetupModeInstall)
		{
			installMode = true;
		}
		
		DbServer dbServer =  DbServer.loadByProxyAndName(getSetupProcess().getProxy(), serverName, true, true);
		EntryServerVersionValidate.validateServerVersion(dbServer, installMode);
	}
}
