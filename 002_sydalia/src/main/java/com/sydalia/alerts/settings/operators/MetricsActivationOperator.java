/*
 * Applies a request that enables or disables metrics per instance: it stores the flags in the
 * database and prepares matching messages for the proxies that own those instances. absorb reads
 * the instance/metric map that buildParameters places under INSTANCE_METRIC_ACTIVATION. It first
 * groups that map into per-proxy documents kept in proxyMessagesMap, then writes the flags,
 * updating pairs already stored and inserting the rest. distributeToProxies sends the documents
 * from the last absorb on the same object, so absorb must run first. The database writes go
 * through named queries in in_alerts_settings.xml.
 */
package com.sydalia.alerts.settings.operators;

import com.sydalia.alerts.settings.cli.actions.InstanceMetricsActivationContainer;
import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.alerts.settings.proxy.ProxyMessageFactory;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.infra.message.entities.JaxbAlertsTabRequest;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class MetricsActivationOperator extends OperatorBasic
{
    /**
     * Documents per proxy id, filled by prepareProxySettingsMessages with enable documents before
     * disable documents. It is replaced on every absorb and read only by distributeToProxies,
     * which finds it null if absorb has not run.
     */
    private Map<String, List<Document>> proxyMessagesMap;

    public MetricsActivationOperator(boolean shouldQueueMessage)
    {
        // The queueing choice is kept by the base class and read back through
        // getShouldQueueMessage when the documents are distributed.
        super(shouldQueueMessage);
    }

    public void absorb() throws PssInternalException
    {
        // A new map on each call keeps documents from an earlier absorb from being sent again.
        proxyMessagesMap = new HashMap<String, List<Document>>();

        // Unchecked cast: a value that is not a Map fails here with a ClassCastException, while
        // wrong entry types fail only when the entries are read.
        Map<String, InstanceMetricsActivationContainer> instanceMetricActivationMap = (Map<String, InstanceMetricsActivationContainer>) getParameterByName("INSTANCE_METRIC_ACTIVATION");
        // Proxy messages are built from the whole request, covering both new and existing pairs,
        // so this must run before absorbActivation's removal step.
        prepareProxySettingsMessages(instanceMetricActivationMap);
        absorbActivation(instanceMetricActivationMap);
    }

    /**
     * Stores the flags of the pairs: a stored pair is updated, the others are inserted. Mutates the
     * caller's map, which keeps only the inserted pairs. A proxy's Alerts FocalPoint stores the
     * activation that the main sends on (request 2052) this way.
     */
    public void absorbActivation(Map<String, InstanceMetricsActivationContainer> instanceMetricActivationMap) throws PssInternalException
    {
        // Existing rows are read first because the next three steps all need them: their flags are
        // overwritten, they are updated, and then their keys are removed.
        List<InstanceMetricsActivationContainer> existingInstancesMetrics = getExistingInstancesMetrics(instanceMetricActivationMap);

        setEnableDisableForExistingMetrics(instanceMetricActivationMap, existingInstancesMetrics);
        updateExistingInstancesMetrics(existingInstancesMetrics);
        removeExistingInstanceMetricFromRequest(instanceMetricActivationMap, existingInstancesMetrics);
        // Running after the removal step is what stops a stored pair from being inserted a second
        // time.
        insertMetricsActivation(instanceMetricActivationMap);
    }

    private void removeExistingInstanceMetricFromRequest(Map<String, InstanceMetricsActivationContainer> instanceMetricActivationMap, List<InstanceMetricsActivationContainer> existingInstancesMetrics)
    {
        for (InstanceMetricsActivationContainer instanceMetric : existingInstancesMetrics)
        {
            // Removing by key leaves the request map holding only pairs with no stored row, which
            // is the set insertMetricsActivation writes.
            instanceMetricActivationMap.remove(instanceMetric.getKey());
        }
    }

    private void setEnableDisableForExistingMetrics(Map<String, InstanceMetricsActivationContainer> instanceMetricActivationMap, List<InstanceMetricsActivationContainer> existingInstanceMetrics)
    {
        for (InstanceMetricsActivationContainer existingInstanceMetric : existingInstanceMetrics)
        {
            // The lookup is never null here, because getExistingInstancesMetrics keeps only rows
            // whose key is in this same map.
            InstanceMetricsActivationContainer requestInstanceMetric = instanceMetricActivationMap.get(existingInstanceMetric.getKey());
            // The stored flag is replaced by the requested one, so the update below writes the new
            // value rather than the old.
            existingInstanceMetric.setEnabled(requestInstanceMetric.getEnabled());
        }
    }

    /**
     * For each row, issues two updates, one setting 'Y' and one setting 'N', each built from the
     * instance id and metric id of that row only.
     */
    private void updateExistingInstancesMetrics(List<InstanceMetricsActivationContainer> updateInstancesMetrics) throws PssInternalException
    {
        for (InstanceMetricsActivationContainer updateInstanceMetric : updateInstancesMetrics)
        {
            // The instance and metric ids travel to the query as two separate lists, so putting
            // several rows into one call would lose which instance goes with which metric. A
            // one-element list keeps each update tied to a single pair.
            List<InstanceMetricsActivationContainer> pair = Collections.singletonList(updateInstanceMetric);
            //add instanceMetrics to instanceIds and metricIds lists
            List<String> instanceIdsToEnable = InstanceMetricsActivationContainer.getEnabledInstanceIdsList(pair);
            List<String> metricIdsToEnable = InstanceMetricsActivationContainer.getEnabledMetricsIdsList(pair);
            modifyMetricsActivation(instanceIdsToEnable, metricIdsToEnable, "Y");

            List<String> instanceIdsToDisable = InstanceMetricsActivationContainer.getDisabledInstanceIdsList(pair);
            List<String> metricIdsToDisable = InstanceMetricsActivationContainer.getDisabledMetricsIdsList(pair);
            modifyMetricsActivation(instanceIdsToDisable, metricIdsToDisable, "N");
        }
    }

    /**
     * Reads the stored instance/metric rows matching the instance/metric pairs in the
     * request.
     */
    private List<InstanceMetricsActivationContainer> getExistingInstancesMetrics(Map<String, InstanceMetricsActivationContainer> instanceMetricActivationMap) throws PssInternalException
    {
        List<InstanceMetricsActivationContainer> rc = new ArrayList<InstanceMetricsActivationContainer>();

        Hashtable<String, String> queryParameters = new Hashtable<String, String>();

        // Instance and metric ids are collected as two separate lists, so the query filters on
        // each list alone and can return pairs that the request does not contain.
        List<String> allInstances = InstanceMetricsActivationContainer.getAllInstanceIds(instanceMetricActivationMap.values());
        List<String> allMetrics = InstanceMetricsActivationContainer.getAllMetricsIds(instanceMetricActivationMap.values());

        queryParameters.put("INSTANCE_IDS", Utils.getStringFromList(allInstances, true));
        queryParameters.put("INDICATOR_IDS", Utils.getStringFromList(allMetrics, true));

        I3DbQuery existingInstancesMetricsQuery = new I3DbQuery("getExistingInstanceMetricsDefined", "in_alerts_settings.xml", queryParameters);

        while (existingInstancesMetricsQuery.skipToNextRow())
        {
            String metricId = existingInstancesMetricsQuery.getCurrentRowColumnValue("INDICATOR_ID");
            String instanceId = existingInstancesMetricsQuery.getCurrentRowColumnValue("INSTANCE_ID");
            String isEnabled = existingInstancesMetricsQuery.getCurrentRowColumnValue("IS_ENABLED");

            // Only the first character of IS_ENABLED becomes the flag, so the column must be
            // non-empty for charAt(0) to succeed.
            InstanceMetricsActivationContainer instanceMetric = new InstanceMetricsActivationContainer(instanceId, metricId, isEnabled.charAt(0), true);
            // Rows whose pair is outside the request are dropped. For a request of (I1,M1) and
            // (I2,M2), a stored (I1,M2) row matches both id lists but is not kept.
            if (instanceMetricActivationMap.containsKey(instanceMetric.getKey()))
            {
                rc.add(instanceMetric);
            }
        }

        return rc;
    }

    protected static String getIdsListStringFromList(List<String> list)
    {
        // Uses the false form of the list-to-string helper, unlike the query parameters built in
        // this class, which all pass true.
        return Utils.getStringFromList(list, false);
    }

    /*
    *  Sets the enabled flag and display type of the given instance/metric pairs.
    *  @error    PssInternalException                   can't enable metric
    */
    private void modifyMetricsActivation(List<String> instanceIds, List<String> metricIds, String enabled) throws PssInternalException
    {
        String instanceIdsToModifyStr = Utils.getStringFromList(instanceIds, true);
        String metricIdsToModifyStr = Utils.getStringFromList(metricIds, true);

        Hashtable<String, String> queryParameters = new Hashtable<String, String>();

        queryParameters.put("INSTANCE_IDS", instanceIdsToModifyStr);
        queryParameters.put("INDICATOR_IDS", metricIdsToModifyStr);
        queryParameters.put("IS_ENABLED", enabled);
        // DISPLAY_TYPE follows the flag, so both columns change together. A call with "Y" writes
        // IS_ENABLED "Y" and DISPLAY_TYPE "1", and a call with "N" writes "N" and "0".
        queryParameters.put("DISPLAY_TYPE", getDisplayType(enabled.charAt(0)));

        // The query object is created only for its effect and is not kept; the method declares
        // PssInternalException, which absorbActivation passes on to absorb.
        new I3DbQuery("ModifyMetricActivation", "in_alerts_settings.xml", queryParameters);
    }

    private void insertMetricsActivation(Map<String, InstanceMetricsActivationContainer> instanceMetricActivationMap) throws PssInternalException
    {
        // Issues one insert per remaining pair; by this point the map holds only pairs without a
        // stored row.
        for (InstanceMetricsActivationContainer instanceMetric : instanceMetricActivationMap.values())
        {

            Hashtable<String, String> queryParameters = new Hashtable<String, String>();

            queryParameters.put("INDICATOR_ID", instanceMetric.getMetricId());
            queryParameters.put("INSTANCE_ID", instanceMetric.getInstanceId());
            // The char flag is written as a one-character string, and the char overload of
            // getDisplayType derives DISPLAY_TYPE from the same value.
            queryParameters.put("IS_ENABLED", String.valueOf(instanceMetric.getEnabled()));
            queryParameters.put("DISPLAY_TYPE", getDisplayType(instanceMetric.getEnabled()));

            new I3DbQuery("InsertMetricActivation", "in_alerts_settings.xml", queryParameters);
        }
    }

    /*
    *  Maps the enabled flag to the DISPLAY_TYPE value: "1" for 'Y', otherwise "0".
    */
    private static String getDisplayType(char enabled)
    {
        String rc = "0";

        // Only an uppercase 'Y' counts as enabled, so 'y' yields "0" just as 'N' does.
        if (enabled == 'Y')
        {
            rc = "1";
        }

        return rc;
    }

    public Element getProxyRequest() throws PssInternalException
    {
        // A new element is built on each call, with only the id and key attributes and no child
        // content.
        Element requestElement = new Element("request");
        requestElement.setAttribute("id", "2052");
        requestElement.setAttribute("key", "UPDATE_METRICS_AVAILABILITY");
        return requestElement;
    }

    public static Map<String, Object> buildParameters(int userId, Map<String, InstanceMetricsActivationContainer> instancesMetrics)
    {
        // absorb reads INSTANCE_METRIC_ACTIVATION by this exact name. The map is stored as given
        // rather than copied, so the entries that absorbActivation later removes vanish from the
        // caller's map too.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("userId", Integer.valueOf(userId));
        parameters.put("INSTANCE_METRIC_ACTIVATION", instancesMetrics);
        return parameters;
    }

    private void prepareProxySettingsMessages(Map<String, InstanceMetricsActivationContainer> metricInstanceActivity) throws PssInternalException
    {
        Map<String, List<String>> enabledMetrics = new HashMap<String, List<String>>();
        Map<String, List<String>> disabledMetrics = new HashMap<String, List<String>>();

        Iterator<InstanceMetricsActivationContainer> entriesIter = metricInstanceActivity.values().iterator();
        while (entriesIter.hasNext())
        {
            InstanceMetricsActivationContainer entry = entriesIter.next();

            // Group the instances per metric by their enabled flag
            String instanceId = entry.getInstanceId();
            String metricId = entry.getMetricId();
            // Any flag other than 'Y' lands in the disabled group, so an unexpected character
            // reaches the proxies as a disable.
            String active = String.valueOf(entry.getEnabled());

            if (active.equals("Y"))
            {
                List<String> instances = enabledMetrics.get(metricId);
                if (instances == null)
                {
                    instances = new ArrayList<String>();
                    enabledMetrics.put(metricId, instances);
                }
                instances.add(instanceId);
            }
            else
            {
                List<String> instances = disabledMetrics.get(metricId);
                if (instances == null)
                {
                    instances = new ArrayList<String>();
                    disabledMetrics.put(metricId, instances);
                }
                instances.add(instanceId);
            }
        }

        // Construct the Proxy message.

        Map<String, Map<String, JaxbAlertsTabRequest>> proxyEnabledMessagesMap = buildProxyMessagesFromInstancesList(enabledMetrics, "Y");
        // Each result is keyed by proxy id and then by metric id, holding one message per proxy
        // per metric.
        Map<String, Map<String, JaxbAlertsTabRequest>> proxyDisabledMessagesMap = buildProxyMessagesFromInstancesList(disabledMetrics, "N");

        // Enabled messages are added before disabled ones, so each proxy's list holds its enable
        // documents first.
        Iterator<String> proxiesIter = proxyEnabledMessagesMap.keySet().iterator();
        while (proxiesIter.hasNext())
        {
            String proxyId = proxiesIter.next();
            Map<String, JaxbAlertsTabRequest> metricMessagesMap = proxyEnabledMessagesMap.get(proxyId);
            Iterator<JaxbAlertsTabRequest> messagesIter = metricMessagesMap.values().iterator();
            while (messagesIter.hasNext())
            {
                List<Document> proxyMessages = proxyMessagesMap.get(proxyId);
                if (proxyMessages == null)
                {
                    proxyMessages = new ArrayList<Document>();
                    proxyMessagesMap.put(proxyId, proxyMessages);
                }

                // Each message becomes its own Document, so a proxy receives one document per
                // metric and flag that concern its instances.
                proxyMessages.add(ProxyMessageFactory.getProxyRequestDocument(messagesIter.next()));
            }
        }

        // Repeats the same grouping for the disabled messages; a proxy with only disabled metrics
        // gets its list created here.
        proxiesIter = proxyDisabledMessagesMap.keySet().iterator();
        while (proxiesIter.hasNext())
        {
            String proxyId = proxiesIter.next();
            Map<String, JaxbAlertsTabRequest> metricMessagesMap = proxyDisabledMessagesMap.get(proxyId);
            Iterator<JaxbAlertsTabRequest> messagesIter = metricMessagesMap.values().iterator();
            while (messagesIter.hasNext())
            {
                List<Document> proxyMessages = proxyMessagesMap.get(proxyId);
                if (proxyMessages == null)
                {
                    proxyMessages = new ArrayList<Document>();
                    proxyMessagesMap.put(proxyId, proxyMessages);
                }
                Document requestDoc = ProxyMessageFactory.getProxyRequestDocument(messagesIter.next());
                proxyMessages.add(requestDoc);
            }
        }
    }

    /**
     * Groups instances into one message per proxy and metric, finding each instance's proxy and
     * technology through ProxyDistributor. The active value is fixed for the whole call, so
     * enabled and disabled instances never share a message.
     */
    private Map<String, Map<String, JaxbAlertsTabRequest>> buildProxyMessagesFromInstancesList(Map<String, List<String>> metricsInstances, String active) throws PssInternalException
    {
        Map<String, Map<String, JaxbAlertsTabRequest>> proxyMessagesMapResult = new HashMap<String, Map<String, JaxbAlertsTabRequest>>();

        Iterator<String> enabledMetricsIter = metricsInstances.keySet().iterator();
        while (enabledMetricsIter.hasNext())
        {
            String metricId = enabledMetricsIter.next();
            List<String> instancesList = metricsInstances.get(metricId);
            Iterator<String> instancesIter = instancesList.iterator();
            while (instancesIter.hasNext())
            {
                String instanceId = instancesIter.next();
                String technologyId = ProxyDistributor.getTechnologyByInstanceId(instanceId);
                String proxyId = ProxyDistributor.getProxyIdByInstanceId(instanceId);

                Map<String, JaxbAlertsTabRequest> proxyMessages = proxyMessagesMapResult.get(proxyId);

                if (proxyMessages == null)
                {
                    proxyMessages = new HashMap<String, JaxbAlertsTabRequest>();
                    proxyMessagesMapResult.put(proxyId, proxyMessages);
                }

                // Reusing the message already made for this proxy and metric is what lets the loop
                // below gather several instances into one id string.
                JaxbAlertsTabRequest metricMessage = proxyMessages.get(metricId);

                if (metricMessage == null)
                {
                    metricMessage = ProxyMessageFactory.createActivitySettingsProxyMessage(metricId, active);
                    proxyMessages.put(metricId, metricMessage);
                }

                // For each instance add it to the relevant Instances string
                String instancesIdListString = metricMessage.getInstanceId();
                // Assumes the factory starts a message with a non-null instance id. Only a
                // non-empty value gets a trailing comma, so the first instance is written without
                // a leading comma.
                if (!instancesIdListString.equals(""))
                {
                    metricMessage.setInstanceId(new StringBuffer().append(instancesIdListString).append(",").toString());
                }
                // The technology is overwritten for every instance, so a message covering several
                // instances ends up with the last instance's technology.
                metricMessage.setTechnologyId(technologyId);

                // AM technology messages address all instances
                if (technologyId.equals("AM"))
                {
                    // Setting "**" replaces any ids gathered so far; technologyId must be non-null
                    // for the equals call above to succeed.
                    metricMessage.setInstanceId("**");
                }
                else
                {
                    // Appends the proxy-side instance id after the comma set above. For example, with a
                    // current value of "P1" and a new instance mapping to P2, the result is "P1,P2".
                    metricMessage.setInstanceId(new StringBuffer().append(metricMessage.getInstanceId()).append(ProxyDistributor.getProxyInstanceIdByMainInstanceId(instanceId)).toString());
                }
            }
        }

        return proxyMessagesMapResult;
    }

    protected void distributeToProxies() throws PssInternalException
    {
        // Sends the documents from the last absorb, keyed by proxy id, with the queueing flag
        // given to the constructor.
        ProxyDistributor.distributeToMultipleProxies(proxyMessagesMap, getShouldQueueMessage());
    }
}
