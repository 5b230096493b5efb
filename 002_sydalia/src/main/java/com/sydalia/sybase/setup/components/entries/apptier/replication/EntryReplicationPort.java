/*
 * One-field detection entry for sybase-replication-server-port, which EntryReplicationDetectDb
 * passes to its verification script as rs-port; all other behaviour comes from the base class.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryReplicationPort extends CollectionEntryDetectOneField {

	public EntryReplicationPort(SetupProcess proxy)
			throws PssInternalException {
		super(proxy);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "sybase-replication-server-port";
	}
}
