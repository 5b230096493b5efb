/*
 * One-field detection entry for the RSSD host parameter, which EntryReplicationVerifyDatabase
 * sends as rssd-host; unlike the RSSD instance and database entries, it keeps the base getValue.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryReplicationRssdHost extends CollectionEntryDetectOneField {

	public EntryReplicationRssdHost(SetupProcess proxy)
			throws PssInternalException {
		super(proxy);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "sybase-replication-server-rssd-host";
	}
}
