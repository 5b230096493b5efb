package com.sydalia.alerts.settings.handlers.metrics.settings;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A metric that the main deleted and sends on to a proxy's Alerts FocalPoint: it is deleted there
 * with its settings and actions and sent on no further.
 */
public class DeleteProxyCustomizedMetricHandler extends DeleteCustomizedMetricHandler {

    /**
     * The main checked its user before it sent the deletion on.
     */
    public boolean userHasPermission() {
        return true;
    }

    /**
     * The deletion came from the main and goes no further.
     */
    public void distributeToProxies() throws PssInternalException {
    }
}
