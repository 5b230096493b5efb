/*
 * Holds one node's metrics, keyed by indicator ID, and sends each incoming element to the right
 * one. init copies the node's identity from an Elements record and records the technology
 * name-to-ID pair in a static table that all nodes share. addNewMetric builds a Metric from an
 * element and falls back to the node's own machine and instance values for fields the element
 * lacks. So init must run first: it sets those fields before it adds the element's metric.
 * updateMetric, updateSample and updateHistory look up the metric by indicator_id and create it
 * from the element when it is absent.
 */
package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.xml.Elements;
import com.sydalia.shared.util.logger.wrapper.LogServices;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * A node: one instance sampled by an InformPoint, with its metrics keyed by metric (indicator) ID.
 * Nodes keeps the nodes; a node hands each report to the metric it names.
 */
public class Node {
    /** Technology name -> technology ID, of every node seen. */
    public static Hashtable<String, String> technologyIdHash = new Hashtable<String, String>();

    /**
     * Set from the element in init; SnmpAction reads it through a metric's parentNode.
     */
    public String nodeId;
    /**
     * Only one metric per ID: putting a metric under an existing ID replaces the old one.
     */
    public Hashtable<String, Metric> m_metrics = new Hashtable<String, Metric>(); // metricId -> Metric
    private String m_instanceId;
    private String m_instanceName;
    private String m_machineName;
    private static LogServices rLogger = FocalController.rLogger;

    public void init(Elements elem) throws PssException {
        nodeId = elem.node_id;
        m_instanceId = elem.instance_id;
        m_instanceName = elem.instance_name;
        m_machineName = elem.server_machine_name;
        // Both values are needed; a later node with the same technology name overwrites the ID in
        // the shared table.
        if (elem.technology_name != null && elem.technology_id != null)
            technologyIdHash.put(elem.technology_name, elem.technology_id);
        // An element with no indicator sets only the node's identity and adds no metric.
        if (elem.indicator_id != null)
            addNewMetric(elem);
    }

    /** Builds the metric that the element describes, with its actions, and keeps it. */
    public void addNewMetric(Elements elem) {
        Metric metric = new Metric();
        metric.parentNode = this;
        metric.metricId = elem.indicator_id;
        metric.metricName = elem.indicator_name;
        // A missing type defaults to Metric.REGULAR, and a missing list flag defaults to "N".
        metric.metricType = elem.indicator_type != null ? elem.indicator_type : Metric.REGULAR;
        metric.isList = elem.is_list != null ? elem.is_list : "N";
        metric.isEnabled = elem.is_enabled;
        // Falls back to the values init stored, so a metric element may leave out its machine and
        // instance.
        metric.serverMachineName = elem.server_machine_name != null ? elem.server_machine_name : m_machineName;
        metric.instanceId = elem.instance_id != null ? elem.instance_id : m_instanceId;
        metric.instanceName = elem.instance_name != null ? elem.instance_name : m_instanceName;
        metric.technologyId = elem.technology_id;
        metric.technologyName = elem.technology_name;
        metric.groupId = elem.group_id;
        metric.groupName = elem.group_name;
        // Fields the element lacks keep whatever value a new Metric starts with.
        setSettings(metric, elem);
        // elem.action must be non-null; every definition in it is added in list order.
        Iterator<ActionDefinition> actions = elem.action.iterator();
        while (actions.hasNext())
            metric.addActionDefinition(actions.next());
        m_metrics.put(metric.metricId, metric);
    }

    /** The settings of a metric that a settings change may carry; absent values are kept. */
    private void setSettings(Metric metric, Elements elem) {
        // A display_type that is not an integer throws NumberFormatException to the caller.
        if (elem.display_type != null)
            metric.displayType = Integer.parseInt(elem.display_type);
        if (elem.warning_threshold != null)
            metric.warningThreshold = elem.warning_threshold;
        if (elem.critical_threshold != null)
            metric.criticalThreshold = elem.critical_threshold;
        if (elem.reversed_threshold != null)
            metric.isReversed = elem.reversed_threshold;
        if (elem.include_list != null)
            metric.includeList = elem.include_list;
        if (elem.exclude_list != null)
            metric.excludeList = elem.exclude_list;
        if (elem.min_value_to_sample != null)
            metric.minValue = elem.min_value_to_sample;
        if (elem.sampling_rate != null)
            metric.samplingRate = elem.sampling_rate;
        if (elem.sampling_period != null)
            metric.samplingPeriod = elem.sampling_period;
        if (elem.data_source != null)
            metric.dataSource = elem.data_source;
        if (elem.api != null)
            metric.api = elem.api;
        if (elem.timing_base != null)
            metric.timingBase = elem.timing_base;
        // The item-name count and the list are set together, only when a count is given; the list
        // is copied, so later changes to the element's list do not reach the metric.
        if (elem.num_of_item_names != null) {
            metric.numOfItemNames = Integer.parseInt(elem.num_of_item_names);
            metric.itemNameTextIds = new java.util.ArrayList<String>(elem.item_name_text_ids);
        }
        if (elem.item_value_text_id != null)
            metric.itemValueTextId = elem.item_value_text_id;
    }

