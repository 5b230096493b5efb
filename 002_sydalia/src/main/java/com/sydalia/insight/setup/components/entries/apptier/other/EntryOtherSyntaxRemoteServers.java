/*
 * Validates each server listed in "other-remote-servers" when the monitor method is remote. Each
 * row of the complex parameter gives a "remote-server" name, which is loaded for the setup
 * process's proxy. A name with no matching server stops setup with an InfraException, and a found
 * server has its version checked. isMandatory gates the entry on the remote value of
 * "other-monitor-method", ignoring case.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.parameters.complex.ComplexSubParameter;
import com.sydalia.infra.setup.components.entries.server.EntryServerVersionValidate;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOtherSyntaxRemoteServers extends CollectionEntryNoResponse
{

	public EntryOtherSyntaxRemoteServers(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("other-remote-servers");
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		// The cast assumes this parameter is stored as a ComplexParameter; any other type would
		// throw ClassCastException.
		ComplexParameter parameter = (ComplexParameter) getParameters().getParameter("other-remote-servers", true);
		
		for(ComplexSubParameter subParameter : parameter.getSubParameters())
		{
			String serverName = subParameter.getAttribute("remote-server").getValue();

			// The result is tested for null below, so a missing server is reported by name instead
			// of failing later in the version check.
			DbServer dbServer =  DbServer.loadByProxyAndName(getSetupProcess().getProxy(), serverName, false, true);
			
			if(dbServer == null)
			{
				throw new InfraException(null, "Server " + serverName + " is not installed."); 		
			}

			// Unlike the local-server entry, the install flag is always true here, whatever the
			// setup mode.
			EntryServerVersionValidate.validateServerVersion(dbServer,true);
		}
	}
	
	/**
	 * 	This entry is relevant and mandatory when the OtherMonitorMethod is remote.
	 */
	@Override
	public boolean isMandatory() throws PssInternalException
	{
		String monitorMethod = getParameters().getParameterValue("other-monitor-method", true);
		
		if (monitorMethod.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_REMOTE.toString()))
		{
			return true;
		}
		return false;
	}
}
