package com.sydalia.alerts.settings.handlers.metrics.settings;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A customized metric that the main created and sends on to a proxy's Alerts FocalPoint: it is
 * created there under the main's id (indicator_id) and sent on no further.
 */
public class CreateProxyCustomizedMetricHandler extends CreateCustomizedMetricHandler {

    /**
     * The main checked its user before it sent the metric on.
     */
    public boolean userHasPermission() {
        return true;
    }

    /**
     * The main's id is reused, so the metric carries the same id on the main and on the proxy.
     */
    protected String nextIndicatorId() {
        return getRequestElement().getAttributeValue("indicator_id");
    }

    /**
     * The metric came from the main and goes no further.
     */
    public void distributeToProxies() throws PssInternalException {
    }
}
