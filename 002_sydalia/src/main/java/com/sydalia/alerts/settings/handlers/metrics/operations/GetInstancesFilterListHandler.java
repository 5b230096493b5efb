/*
 * Builds the list of distinct values for one filter column of an instance grid. The instances are
 * those with metrics for the requested technology, minus the source instance. userHasPermission
 * and buildResponse both read the request's technology_id: "AM" selects a proxy-based path and any
 * other value selects the plain instance path. buildResponse fetches the instances and runs
 * filter, sort and paging on them through EnhancedList. It turns each value from createFilter into
 * a column-specific JAXB row, then converts the filter and paging info Element into a
 * JaxbRowsetInfo attached to the response. The Class used for that conversion is kept in a static
 * field shared by all handler objects.
 */
package com.sydalia.alerts.settings.handlers.metrics.operations;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestGetHandler;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.infra.message.JaxbContext;
import com.sydalia.infra.message.entities.JaxbAlertsApptierNameFilter;
import com.sydalia.infra.message.entities.JaxbAlertsEnvironmentNameFilter;
import com.sydalia.infra.message.entities.JaxbAlertsInstanceNameFilter;
import com.sydalia.infra.message.entities.JaxbAlertsProxyNameFilter;
import com.sydalia.infra.message.entities.JaxbRow;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.infra.message.entities.JaxbRowsetInfo;
import com.sydalia.infra.parameters.list.ObjectWithParametersFieldGetter;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.Source;

import org.jdom.Element;
import org.jdom.transform.JDOMSource;

/**
 * Returns the filter values of the requested column for the instances that have metrics
 * from input technology_id, excluding the source instance.
 */
public class GetInstancesFilterListHandler extends AlertsGUIRequestGetHandler
{
    /**
     * Holds the JaxbRowsetInfo class once it is resolved. The field is static, so every handler
     * object shares it, and it is set by the first buildResponse call that reaches the conversion
     * step.
     */
    private static Class rowsetInfoClassCache = null;

