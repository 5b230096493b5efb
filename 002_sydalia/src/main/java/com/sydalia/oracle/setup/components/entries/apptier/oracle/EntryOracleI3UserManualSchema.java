/*
 * In manual-schema mode, copies the DBA user and encrypted password into oracle-i3-user and
 * oracle-i3-encrypted-password. The detecting i3 entries leave these empty because they are
 * disabled in that mode. The entry is optional, asks nothing, runs at VALUES_BYPASS priority and
 * keeps any i3 value already set.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleI3UserManualSchema extends CollectionEntryNoResponse {

    public EntryOracleI3UserManualSchema(SetupProcess process) throws PssInternalException {
        super(process);
        addScope("detected-proxy-id");
        addScope("oracle-dba-user");
        addScope("oracle-dba-encrypted-password");
    }

    @Override
    protected boolean isMandatory() throws PssInternalException {
        return false;
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.VALUES_BYPASS;
    }

    @Override
    protected void execute() throws PssInternalException {
        // Outside manual-schema mode the i3 credentials come from detection and user input
        // instead.
        if (!InstallerOracleCollector.isManualSchema(getSetupProcess()))
            return;
        handleParameter("oracle-dba-user", "oracle-i3-user");
        handleParameter("oracle-dba-encrypted-password", "oracle-i3-encrypted-password");
    }

    // Copies the DBA value into the i3 parameter unless the i3 parameter is already set
    private void handleParameter(String dba, String i3) throws PssInternalException {
        // An existing i3 parameter wins, so a value set earlier is not overwritten; a missing DBA
        // value leaves the i3 parameter unset.
        if (getParameters().getParameter(i3, false) != null)
            return;
        String dbaValue = getParameters().getParameterValue(dba, false);
        if (dbaValue == null)
            return;
        setParameterAndForceDefaults(i3, dbaValue);
    }
}
