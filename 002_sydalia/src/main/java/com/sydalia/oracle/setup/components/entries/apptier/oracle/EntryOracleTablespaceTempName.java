/*
 * Sets up the "oracle-tablespace-temp-name" choice. The default is the I3 user name plus "_TMP",
 * and the list holds temporary tablespaces found by EntryOracleTablespacesDetect. getList filters
 * that entry's results by "/temporary-tablespaces/". It shares the cached detection run with
 * EntryOracleTablespaceName, which filters the same results by "/tablespaces/".
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryOracleTablespaceTempName extends CollectionEntryDetectList {

	public EntryOracleTablespaceTempName(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("oracle-i3-user");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "oracle-tablespace-temp-name";
	}

    @Override
	protected boolean runIfScopeExists() throws PssInternalException {
		return true;
	}

	@Override
    protected void handleDefaults() throws PssInternalException {
		String oracleI3User = getParameters().getParameterValue("oracle-i3-user", true);
		// Example: user "PSS" gives the default "PSS_TMP", which stays distinct from the regular
		// tablespace default "PSS".
		getDefaults().setDefaultValue("oracle-tablespace-temp-name", oracleI3User + "_TMP");
	}

    @Override
    protected List<String> getList() throws PssInternalException {

        LinkedList<String> list = new LinkedList<String>();

        CollectionEntries entries = getEntries();

        EntryOracleTablespacesDetect collectorEntryOracleTablespaces =
                (EntryOracleTablespacesDetect) entries.getFirstEntryByClass(EntryOracleTablespacesDetect.class);

        // Only detected names containing "/temporary-tablespaces/" are kept, so regular
        // tablespaces found by the same script are left out.
        collectorEntryOracleTablespaces.updateResults(list, "/temporary-tablespaces/");

        return list;
    }
}
