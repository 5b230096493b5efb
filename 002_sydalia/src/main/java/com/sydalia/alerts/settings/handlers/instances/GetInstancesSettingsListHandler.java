/*
 * Builds the instance-settings rowset for one apptier, limited to the instances the requesting
 * user may administratively view. It fetches the apptier's instances, checks ADMINISTRATE_VIEW on
 * each one and joins the permitted ids into a comma-separated list. That list is passed as
 * IDS_LIST to two named queries from in_alerts_settings.xml: one supplies each instance's default
 * mail, the other its name, server and connection flags. The two result sets are matched in memory
 * by instance id. A PssInternalException is logged and written to the response as an error code
 * instead of being thrown.
 */
package com.sydalia.alerts.settings.handlers.instances;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.message.entities.JaxbAlertsInstanceRow;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeApptier;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Retrieve the list of instances that exists under a given apptier.
 *
 */
public class GetInstancesSettingsListHandler extends AlertsGUIRequestGetHandler
{
    //  Database columns naming constants
    private static final String INSTANCE_ID = "INSTANCE_ID";


    /**
     * Every user may request this list; instances are filtered by permission in buildResponse.
     * @throws PssInternalException
     */
    public boolean userHasPermission() throws PssInternalException
    {
        // Every caller passes this check; what a user actually sees is decided by the per-instance
        // ADMINISTRATE_VIEW test in buildResponse.
        return true;
    }


    /**
     * Retrieves from the database the settings of the instances under the apptier
     * that the user is allowed to view.
     */
    public void buildResponse(JaxbRowset responseRowset)
    {
        JaxbAlertsInstanceRow row = null;
        List<JaxbRow> rows = responseRowset.getRow();
        String appTierId = this.getRequestElement().getAttributeValue("apptier_id");
        // An apptier id of "0" yields an empty rowset without touching the database.
        if (appTierId.equals("0"))
        {
            return;
        }
        try
        {
            User user = User.loadById(this.getUserId());
            LinkedList<DbInstance> apptierResourceInstances = ResourceTypeApptier.getInstance().getResourceById(appTierId).getResourceInstances();
            if (apptierResourceInstances.isEmpty())
            {
                // An apptier with no instances returns an empty response and runs no queries.
                return;
            }
            String instancesIds = "";
            Iterator<DbInstance> iterator = apptierResourceInstances.iterator();
            Resource<?> instanceResource = null;
            DbInstance tmpDbInstance = null;
            /* building a list of instances that the user has permission for */
            while (iterator.hasNext())
            {
                tmpDbInstance = iterator.next();
                instanceResource = ResourcesFactory.produce("INSTANCE", String.valueOf(tmpDbInstance.getId()));
                if (user.hasCompletePermission(UserPermissionsManager.ADMINISTRATE_VIEW, instanceResource))
                {
                    // Each permitted id is followed by a comma, so permitted instances 4 and 9
                    // build "4,9,".
                    instancesIds += String.valueOf(tmpDbInstance.getId()) + ",";
                }
            }
            if (instancesIds.isEmpty())
            {
                // When no instance is permitted, the method stops here, which also keeps the
                // substring below from running on an empty string.
                return;
            }
            // Drops the trailing comma, turning "4,9," into "4,9" before it becomes IDS_LIST.
            instancesIds = instancesIds.substring(0, instancesIds.length() - 1);
            Hashtable<String, String> parameters = new Hashtable<String, String>();
            parameters.put("IDS_LIST", instancesIds);
            // Both queries get the same parameter table, and their rows are read straight after
            // construction with no further call.
            I3DbQuery alertsSettingsQuery = new I3DbQuery("getAlertsInstancesSettings", "in_alerts_settings.xml", parameters);
            I3DbQuery instancesSettingsQuery = new I3DbQuery("GetInstanceSettings", "in_alerts_settings.xml", parameters);
            // Default mails are loaded first, keyed by INSTANCE_ID, so each settings row below can
            // find its own mail; if the same id appears twice, the later row replaces the earlier
            // one.
            Map<String, String> instanceDefaultMailsHashMap = new HashMap<String, String>();
            while (alertsSettingsQuery.skipToNextRow())
            {
                instanceDefaultMailsHashMap.put(alertsSettingsQuery.getCurrentRowColumnValue(INSTANCE_ID), alertsSettingsQuery.getCurrentRowColumnValue("DEFAULT_MAIL"));
            }
            String instanceId = null;
            String instanceName = null;
            String instanceServerName = null;
            String instanceAlertsConnected = null;
            String instanceSnmpConnected = null;
            String instanceDefaultMail = null;
            while (instancesSettingsQuery.skipToNextRow())
            {

                instanceId = instancesSettingsQuery.getCurrentRowColumnValue(INSTANCE_ID);
                instanceName = (instancesSettingsQuery.getCurrentRowColumnValue("INSTANCE_NAME"));
                instanceServerName = (instancesSettingsQuery.getCurrentRowColumnValue("SERVER_NAME"));
                instanceAlertsConnected = instancesSettingsQuery.getCurrentRowColumnValue("ALERTS_CONNECTED");
                instanceSnmpConnected = instancesSettingsQuery.getCurrentRowColumnValue("SNMP_CONNECTED");
                instanceDefaultMail = instanceDefaultMailsHashMap.get(instanceId);
                if (instanceDefaultMail == null)
                {
                    // An instance with no default-mail row gets an empty string rather than null
                    // in its response row.
                    instanceDefaultMail = "";
                }

                row = new JaxbAlertsInstanceRow();
                row.setINSTANCEID(instanceId);
                row.setINSTANCENAME(instanceName);
                row.setSERVERNAME(instanceServerName);
                row.setALERTSCONNECTED(instanceAlertsConnected);
                row.setSNMPCONNECTED(instanceSnmpConnected);
                row.setDEFAULTMAIL(instanceDefaultMail);
                // One response row is added for each row of GetInstanceSettings, in the order that
                // query returns them.
                rows.add(row);
            }
        }
        catch (PssInternalException e)
        {
            // Rows added before the failure stay in the rowset, because rows is the response's own
            // list.
            Utils.getLogger().severe(e);
            setResponseErrorCode(responseRowset, e.getErrorNumber());
        }

    }


}
