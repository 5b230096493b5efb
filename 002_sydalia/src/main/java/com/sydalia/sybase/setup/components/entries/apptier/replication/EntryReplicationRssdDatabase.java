/*
 * One-field detection entry for the RSSD database parameter. getValue reads the parameter directly
 * as a required value, which is where EntryReplicationDetectDb stores either the detected database
 * name or its placeholder.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryReplicationRssdDatabase extends CollectionEntryDetectOneField {

	public EntryReplicationRssdDatabase(SetupProcess proxy)
			throws PssInternalException {
		super(proxy);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "sybase-replication-server-rssd-database";
	}
	
	@Override
	protected String getValue() throws PssInternalException {
		return getParameters().getParameterValue(getRequiredField(), true);
	}
}
