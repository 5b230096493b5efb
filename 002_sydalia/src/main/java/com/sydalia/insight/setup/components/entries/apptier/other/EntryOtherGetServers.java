/*
 * Server picker for the network type that fills "instance-server-machine-name". isValid accepts
 * every server and handleDefaults sets nothing. The only filter is the one getOnlyWithBa returns,
 * which depends on the chosen monitor method.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOtherGetServers extends EntryGetServers {

	public EntryOtherGetServers(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess, RegisteredProductInsight.TYPE_NETWORK);
	}

	@Override
	protected boolean isValid(DbServer dbServer) throws PssInternalException {
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "instance-server-machine-name";
	}

	@Override
	protected boolean getOnlyWithBa() throws PssInternalException {
		
		// Read with the mandatory flag off, so the value is null when no method has been chosen
		// yet.
		String monitorMethod = getParameters().getParameterValue("other-monitor-method", false);
		
		if(monitorMethod==null) {
			return true; // unknown method, so no filtered list
		} else {
			
			// The comparison ignores case. The local method, or no method at all, gives true. Any
			// other method gives false.
			if(monitorMethod.equalsIgnoreCase(OtherMonitorMethodEnum.MONITOR_METHOD_LOCAL.toString())) {
				return true; // local insight
			}
			return false;
		}
	}
}
