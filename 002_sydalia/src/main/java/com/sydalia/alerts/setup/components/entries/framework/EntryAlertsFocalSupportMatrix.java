/*
 * Optional support-matrix check for the alerts focal installation type. It applies to the server
 * in alerts-server-machine-name and is tied to the install-alerts parameter passed to the parent.
 */
package com.sydalia.alerts.setup.components.entries.framework;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameterOptional;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryAlertsFocalSupportMatrix extends EntrySupportMatrixForServerParameterOptional
{
    public EntryAlertsFocalSupportMatrix(SetupProcess a_process) throws PssInternalException
    {
        super(a_process, "install-alerts");
    }

    protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
    {
        return RegisteredProductAlertsFocal.TYPE_FOCAL;
    }

    /**
     * This is the same parameter whose default EntryAlertsFocalServer fills from the pw server, so
     * the check normally runs against that machine.
     */
    public String getServerParameterName() throws PssInternalException
    {
        return "alerts-server-machine-name";
    }
}
