/*
 * Computes the default temporary tablespace file name as the value of "oracle-i3-user" followed by
 * "_TMP.dbf". For example, user "PSS" gives "PSS_TMP.dbf". The "_TMP" part keeps this name
 * distinct from the data file name, which EntryOracleTablespaceFile builds as "PSS.dbf".
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleTablespaceTempFile extends CollectionEntryDetectOneField {

	public EntryOracleTablespaceTempFile(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
        addScope("oracle-i3-user");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "oracle-tablespace-temp-file";
	}

	@Override
	protected boolean runIfScopeExists() throws PssInternalException {
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		String oracleI3User = getParameters().getParameterValue("oracle-i3-user", true);
		getDefaults().setDefaultValue("oracle-tablespace-temp-file", oracleI3User + "_TMP.dbf");
	}
}
