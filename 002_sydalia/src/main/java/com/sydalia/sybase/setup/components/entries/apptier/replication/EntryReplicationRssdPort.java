/*
 * One-field detection entry for the RSSD port parameter, which EntryReplicationVerifyDatabase
 * needs in scope and sends as rssd-port.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryReplicationRssdPort extends CollectionEntryDetectOneField {

	public EntryReplicationRssdPort(SetupProcess proxy)
			throws PssInternalException {
		super(proxy);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "sybase-replication-server-rssd-port";
	}
}
