/*
 * Collects the i3 Oracle user's encrypted password as one detected field, scoped to
 * detected-proxy-id and open to change in edit mode. It is disabled when the collector uses a
 * manual schema, where EntryOracleI3UserManualSchema copies the value from the DBA password
 * instead.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleI3Password extends CollectionEntryDetectOneField {

    public EntryOracleI3Password(SetupProcess process) throws PssInternalException {
        super(process);
        addScope("detected-proxy-id");
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        return true;
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "oracle-i3-encrypted-password";
    }

    @Override
    protected boolean isEnabled() throws PssInternalException {
        // In manual-schema mode the password comes from the DBA password, so it is not asked for
        // here.
        if (InstallerOracleCollector.isManualSchema(getSetupProcess()))
            return false;
        return super.isEnabled();
    }
}
