/*
 * Lists the instances with metrics for the requested technology, leaving out the source instance,
 * as JAXB instance rows with paging and filter info. Both the permission check and the instance
 * lookup branch on technology_id: "AM" takes the proxy path and any other value takes the plain
 * instance path. After EnhancedList computes the rowset info, every fetched instance is turned
 * into a row with free-text field 1 set to "false". The info Element is then converted into a
 * JaxbRowsetInfo through a Class cached in a static field.
 */
package com.sydalia.alerts.settings.handlers.metrics.operations;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.infra.message.JaxbContext;
import com.sydalia.infra.message.entities.JaxbInstanceRow;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.infra.message.entities.JaxbRowsetInfo;
import com.sydalia.infra.parameters.list.ObjectWithParametersFieldGetter;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.Source;

import org.jdom.Element;
import org.jdom.transform.JDOMSource;

/**
 * Returns the instances that have metrics from input technology_id, excluding the source instance.
 */
public class GetInstancesListForOperationHandler extends AlertsGUIRequestGetHandler
{
    /**
     * Static cache of the JaxbRowsetInfo Class, shared by all objects of this handler and filled
     * on first use.
     */
    private static Class rowsetInfoClassCache = null;

    /**
     * "AM" checks administrative view rights by user id alone. Other values check view rights on
     * the source instance given in instance_id. technology_id must be present, since equals is
     * called on it directly.
     */
    public boolean userHasPermission() throws PssInternalException
    {
        String instanceId = getRequestElement().getAttributeValue("instance_id");
        String technologyId = getRequestElement().getAttributeValue("technology_id");
        if(technologyId.equals("AM"))
        {
            return AlertsSettingsPermissionsVerifier.userHasAdministrativeViewPermission(getUserId());
        }
        else
        {
            return AlertsSettingsPermissionsVerifier.userHasAdministrativeInstanceViewPermission(getUserId(), instanceId);
        }
    }

    public void buildResponse(JaxbRowset responseRowset) throws PssInternalException
    {
        // Get response rows' list
        List<JaxbRow> rows = responseRowset.getRow();
        String technologyId = getRequestElement().getAttributeValue("technology_id");
        String sourceInstanceId = getRequestElement().getAttributeValue("instance_id");
        List<String> instancesToExclude = new ArrayList<String>();
        // Only the source instance is excluded from the lookups.
        instancesToExclude.add(sourceInstanceId);
        try
        {
            EnhancedList<?> filteredInstancesList;
            Element rowsetInfo;
            if(technologyId.equals("AM"))
            {
                JaxbInstanceRow row = null;
                LinkedList<AlertsInstanceForProxy> proxies = getProxyInstancesWithMetrics(getRequestElement(), instancesToExclude);
                filteredInstancesList = new EnhancedList<AlertsInstanceForProxy>(proxies, new AlertsInstanceForProxyFieldGetter());
                // The loop below reads the proxies list itself, not filteredInstancesList; the
                // returned Element supplies only the rowset info.
                rowsetInfo = filteredInstancesList.handleFilterSortAndPaging(getRequestElement(), true, true, true); 
                for (AlertsInstanceForProxy instance : proxies)
                {
                    row = instance.getJaxbRow();
                    // Every row returned gets INSTANCEFREETEXT1 set to "false", on both paths.
                    row.setINSTANCEFREETEXT1("false");
                    rows.add(row);
                }
            }
            else
            {
                LinkedList<I3Instance> instances = getInstancesWithMetrics(getRequestElement(), instancesToExclude);
                filteredInstancesList = new EnhancedList<I3Instance>(instances, new ObjectWithParametersFieldGetter(null));
                rowsetInfo = filteredInstancesList.handleFilterSortAndPaging(getRequestElement(), true, true, true);
                for (I3Instance instance : instances)
                {
                    JaxbInstanceRow row = instance.getJaxbRow();
                    row.setINSTANCEFREETEXT1("false");
                    rows.add(row);
                }
            }                     
            Source jDomRowsetInfo = new JDOMSource(rowsetInfo);
            JaxbContext instance = JaxbContext.getInstance();
            Class rowsetInfoClass = rowsetInfoClassCache;
            if (rowsetInfoClass == null)
            {
                // The component type of an empty JaxbRowsetInfo array is JaxbRowsetInfo.class. It
                // is computed only while the cache is still null.
                rowsetInfoClass = (new JaxbRowsetInfo[0]).getClass().getComponentType();
                rowsetInfoClassCache = rowsetInfoClass;
            }
            JaxbRowsetInfo jaxbRowsetInfo = (JaxbRowsetInfo) instance.unmarshal(jDomRowsetInfo, rowsetInfoClass);
            responseRowset.setRowsetInfo(jaxbRowsetInfo);
        }
        catch (PssInternalException e)
        {
            // Log the exception
            Utils.getLogger().severe(e);
            // A PssInternalException becomes an error code on the response rather than being
            // rethrown, and rows already added remain in the list.
            setResponseErrorCode(responseRowset, e.getErrorNumber());
        }
    }
}
