/*
 * Validates, with no user response, that "install-insight" holds a boolean, the flag that the
 * form-mode, J2EE-instance and real-instance entries read before doing any work.
 */
package com.sydalia.insight.setup.components.entries.apptier.oa;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryInsightOaInstallInsightVerify extends CollectionEntryNoResponse
{
    public EntryInsightOaInstallInsightVerify(SetupProcess process) throws PssInternalException
    {
        super(process);

        addScope("install-insight");
    }

    protected void execute() throws PssInternalException
    {
        getParameters().validateBoolean("install-insight", true);
    }
}
