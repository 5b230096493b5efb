/*
 * Defaults the TPM server machine name to the PW server machine name, so both share a machine
 * unless the value is set otherwise. The entry is not mandatory.
 */
package com.sydalia.tpm.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTpmServer extends CollectionEntryNoResponse
{

    public EntryTpmServer(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);

        // Adds the PW server parameter to the scope, so execute can read it as the source of the
        // default.
        addScope("pw-server-machine-name");
    }

    @Override
    protected void execute() throws PssInternalException
    {
        String pwServer = getParameters().getParameterValue("pw-server-machine-name", true);

        getDefaults().setDefaultValue("tpm-server-machine-name", pwServer);
    }

    @Override
    protected boolean isMandatory() throws PssInternalException
    {
        return false;
    }
}
