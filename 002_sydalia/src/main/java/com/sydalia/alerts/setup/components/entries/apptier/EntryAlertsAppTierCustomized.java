/*
 * Integration entry for the customized alerts answer on an application tier, keyed by the
 * install-alerts-customized parameter.
 */
package com.sydalia.alerts.setup.components.entries.apptier;

import com.sydalia.alerts.setup.components.entries.EntryAlertsIntegration;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryAlertsAppTierCustomized extends EntryAlertsIntegration
{

    public EntryAlertsAppTierCustomized(SetupProcess a_process) throws PssInternalException
    {
        super(a_process);
    }

    @Override
    protected String getIntegrationParameterName()
    {
        return "install-alerts-customized";
    }

    /**
     * Replaces the inherited default so the answer starts unchecked even when the alerts focal is
     * installed. Whether the entry is enabled still follows the focal.
     */
    @Override
    protected void handleDefaults() throws PssInternalException
    {
        getDefaults().setDefaultValue(getIntegrationParameterName(), false);
    }

}
