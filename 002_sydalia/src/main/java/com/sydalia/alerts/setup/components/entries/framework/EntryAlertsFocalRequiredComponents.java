/*
 * Checks the framework's alerts install choice against its dependencies. execute returns early
 * when component-still-active is set. Otherwise, a chosen install-alerts requires install-pw as
 * well. A cleared install-alerts requires that no alerts point installation remains on the proxy,
 * apart from points the point handler uninstalls together with the framework.
 */
package com.sydalia.alerts.setup.components.entries.framework;

import com.sydalia.alerts.setup.components.ProductSetupHandlerAlertsPoint;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.LinkedList;

public class EntryAlertsFocalRequiredComponents extends EntryRequiredComponent
{
    public EntryAlertsFocalRequiredComponents(SetupProcess a_process) throws PssInternalException
    {
        super(a_process);

        addScope("install-pw");
        addScope("install-alerts");
        addScope("detected-proxy-id");
    }

    protected void execute() throws PssInternalException
    {
        // With the default read, a missing component-still-active parameter counts as false and
        // lets the checks run.
        boolean stillExists = getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false);
        if (stillExists)
            return;

        boolean install = getParameters().getParameterValueAsBoolean("install-alerts", true);
        if (install)
        {
            checkPwExists();
        }
        else
        {
            checkAlertsPointsUninstalled();
        }

    }

    /**
     * Loads the proxy's point installations and throws on the first one that would outlive the
     * focal. An empty list passes.
     */
    private void checkAlertsPointsUninstalled() throws PssInternalException
    {
        LinkedList<DbInstallation> points = DbInstallations.loadByProxyAndType(getSetupProcess().getProxy(), RegisteredProductAlertsPoint.INSTALLATION_POINT, true);
        for (DbInstallation point : points)
        {
            // Points that needToUninstallAsPartOfFramework accepts are removed along with the
            // framework, so they do not block the focal's removal.
            if (ProductSetupHandlerAlertsPoint.needToUninstallAsPartOfFramework(point))
                continue;

            // The message names the focal as the product being uninstalled, and the point's
            // product, installation type and server as the dependency that blocks it.
            UiMessage message = new UiMessage(17626);
            message.setParameter("uninstalled-product", RegisteredProductAlertsFocal.PRODUCT_CODE.getCode());
            message.setParameter("uninstalled-installation", InstallationCode.FOCAL.toString());
            message.setParameter("depend-product", point.getProduct().getCode());
            message.setParameter("depend-installation", point.getType().getCode());
            message.setParameter("depend-server", point.getServer().getName());

            throw new InfraException(message);
        }
    }

    private void checkPwExists() throws PssInternalException
    {
        // This method is called only when install-alerts is true, so the error hinges on
        // install-pw being false. It reports the RegisteredProductPw focal type as required by the
        // alerts focal.
        if (getParameters().getParameterValueAsBoolean("install-alerts", true) && !getParameters().getParameterValueAsBoolean("install-pw", true))
        {
            provideError(RegisteredProductPw.TYPE_FOCAL, RegisteredProductAlertsFocal.TYPE_FOCAL);
        }
    }
}
