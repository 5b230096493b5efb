/*
 * One-field detection entry for sybase-replication-server-instance-name, the parameter
 * EntryReplicationDetectDb passes to setInstanceName; isAllowEditChange returns false here, while
 * the user and path entries return true.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryReplicationInstanceNameSuffix extends CollectionEntryDetectOneField {

	public EntryReplicationInstanceNameSuffix(SetupProcess proxy)
			throws PssInternalException {
		super(proxy);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "sybase-replication-server-instance-name";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return false;
	}
}
