/*
 * One-field detection entry for the RSSD i3 user, which isAllowEditChange marks editable;
 * EntryReplicationVerifyDatabase sends this value to the rs-verify-rssd script as rssd-user.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryReplicationRssdI3User extends CollectionEntryDetectOneField {

	public EntryReplicationRssdI3User(SetupProcess proxy)
			throws PssInternalException {
		super(proxy);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "sybase-replication-server-rssd-i3-user";
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
}
