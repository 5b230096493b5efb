/*
 * Validation counterpart of the customized entry: a checked install-alerts-customized answer on a
 * proxy without the alerts focal is reported as an error.
 */
package com.sydalia.alerts.setup.components.entries.apptier;

import com.sydalia.alerts.setup.components.entries.EntryAlertsIntegrationValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryAlertsAppTierCustomizedValidate extends EntryAlertsIntegrationValidate
{

    public EntryAlertsAppTierCustomizedValidate(SetupProcess a_process) throws PssInternalException
    {
        super(a_process);
    }

    /**
     * This name must match EntryAlertsAppTierCustomized so both entries address the same answer.
     */
    @Override
    protected String getIntegrationParameterName()
    {
        return "install-alerts-customized";
    }

}
