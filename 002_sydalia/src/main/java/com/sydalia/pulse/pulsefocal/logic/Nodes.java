/*
 * Keeps one process-wide registry of Node objects keyed by node id and routes each incoming
 * Elements record to the node named by its node_id. Most methods synchronize on the Nodes class,
 * so these calls run one at a time across threads. Update and query paths go through getNodeAdd,
 * which creates a missing node from the record on first use. updateMetric, addNewMetric,
 * deleteMetric and handleTestAction only act on nodes already present. Node failures are logged
 * and swallowed, except that PssException from updateSample and updateHistory reaches the caller;
 * the int queries then fall back to 1 and getEventID to "-1".
 */
package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.xml.Elements;
import com.sydalia.shared.util.logger.wrapper.LogServices;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class Nodes {
    /**
     * Public and static, so the whole process shares one registry. Hashtable rejects null keys, so
     * a null node_id makes get and put throw NullPointerException.
     */
    public static Hashtable<String, Node> nodesList = new Hashtable<String, Node>(); // nodeId -> Node
    /**
     * Read from FocalController when Nodes is first initialized, so that logger must already be
     * set at that point.
     */
    private static LogServices rLogger = FocalController.rLogger;

    //------------------------------------------------------------------------
    // add a new node to the list. The init method is called here.
    // The nodeID is always the key value.
    //------------------------------------------------------------------------
    public static synchronized void addNode(Elements newMetricElem) {
        String nodeId = newMetricElem.node_id;
        Node newNode = null;
        try {
            // The node is stored only after init succeeds; if the constructor or init throws,
            // nothing is put and the error is logged as 3570075.
            newNode = new Node();
            newNode.init(newMetricElem);
            // An existing node with the same id is replaced, not merged.
            nodesList.put(nodeId, newNode);
            rLogger.finer("3570074: New node-(" + nodeId + ") was added to the nodes list.");
        }
        catch (Exception e) {
            rLogger.log(2, "3570075", new Object[] {nodeId}, e);
        }
    }

    //------------------------------------------------------------------------
    public static synchronized void removeNode(String NodeId) {
        try {
            // An unknown id is a no-op. The removed node's shutDown is not called here (see
            // shutDownNode).
            nodesList.remove(NodeId);
        }
        catch (Exception e) {
            rLogger.log(2, "3570076", new Object[] {NodeId}, e);
        }
    }

    //------------------------------------------------------------------------
    public static synchronized void updateSample(Elements pElem) throws PssException {
        try {
            // getNodeAdd creates the node from this record if it is missing. If creation failed it
            // returns null, and the next call then throws NullPointerException, which the generic
            // catch logs at finer level only.
            Node node = getNodeAdd(pElem);
            node.updateSample(pElem);
        }
        catch (PssException e) {
            // PssException from the node is rethrown unchanged; any other exception is logged and
            // swallowed.
            throw e;
        }
        catch (Exception e) {
            String errMsg = "3570077: Error performing an action for node ID:" + pElem.node_id + ".\n" +
                            "Restart the relevant InformPoint.";
            rLogger.finer(errMsg, e);
            if (rLogger.finerActive())
                rLogger.finer("3570078: Adding to nodes list Node-(" + pElem.node_id + ") metric-(" + pElem.node_id + ")");
        }
    }

    //------------------------------------------------------------------------
    public static synchronized void updateHistory(Elements pElem, long currentTime) throws PssException {
        // Same create-if-missing path as updateSample; currentTime is the one timestamp the caller
        // applies to a whole bulk of records.
        try {
			// get the node
            Node node = getNodeAdd(pElem);
			// update historical values
            node.updateHistory(pElem, currentTime);
        }
        catch (PssException e) {
            throw e;
        }
        catch (Exception e) {
            String errMsg = "3570079: Error updating historical data for node ID:" + pElem.node_id + ".\n" +
                            "Restart the relevant InformPoint.";
            rLogger.finer(errMsg, e);
            if (rLogger.finerActive())
                rLogger.finer("3570080: Adding to nodes list Node-(" + pElem.node_id + ") metric-(" + pElem.node_id + ")");
        }
    }

    //------------------------------------------------------------------------
    public static synchronized void updateMetric(Elements pElem) {
        try {
            // A node id of "-99", in any case, is ignored. Unlike the update paths, a missing node
            // is not created here; it is only logged at finer level.
            if (pElem.node_id.equalsIgnoreCase("-99"))
                return;
            Node node = nodesList.get(pElem.node_id);
            if (node != null)
                node.updateMetric(pElem);
            else
                rLogger.finer("3570081: Error updating the settings of metric-(" + pElem.indicator_id + ") node-(" + pElem.node_id + "): node doesn't exist yet.");
        }
        catch (Exception e) {
            rLogger.log(2, "3570082", new Object[] {pElem.indicator_id, pElem.node_id}, e);
        }
    }

    //------------------------------------------------------------------------
    public static synchronized void addNewMetric(Elements pElem) {
        try {
            // No node is created for an unknown id; the miss is logged at level 3 as 3570217.
            Node n = nodesList.get(pElem.node_id);
            if (n != null)
                n.addNewMetric(pElem);
            else
                rLogger.log(3, "3570217", new Object[] {pElem.indicator_id, pElem.node_id, pElem.node_id});
        }
        catch (Exception e) {
            rLogger.log(2, "3570083", new Object[] {pElem.indicator_id, pElem.node_id}, e);
        }
    }
  
    //------------------------------------------------------------------------
    public static synchronized void deleteMetric(Elements pElem) {
         try {
           // An unknown node id makes get return null, so the call throws NullPointerException,
           // which is caught and logged as 3570085 with the metric and node ids.
           nodesList.get(pElem.node_id).deleteMetric(pElem.indicator_id);
        }
        catch (Exception e) {
            rLogger.log(3, "3570085", new Object[] {pElem.indicator_id, pElem.node_id}, e);
        }
    }

    //------------------------------------------------------------------------
    // handle test actions
    //------------------------------------------------------------------------
    public static synchronized void handleTestAction(Elements pElem, ActionDefinition pActionDefinition) {
        try {
            // Same as deleteMetric: an unknown node ends in a caught NullPointerException, logged
            // as 3570084.
            nodesList.get(pElem.node_id).handleTestAction(pElem, pActionDefinition);
        }
        catch (Exception e) {
            rLogger.log(3, "3570084", new Object[] {pElem.indicator_id, pElem.node_id}, e);
        }
    }

    public static Metric getMetric(String nodeId, String metricId) {
        // Not synchronized on the class, so it relies on Hashtable's per-call locking. Returns
        // null when the node id is unknown.
        if(nodesList.containsKey(nodeId)) {
            return nodesList.get(nodeId).getMetric(metricId);
        }
        else
            return null;
    }


    //------------------------------------------------------------------------
    public static synchronized int getDisplayType(Elements pElem) {
        try {
            // Creates the node on first use. Any failure, including a null node from getNodeAdd,
            // makes the method report display type 1.
            Node node = getNodeAdd(pElem);
            return node.getDisplayType(pElem);
        }
        catch (Exception e) {
            rLogger.log(2, "3570086", new Object[] {pElem.node_id, pElem.node_id}, e);
            if (rLogger.finerActive())
                rLogger.finer("3570087: Adding to nodes list Node-(" + pElem.node_id + ") metric-(" + pElem.node_id + ")");
            return 1;
        }
    }

    //------------------------------------------------------------------------
    public static synchronized int getAlertLevel(Elements pElem) {
        try {
            // Same pattern as getDisplayType, with a fallback alert level of 1.
            Node node = getNodeAdd(pElem);
            return node.getAlertLevel(pElem);
        }
        catch (Exception e) {
            rLogger.log(2, "3570088", new Object[] {pElem.node_id, pElem.indicator_id}, e);
            if (rLogger.finerActive())
                rLogger.finer("3570089:Adding to nodes list Node-(" + pElem.node_id + ") metric-(" + pElem.node_id + ")");
            return 1;
        }
    }

    //------------------------------------------------------------------------
    public static synchronized String getEventID(Elements pElem) {
        try {
            // On failure returns the string "-1" in place of an event id.
            Node node = getNodeAdd(pElem);
            return node.getEventID(pElem);
        }
        catch (Exception e) {
            rLogger.log(2, "3570090", new Object[] {pElem.node_id, pElem.indicator_id}, e);
            if (rLogger.finerActive())
                rLogger.finer("3570091: Error getting Event ID of Node-(" + pElem.node_id + ") metric-(" + pElem.node_id+ ")");
            return "-1";
        }
    }

    //------------------------------------------------------------------------
    public static synchronized int setInProcessStatus(Elements pElem) {
        try {
            // Falls back to 1 on failure, like the other int queries.
            Node node = getNodeAdd(pElem);
            return node.setInProcessStatus(pElem);
        }
        catch (Exception e) {
            rLogger.log(2, "3570092", new Object[] {pElem.node_id, pElem.indicator_id}, e);
            if (rLogger.finerActive())
                rLogger.finer("3570093: Adding to nodes list Node-(" + pElem.node_id + ") metric-(" + pElem.node_id + ")");
            return 1;
        }
    }

    public static synchronized String getMachineName(String nodeId) {
        Node node = nodesList.get(nodeId);
        // An unknown node id gives an empty string, not null; getInstanceName below behaves the
        // same way.
        if(node == null)
            return "";
        else
            return node.getMachineName();
    }

    public static synchronized String getInstanceName(String nodeId) {
        Node node = nodesList.get(nodeId);
        if(node == null)
            return "";
        else
            return node.getInstanceName();
    }

    public static synchronized void shutDownNode(String nodeId) {
        // Only stops the node; it stays in nodesList until removeNode is called.
        Node node = nodesList.get(nodeId);
        if (node != null)
            node.shutDown();
    }

    public static synchronized void enableSNMPtoAllMetrics(String instanceId) {
        // Visits every node and compares instance ids ignoring case, so one instance id can switch
        // several nodes. The class lock keeps the other synchronized Nodes methods from changing
        // the map during the loop.
        Iterator<Node> iter = nodesList.values().iterator();

        while (iter.hasNext()) {
            Node node = iter.next();
            if(node.getInstanceID().equalsIgnoreCase(instanceId))
                node.enableSNMPtoAllMetrics();
        }
    }

    public static synchronized void disableSNMPtoAllMetrics(String instanceId) {
        Iterator<Node> iter = nodesList.values().iterator();
        while (iter.hasNext()) {
            Node node = iter.next();
            if(node.getInstanceID().equalsIgnoreCase(instanceId))
                node.disableSNMPtoAllMetrics();
        }
    }

    /**
     * Unsynchronized scan that returns the id of a node whose metric map holds metricId with a
     * matching instance id (case ignored), or null if none does. Hashtable enumeration order is
     * unspecified, so if several nodes match, which id is returned is not fixed.
     */
    public static String getNodeIdByInstanceAndMetric(String instanceId, String metricId) {
        Enumeration<Node> nodesListEnum = null;
        Node        node            = null;
        Metric    metric        = null;
        
        nodesListEnum = nodesList.elements();
        while (nodesListEnum.hasMoreElements()) {
            node = nodesListEnum.nextElement();
            metric = node.m_metrics.get(metricId);
            if (metric != null && metric.instanceId.equalsIgnoreCase(instanceId))
                return node.nodeId;
        }

        return null;
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    // Internal (private) methods
    //------------------------------------------------------------------------

    //------------------------------------------------------------------------
    // Get the node and add it if it doesn't exist yet.
    //------------------------------------------------------------------------
    private static Node getNodeAdd(Elements pElem) {
        // Called only from synchronized methods, so the check and the add run under the class
        // lock, and addNode re-enters that same lock. Returns null when addNode could not store
        // the node.
        try {
            String node_id = pElem.node_id;
            if (nodesList.get(node_id) == null)
                addNode(pElem);
            return nodesList.get(node_id);
        }
        catch (Exception e) {
            rLogger.log(3, "3570084", new Object[] {pElem.node_id, pElem.indicator_id}, e);
            return null;
        }
    }
}
