/*
 * Entry that only sets a default: "install-tpm" defaults to true. The required-component check
 * reads this flag to decide whether PW must also be installed.
 */
package com.sydalia.tpm.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTpmInstall extends CollectionEntryNoResponse
{
    public EntryTpmInstall(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected void execute() throws PssInternalException
    {
        getDefaults().setDefaultValue("install-tpm", true);
    }
}
