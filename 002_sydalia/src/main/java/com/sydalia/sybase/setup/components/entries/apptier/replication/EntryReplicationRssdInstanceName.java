/*
 * One-field detection entry for the RSSD instance. getValue reads the parameter directly with
 * required set true, so it returns whatever EntryReplicationDetectDb stored, whether detected or
 * the rssd-instance placeholder.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryReplicationRssdInstanceName extends CollectionEntryDetectOneField {

	public EntryReplicationRssdInstanceName(SetupProcess proxy)
			throws PssInternalException {
		super(proxy);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "sybase-replication-server-rssd-instance";
	}

	@Override
	protected String getValue() throws PssInternalException {
		return getParameters().getParameterValue(getRequiredField(), true);
	}
}
