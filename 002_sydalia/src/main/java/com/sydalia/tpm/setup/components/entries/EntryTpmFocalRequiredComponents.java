/*
 * During collection, checks that installing TPM comes with installing the PW focal component. When
 * it does not, it reports an error that names both focal types.
 */
package com.sydalia.tpm.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

public class EntryTpmFocalRequiredComponents extends EntryRequiredComponent
{
    public EntryTpmFocalRequiredComponents(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        // Used to decide which parameters scope the entry should ask
        addScope("install-pw");
        addScope("install-tpm");
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // A true "component-still-active" skips the check; a missing value counts as false.
        if (getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false))
        {
            return;
        }

        // Installing TPM requires the PW focal component to be installed as well
        if (getParameters().getParameterValueAsBoolean("install-tpm", true) &&
            !getParameters().getParameterValueAsBoolean("install-pw", true))
        {
            // Example: install-tpm true and install-pw false reach this line. Install-tpm false
            // never does, whatever install-pw is.
            provideError(RegisteredProductPw.TYPE_FOCAL, RegisteredProductTpm.TYPE_FOCAL);
        }
    }
}