    /**
     * An unknown ID builds a new metric from the whole element; a known one takes only the fields
     * the element carries.
     */
    public void updateMetric(Elements elem) {
        Metric metric = m_metrics.get(elem.indicator_id);
        if (metric == null) {
            addNewMetric(elem);
            return;
        }
        // Unlike addNewMetric, a null is_enabled keeps the current value.
        if (elem.is_enabled != null)
            metric.isEnabled = elem.is_enabled;
        setSettings(metric, elem);
        // Definitions are replaced as a whole only when flagged (RequestHandler.loadActions sets
        // the flag after it fills elem.action); otherwise the existing ones stay.
        if (elem.isActionsChanged) {
            metric.actionDefinitions.clear();
            Iterator<ActionDefinition> actions = elem.action.iterator();
            while (actions.hasNext())
                metric.addActionDefinition(actions.next());
        }
    }

    /** Takes a sample of one of the node's metrics and sends the actions that its status calls. */
    public void updateSample(Elements elem) throws PssException {
        Metric metric = m_metrics.get(elem.indicator_id);
        if (metric == null) {
            addNewMetric(elem);
            // Read again from the map, because addNewMetric stores the new metric without
            // returning it.
            metric = m_metrics.get(elem.indicator_id);
        }
        metric.updateSample(elem, true);
        // The actions are urgent only when is_urgent is "Y" in any case; a null or other value
        // sends them as regular.
        metric.sendActions("Y".equalsIgnoreCase(elem.is_urgent));
    }

    public void updateHistory(Elements elem, long currentTime) throws PssException {
        Metric metric = m_metrics.get(elem.indicator_id);
        if (metric == null) {
            addNewMetric(elem);
            metric = m_metrics.get(elem.indicator_id);
        }
        metric.updateHistory(elem, currentTime);
    }

    public void deleteMetric(String metricId) {
        // Removing an unknown ID does nothing; a removed metric is cleaned up once.
        Metric metric = m_metrics.remove(metricId);
        if (metric != null)
            metric.cleanup();
    }

    public void handleTestAction(Elements elem, ActionDefinition actionDefinition) {
        // Expects the metric to exist already; unlike the update methods, this one does not create
        // it.
        m_metrics.get(elem.indicator_id).handleTestAction(actionDefinition);
    }

    public Metric getMetric(String metricId) {
        return m_metrics.get(metricId);
    }

    public int getDisplayType(Elements elem) {
        return m_metrics.get(elem.indicator_id).getDisplayType();
    }

    public int getAlertLevel(Elements elem) {
        return m_metrics.get(elem.indicator_id).getAlert();
    }

    public String getEventID(Elements elem) {
        return m_metrics.get(elem.indicator_id).getEventID();
    }

    public int setInProcessStatus(Elements elem) {
        return m_metrics.get(elem.indicator_id).setInProcessStatus(elem);
    }

    public String getMachineName() {
        return m_machineName;
    }

    public String getInstanceName() {
        return m_instanceName;
    }

    public String getInstanceID() {
        return m_instanceId;
    }

    /** Resets every metric of the node, as when its InformPoint stops. */
    public void shutDown() {
        Iterator<Metric> iter = m_metrics.values().iterator();
        while (iter.hasNext())
            iter.next().shutdown();
        rLogger.finer("Node-(" + nodeId + ") was shut down.");
    }

    /**
     * Gives every metric without an SNMP definition one that fires from GREEN_ALERT with a lasting
     * period of "1". Metrics that already have one are skipped, so repeated calls add no
     * duplicates.
     */
    public void enableSNMPtoAllMetrics() {
        Iterator<Metric> iter = m_metrics.values().iterator();
        while (iter.hasNext()) {
            Metric metric = iter.next();
            if (!hasAction(metric, Metric.SNMP_ACTION)) {
                ActionDefinition snmp = new ActionDefinition();
                snmp.m_actionType = Metric.SNMP_ACTION;
                snmp.m_alertStatus = String.valueOf(Metric.GREEN_ALERT);
                snmp.m_lastingPeriod = "1";
                metric.addActionDefinition(snmp);
            }
        }
    }

    /**
     * Asks each metric to drop its SNMP-type definitions, whether enableSNMPtoAllMetrics or the
     * settings added them.
     */
    public void disableSNMPtoAllMetrics() {
        Iterator<Metric> iter = m_metrics.values().iterator();
        while (iter.hasNext())
            iter.next().clearActionsOfType(Metric.SNMP_ACTION);
    }

    /**
     * Matches the type ignoring case; a definition with a null type never matches.
     */
    private static boolean hasAction(Metric metric, String type) {
        Iterator<ActionDefinition> iter = metric.actionDefinitions.iterator();
        while (iter.hasNext())
            if (type.equalsIgnoreCase(iter.next().getActionType()))
                return true;
        return false;
    }
}
