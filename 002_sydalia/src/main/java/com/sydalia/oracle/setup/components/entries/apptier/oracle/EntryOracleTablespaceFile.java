/*
 * Computes the default tablespace data file name as the value of "oracle-i3-user" followed by
 * ".dbf". For example, user "PSS" gives "PSS.dbf". The I3 user is the only scope field, so the
 * default follows that parameter. The temporary file entry uses the suffix "_TMP.dbf" instead,
 * which keeps the two names distinct.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleTablespaceFile extends CollectionEntryDetectOneField {

	public EntryOracleTablespaceFile(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
        addScope("oracle-i3-user");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "oracle-tablespace-file";
	}

	@Override
	protected boolean runIfScopeExists() throws PssInternalException {
		return true;
	}

	@Override
    protected void handleDefaults() throws PssInternalException {
		String oracleI3User = getParameters().getParameterValue("oracle-i3-user", true);
		getDefaults().setDefaultValue("oracle-tablespace-file", oracleI3User + ".dbf");
	}
}
