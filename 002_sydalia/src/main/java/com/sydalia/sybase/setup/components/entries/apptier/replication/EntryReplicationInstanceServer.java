/*
 * One-field detection entry for instance-server-machine-name, the host that
 * EntryReplicationDetectDb sends as rs-host; edit permission is left to the base class default.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryReplicationInstanceServer extends CollectionEntryDetectOneField {
	
	public EntryReplicationInstanceServer(SetupProcess proxy) throws PssInternalException {
		super(proxy);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "instance-server-machine-name";
	}
}
