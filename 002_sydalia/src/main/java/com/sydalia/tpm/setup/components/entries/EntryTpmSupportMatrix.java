/*
 * Connects TPM to the shared support-matrix check for an optional server parameter. The check is
 * tied to the "install-tpm" flag, the TPM focal type and the "tpm-server-machine-name" server
 * parameter.
 */
package com.sydalia.tpm.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameterOptional;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

public class EntryTpmSupportMatrix extends EntrySupportMatrixForServerParameterOptional
{

    public EntryTpmSupportMatrix(SetupProcess setupProcess) throws PssInternalException
    {
        // This flag name must match the one the install entry sets and the handler loads.
        super(setupProcess, "install-tpm");
    }

    @Override
    protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
    {
        return RegisteredProductTpm.TYPE_FOCAL;
    }

    @Override
    public String getServerParameterName() throws PssInternalException
    {
        return "tpm-server-machine-name";
    }
}
