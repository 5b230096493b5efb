/*
 * Applies a request that switches an instance's alerts and SNMP connections and saves its default
 * mail. absorb reads the current connection state through count queries, compares it with the
 * requested flags and runs connect or disconnect queries only for what changed. An alerts change
 * also triggers a standard sync to the instance's proxy and sets sync_needed to "true" on the
 * request element. The settings row is then updated, or inserted when the update touches no rows.
 * buildResponse adds a fixed response row, and distributeToProxies sends a request document to the
 * proxy that owns the requested instance.
 */
package com.sydalia.alerts.settings.handlers.instances;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestUpdateHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.infra.message.entities.JaxbUpdateAlertsInstanceSettingsResponce;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Hashtable;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;

/**
 * Handler that saves the alerts and SNMP settings of an instance.
 *
 */
public class InstanceSettingsUpdateHandler extends AlertsGUIRequestUpdateHandler {
    /**
     * Request flags are compared case-sensitively with this value, so "TRUE" or "1" counts as off.
     */
    private static final String TRUE = "true";
    private static final String CONNECTED = "CONNECTED";

    /**
     * Is the user allowed to use this feature?
     */
    public boolean userHasPermission() throws PssInternalException {
        // Permission is checked for the specific instance named in the request, not for
        // administration in general.
        String instanceId = this.getRequestElement().getAttributeValue("instance_id");
        return AlertsSettingsPermissionsVerifier.userHasAdministrativeInstanceExecutePermission(getUserId(), instanceId);
    }

    /**
     * Returns true if the first row of the query has a positive CONNECTED count
     */
    private boolean isConnected(I3DbQuery query) throws PssInternalException {
        // Only the first row is read, and its CONNECTED value must parse as an integer; for
        // example, a count of 0 gives false and 2 gives true.
        query.skipToNextRow();
        String count = query.getCurrentRowColumnValue(CONNECTED);
        if (Integer.parseInt(count) > 0) {
            return true;
        }
        return false;

    }

    /**
     * Processes the requested changes of the instance settings
     */
    public void absorb(JaxbRowset responseRowset) throws PssInternalException {
        // get the new attributes
        String instanceId = this.getRequestElement().getAttributeValue("instance_id");
        String isAlerts = this.getRequestElement().getAttributeValue("is_alerts");
        String isSnmp = this.getRequestElement().getAttributeValue("is_snmp");
        String defaultMail = this.getRequestElement().getAttributeValue("default_mail");

        // Every query in absorb receives this same table holding the instance id and the default
        // mail.
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("INSTANCE_ID", instanceId);
        parameters.put("DEFAULT_MAIL", defaultMail);
        boolean instanceConnectedToAlerts = false;
        boolean instanceConnectedToSNMP = false;
        boolean connectInstanceToAlerts = false;
        boolean connectInstanceToSNMP = false;
        if (isAlerts.equals(TRUE)) {
            connectInstanceToAlerts = true;

        }
        if (isSnmp.equals(TRUE)) {
            connectInstanceToSNMP = true;

        }
        List<Attribute> attributeList = XmlUtility.getAttributeList(this.getRequestElement().getAttributes());
        Attribute syncNeededAttribute = new Attribute("sync_needed", "false");
        attributeList.add(syncNeededAttribute);
        I3DbQuery query = new I3DbQuery("GetIsAlertsConnectedToInstance", "in_alerts_settings.xml", parameters);
        // The current state is read before any change, so each comparison below uses the state as
        // it was before this request.
        instanceConnectedToAlerts = isConnected(query);
        query = new I3DbQuery("GetIsSnmpConnectedToInstance", "in_alerts_settings.xml", parameters);
        instanceConnectedToSNMP = isConnected(query);

        // Nothing is done for alerts unless the requested state differs, for example when
        // connecting is requested while the count is 0.
        if (connectInstanceToAlerts != instanceConnectedToAlerts) {
            if (connectInstanceToAlerts) {
                // check if there is a point agent installed on the instance server
                query = new I3DbQuery("GetIsPointConnectedToInstanceServer", "in_alerts_settings.xml", parameters);
                boolean isPointConnectedToInstance = isConnected(query);
                // Without a point agent on the instance server, a warning is logged and
                // InfraException 2137 is thrown before any connection, SNMP or mail change is
                // made.
                if (!isPointConnectedToInstance) {
                    Utils.getLogger().warning("1002955", "No InformPoint agent is installed to sample the instance", new Object[] {});
                    throw new InfraException(2137, "missing point");
                }
                new I3DbQuery("ConnectInstanceToAlerts", "in_alerts_settings.xml", parameters);
            } else {//disconnect
                // Disconnecting runs four queries in order: the connection is removed, then the
                // instance-specific settings, actions and nodes are deleted.
                new I3DbQuery("DisconnectInstanceFromAlerts", "in_alerts_settings.xml", parameters);
                new I3DbQuery("deleteInstanceSpecificSettings", "in_alerts_settings.xml", parameters);
                new I3DbQuery("deleteInstanceSpecificActions", "in_alerts_settings.xml", parameters);
                new I3DbQuery("deleteInstanceNodes", "in_alerts_settings.xml", parameters);

            }
            // The proxy id is looked up by instance id and must be numeric for parseInt to
            // succeed.
            SyncProxy.syncToProxyStandard(Integer.parseInt(ProxyDistributor.getProxyIdByInstanceId(instanceId)));
            // This marks the request element itself; an SNMP-only change below does neither the
            // sync nor this marking.
            this.getRequestElement().setAttribute("sync_needed", "true");
        }
        if (connectInstanceToSNMP != instanceConnectedToSNMP) {
            if (connectInstanceToSNMP) {
                new I3DbQuery("ConnectInstanceToSNMP", "in_alerts_settings.xml", parameters);
            } else {
                new I3DbQuery("DisconnectInstanceFromSNMP", "in_alerts_settings.xml", parameters);
            }
        }

        // The settings are written as update then insert: zero affected rows means the instance
        // has no settings row yet, so one is inserted with the same id and mail.
        I3DbQuery updateAlertsSettingsQuery = new I3DbQuery("updateAlertsInstanceSettings", "in_alerts_settings.xml", parameters);
        // if no rows were updated
        if (updateAlertsSettingsQuery.getAffectedRows() == 0) {
            new I3DbQuery("insertAlertsInstanceSettings", "in_alerts_settings.xml", parameters);
        }

    }

    /**
     * The response is one fixed row holding a constant code string, with filled set to "false" and
     * rownum set to "0".
     */
    public void buildResponse(JaxbRowset responseRowset) {
        JaxbUpdateAlertsInstanceSettingsResponce Row = new JaxbUpdateAlertsInstanceSettingsResponce();
        Row.setUPDATEINSTANCESETTINGSRESPONSE("~137");
        Row.setFilled("false");
        Row.setRownum("0");
        responseRowset.getRow().add(Row);
    }

    /**
     * Distributes the instance settings to the proxy responsible for the instance.
     */
    public void distributeToProxies() throws PssInternalException {
        String instanceId = this.getRequestElement().getAttributeValue("instance_id");
        // The instance id from the request must parse as an integer to pick the target proxy.
        ProxyDistributor.distributeToProxyByInstanceId(Integer.parseInt(instanceId), prepareProxyRequestDocument());
    }

    protected Document prepareProxyRequestDocument() {
        // The base request document is returned unchanged, with no instance-specific content added
        // here.
        Document requestDocument = prepareInitialProxyRequestDocument();
        return requestDocument;
    }

}
