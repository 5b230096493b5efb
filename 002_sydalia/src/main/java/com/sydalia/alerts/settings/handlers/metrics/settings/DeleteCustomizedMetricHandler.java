/*
 * Deletes a customized metric named by the request's indicator_id attribute. absorb removes the
 * metric's actions, then its settings, then the metric row. buildResponse adds nothing to the
 * response. distributeToProxies forwards the initial proxy request document unchanged to all
 * proxies. The id is read directly from the request, so unlike the create handler no state is kept
 * between calls.
 */
package com.sydalia.alerts.settings.handlers.metrics.settings;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestUpdateHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;

import org.jdom.Document;

public class DeleteCustomizedMetricHandler extends AlertsGUIRequestUpdateHandler {

    public boolean userHasPermission() throws com.sydalia.shared.util.exception.PssInternalException {
        return AlertsSettingsPermissionsVerifier.userHasAdministrativeExecutePermission(getUserId());
    }

    public void absorb(JaxbRowset responseRowset) throws PssInternalException {
        String indicatorId = getRequestElement().getAttributeValue("indicator_id");
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("INDICATOR_ID", indicatorId);
        // The rows that refer to the metric (actions, then settings) are deleted before the metric
        // itself, and all three queries reuse the same map.
        new I3DbQuery("DeleteMetricActions", "in_alerts_settings.xml", parameters);
        new I3DbQuery("DeleteMetricSettings", "in_alerts_settings.xml", parameters);
        new I3DbQuery("DeleteMetric", "in_alerts_settings.xml", parameters);
    }

    /**
     * Leaves the response rowset exactly as passed in.
     */
    public void buildResponse(JaxbRowset responseRowset) throws com.sydalia.shared.util.exception.PssInternalException {}

    public void distributeToProxies() throws PssInternalException {
        ProxyDistributor.distributeToAllProxies(prepareProxyRequestDocument(), true);
    }
    
    /**
     * Returns the initial document with nothing added, unlike the create handler, which appends
     * indicator_id.
     */
    protected Document prepareProxyRequestDocument() {
        Document proxyRequestDocument = prepareInitialProxyRequestDocument();
        return proxyRequestDocument;
    }
}
