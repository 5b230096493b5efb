/*
 * Optional variant of the point support-matrix check. The parent receives a separate install
 * parameter, while the server comes from the stored server parameter. execute skips the check when
 * the focal is not installed, except in a framework setup process, where the parent check is
 * called without consulting the proxy.
 */
package com.sydalia.alerts.setup.components.entries;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameterOptional;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryAlertsPointSupportMatrixOptional extends EntrySupportMatrixForServerParameterOptional
{
    private String m_parameterName;

    public EntryAlertsPointSupportMatrixOptional(SetupProcess a_process, String a_serverParameter, String a_installParameter) throws PssInternalException
    {
        super(a_process, a_installParameter, false);

        // Both parameter names and the detected proxy are registered with addScope, so the entry
        // is tied to all three values.
        m_parameterName = a_serverParameter;
        addScope(m_parameterName);
        addScope(a_installParameter);
        addScope("detected-proxy-id");
    }

    protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
    {
        return RegisteredProductAlertsPoint.TYPE_POINT;
    }

    public String getServerParameterName() throws PssInternalException
    {
        return m_parameterName;
    }

    protected void execute() throws PssInternalException
    {
        // In a framework process the proxy's focal state is not read, so it cannot suppress the
        // check there.
        if (!(getSetupProcess() instanceof SetupProcessFramework))
        {
            DbProxy proxy = getSetupProcess().getProxy();
            if (!RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(proxy))
                return;
        }

        super.execute();
    }
}