    /**
     * For "AM" the check needs only the user id. For any other technology it also takes
     * instance_id, so the instance-scoped check is made against the source instance. technology_id
     * must be present, because equals is called on it directly.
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
        // The source instance is the only entry, so it is left out of the instance list whatever
        // technology is requested.
        instancesToExclude.add(sourceInstanceId);
        UiLanguage language = new UiLanguage(getRequestElement());
        // Selects which of the four row types below is produced. A name that matches none of them
        // yields an empty row list, while the rowset info is still set.
        String columnName = getRequestElement().getChildText("column-name");
        try
        {
            EnhancedList<?> filteredInstancesList;
            Element rowsetInfo;
            if(technologyId.equals("AM"))
            {
                // On the proxy path the items are AlertsInstanceForProxy objects, so a matching
                // field getter is passed for EnhancedList to read their columns.
                LinkedList<AlertsInstanceForProxy> proxies = getProxyInstancesWithMetrics(getRequestElement(), instancesToExclude);
                filteredInstancesList = new EnhancedList<AlertsInstanceForProxy>(proxies, new AlertsInstanceForProxyFieldGetter());
                // The returned Element carries the filter, sort and paging info for the response.
                // Both branches set it, and it is converted only after the branch ends.
                rowsetInfo = filteredInstancesList.handleFilterSortAndPaging(getRequestElement(), true, true, true); 
                // Each value returned becomes one response row, in the order createFilter gives
                // them.
                List<String> instanceFilters = filteredInstancesList.createFilter(columnName, language);
                for (String filter : instanceFilters)
                {
                    if (columnName.equals("INSTANCE_NAME"))
                    {
                        JaxbAlertsInstanceNameFilter row = new JaxbAlertsInstanceNameFilter();
                        row.setINSTANCENAME(filter);
                        rows.add(row);
                    }
                    else if (columnName.equals("INSTANCE_APPTIER_NAME"))
                    {
                        JaxbAlertsApptierNameFilter row = new JaxbAlertsApptierNameFilter();
                        row.setINSTANCEAPPTIERNAME(filter);
                        rows.add(row);
                    }
                    else if (columnName.equals("INSTANCE_ENV_NAME"))
                    {
                        JaxbAlertsEnvironmentNameFilter row = new JaxbAlertsEnvironmentNameFilter();
                        row.setINSTANCEENVNAME(filter);
                        rows.add(row);
                    }
                    else if (columnName.equals("INSTANCE_PROXY_NAME"))
                    {
                        JaxbAlertsProxyNameFilter row = new JaxbAlertsProxyNameFilter();
                        row.setINSTANCEPROXYNAME(filter);
                        rows.add(row);
                    }
                }                
            }
            else
            {
                LinkedList<I3Instance> instances = getInstancesWithMetrics(getRequestElement(), instancesToExclude);
                // On the non-proxy path the items are I3Instance objects, read through
                // ObjectWithParametersFieldGetter built with a null argument. The row-building
                // loop below is the same as in the proxy branch.
                filteredInstancesList = new EnhancedList<I3Instance>(instances, new ObjectWithParametersFieldGetter(null));
                rowsetInfo = filteredInstancesList.handleFilterSortAndPaging(getRequestElement(), true, true, true);
                List<String> instanceFilters = filteredInstancesList.createFilter(columnName, language);
                for (String filter : instanceFilters)
                {
                    if (columnName.equals("INSTANCE_NAME"))
                    {
                        JaxbAlertsInstanceNameFilter row = new JaxbAlertsInstanceNameFilter();
                        row.setINSTANCENAME(filter);
                        rows.add(row);
                    }
                    else if (columnName.equals("INSTANCE_APPTIER_NAME"))
                    {
                        JaxbAlertsApptierNameFilter row = new JaxbAlertsApptierNameFilter();
                        row.setINSTANCEAPPTIERNAME(filter);
                        rows.add(row);
                    }
                    else if (columnName.equals("INSTANCE_ENV_NAME"))
                    {
                        JaxbAlertsEnvironmentNameFilter row = new JaxbAlertsEnvironmentNameFilter();
                        row.setINSTANCEENVNAME(filter);
                        rows.add(row);
                    }
                    else if (columnName.equals("INSTANCE_PROXY_NAME"))
                    {
                        JaxbAlertsProxyNameFilter row = new JaxbAlertsProxyNameFilter();
                        row.setINSTANCEPROXYNAME(filter);
                        rows.add(row);
                    }
                }
            }           
            Source jDomRowsetInfo = new JDOMSource(rowsetInfo);
            JaxbContext instance = JaxbContext.getInstance();
            // The cache is read into a local variable, so the null check and the later use work on
            // the same value.
            Class rowsetInfoClass = rowsetInfoClassCache;
            if (rowsetInfoClass == null)
            {
                // The component type of an empty JaxbRowsetInfo array is JaxbRowsetInfo.class
                // itself. Every computation gives the same Class, so concurrent first calls store
                // equal values.
                rowsetInfoClass = (new JaxbRowsetInfo[0]).getClass().getComponentType();
                rowsetInfoClassCache = rowsetInfoClass;
            }
            // Wraps the rowset-info Element as a transform Source and unmarshals it into the JAXB
            // type, so it can be set on the response.
            JaxbRowsetInfo jaxbRowsetInfo = (JaxbRowsetInfo) instance.unmarshal(jDomRowsetInfo, rowsetInfoClass);
            responseRowset.setRowsetInfo(jaxbRowsetInfo); 
        }
        catch (PssInternalException e)
        {
            // Log the exception
            Utils.getLogger().severe(e);
            // Only PssInternalException is caught here. Its error number goes into the response
            // instead of the exception being thrown, and any rows added before the failure stay in
            // the list.
            setResponseErrorCode(responseRowset, e.getErrorNumber());
        }
    }
}
