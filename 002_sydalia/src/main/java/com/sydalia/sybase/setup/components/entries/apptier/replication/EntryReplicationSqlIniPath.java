/*
 * One-field detection entry for the replication server's sql-ini path, marked editable;
 * EntryReplicationDetectDb passes it to rs-verify-instance as rs-interface-file.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryReplicationSqlIniPath extends CollectionEntryDetectOneField {

	public EntryReplicationSqlIniPath(SetupProcess proxy)
			throws PssInternalException {
		super(proxy);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "sybase-replication-server-sql-ini-path";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
}
