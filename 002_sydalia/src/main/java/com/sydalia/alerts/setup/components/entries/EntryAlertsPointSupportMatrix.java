/*
 * Runs the support-matrix check for the alerts point installation type against the server named by
 * a caller-chosen parameter. The constructor stores that parameter name, and
 * getServerParameterName hands it to the inherited check. execute calls the inherited check only
 * when the alerts focal is installed on the proxy.
 */
package com.sydalia.alerts.setup.components.entries;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryAlertsPointSupportMatrix extends EntrySupportMatrixForServerParameter
{
    /**
     * Holds the name of the parameter that carries the server to check. It is set once in the
     * constructor and also registered with addScope.
     */
    private String m_parameterName;

    public EntryAlertsPointSupportMatrix(SetupProcess a_process, String a_serverParameter) throws PssInternalException
    {
        super(a_process, false);

        m_parameterName = a_serverParameter;
        addScope(m_parameterName);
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
        DbProxy proxy = getSetupProcess().getProxy();
        // When no focal is installed, execute ends without the support-matrix check and without
        // any error.
        if (!RegisteredProductAlertsFocal.TYPE_FOCAL.isInstalled(proxy))
            return;

        super.execute();
    }
}
