/*
 * Sets up the "oracle-tablespace-name" choice. The default is the I3 user name, and the list holds
 * tablespaces found by EntryOracleTablespacesDetect. getList takes the first registered detect
 * entry and asks it for detected values whose names contain "/tablespaces/". That entry keeps its
 * script after the first run, so this list and the temporary tablespace list come from one run,
 * provided both receive the same entry instance.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryOracleTablespaceName extends CollectionEntryDetectList {

    public EntryOracleTablespaceName(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("oracle-i3-user");
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "oracle-tablespace-name";
    }

    @Override
    protected boolean runIfScopeExists() throws PssInternalException {
        return true;
    }

    @Override
    protected void handleDefaults() throws PssInternalException {
        String oracleI3User = getParameters().getParameterValue("oracle-i3-user", true);
        // The default is the I3 user name unchanged. For example, "PSS" gives tablespace "PSS".
        getDefaults().setDefaultValue("oracle-tablespace-name", oracleI3User);
    }

    @Override
    protected List<String> getList() throws PssInternalException {

        LinkedList<String> list = new LinkedList<String>();

        CollectionEntries entries = getEntries();

        // The cast requires that the first entry registered for that class is an
        // EntryOracleTablespacesDetect.
        EntryOracleTablespacesDetect collectorEntryOracleTablespaces =
                (EntryOracleTablespacesDetect) entries.getFirstEntryByClass(EntryOracleTablespacesDetect.class);

        // Matching is by substring. "/temporary-tablespaces/" does not contain "/tablespaces/"
        // because a hyphen, not a slash, comes before "tablespaces", so temporary tablespaces stay
        // out of this list.
        collectorEntryOracleTablespaces.updateResults(list, "/tablespaces/");

        return list;
    }
}
