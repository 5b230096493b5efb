/*
 * Validates a boolean integration answer against the proxy. A subclass names the parameter.
 * execute then checks that the value is a valid boolean and reports a missing required component
 * when the user chose it but no alerts focal installation exists on the proxy. The parameter name
 * is read from the constructor, so a subclass must return it without relying on its own fields,
 * which are not yet set at that point.
 */
package com.sydalia.alerts.setup.components.entries;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class EntryAlertsIntegrationValidate extends EntryRequiredComponent
{
    protected abstract String getIntegrationParameterName();

    public EntryAlertsIntegrationValidate(SetupProcess a_process) throws PssInternalException
    {
        super(a_process);

        addScope(getIntegrationParameterName());
        addScope("detected-proxy-id");
    }

    /**
     * Finds the product code cited in the error. An in-depth focal process supplies it directly.
     * Any other process must be a tier process, or the cast throws; its instance technology then
     * resolves the focal code for the proxy.
     */
    private ProductCode getProductCode() throws PssInternalException
    {
        if (getSetupProcess() instanceof SetupProcessIndepthFocal)
        {
            SetupProcessIndepthFocal indepthFocal = (SetupProcessIndepthFocal) getSetupProcess();
            return indepthFocal.getFocalProductCode();
        }
        else
        {
            SetupProcessTier processAppTier = (SetupProcessTier) getSetupProcess();
            return processAppTier.getInstanceTechnology().getFocalProductCode(processAppTier.getProxy());
        }
    }

    protected void execute() throws PssInternalException
    {
        String parameter = getIntegrationParameterName();
        getParameters().validateBoolean(parameter, true);

        boolean checked = getParameters().getParameterValueAsBoolean(parameter, true);
        // Installed here means an installation record of the focal type loads for the proxy,
        // rather than the isInstalled test the input entry uses.
        boolean installed = (DbInstallation.loadByComponentInstallationType(getSetupProcess().getProxy(), RegisteredProductAlertsFocal.TYPE_FOCAL, false, false) != null);

        // Only a checked answer with a missing focal raises an error. An unchecked answer passes
        // whether or not the focal is installed.
        if (checked && !installed)
        {
            provideError(RegisteredProductAlertsFocal.TYPE_FOCAL, getProductCode(), InstallationCode.FOCAL);
        }
    }
}
