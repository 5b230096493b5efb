/*
 * Base for a setup entry that collects one alerts integration answer, whose parameter name a
 * subclass supplies. That name is also the required field. Both the default answer and whether the
 * entry is enabled follow from whether the alerts focal type is installed on the process proxy.
 */
package com.sydalia.alerts.setup.components.entries;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class EntryAlertsIntegration extends CollectionEntryDetectOneField
{
    protected abstract String getIntegrationParameterName();

    public EntryAlertsIntegration(SetupProcess a_process) throws PssInternalException
    {
        super(a_process);

        addScope("detected-proxy-id");
    }

    protected String getRequiredField() throws PssInternalException
    {
        return getIntegrationParameterName();
    }

    protected boolean isAllowEditChange() throws PssInternalException
    {
        return true;
    }

    protected void handleDefaults() throws PssInternalException
    {
        // The default is checked exactly when the focal is installed, so a proxy without it starts
        // with false.
        getDefaults().setDefaultValue(getIntegrationParameterName(), RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(getSetupProcess().getProxy()));
    }

    protected boolean isEnabled() throws PssInternalException
    {
        return RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(getSetupProcess().getProxy());
    }
}
