/*
 * Configures the inherited EntryGetServers logic for RegisteredProductInsight.TYPE_VMWARE, with
 * "instance-server-machine-name" as the required field.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryVmwareGetServersInstance extends EntryGetServers {

	public EntryVmwareGetServersInstance(SetupProcess process) throws PssInternalException {
		super(process, RegisteredProductInsight.TYPE_VMWARE);
		
	}

	@Override
	protected boolean isValid(DbServer dbServer) throws PssInternalException {
		return true;
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "instance-server-machine-name";
	}

	@Override
	protected boolean getOnlyWithBa() throws PssInternalException {
		return false;
	}

}
