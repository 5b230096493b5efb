package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulseInfra.ivp.IVPController;
import com.sydalia.pulse.pulseInfra.ivp.IVPErrorMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPSupportable;
import com.sydalia.pulse.pulsepoint.RBDException;
import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.pulse.pulsepoint.XmlMessage;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Keeps the static table of sampled nodes for this point and the lookup tables from node keys to
 * node ids. syncNodesList rebuilds them from the installation database, and the IVP methods report
 * node status, sampling failures and delays from them.
 */
public class Nodes implements IVPSupportable
{
    // Declaring the nodes index
    public static Hashtable<String, JKMNode> nodesList    = new Hashtable<String, JKMNode>();
    /**
     * The new nodes list to be used on each sync operation
     */
    public static Hashtable<String, JKMNode> newNodesList = new Hashtable<String, JKMNode>();
    /**
     * Logger for this class
     */
    private static LogServices                rLogger      = LogWizard.getLogger(
                                                                   "com.sydalia.alerts.informpoint.sampler", "PU",
                                                                   "PUPNT", true);
    /**
     * The hash table to hold my list of nodes identified by [idType] key
     */
    private static Hashtable<NodeKey, String> idTypeNodeIdHash = new Hashtable<NodeKey, String>();
    /**
     * The hash table to hold my list of nodes identified by [nameType] key
     */
    private static Hashtable<NodeKey, String> nameTypeNodeIdHash = new Hashtable<NodeKey, String>();

    private static ICServices                 icManager;
    private volatile Date syncNodesListQueriesStartTime;
    private volatile Date syncNodesListQueriesEndTime;
    /**
     * Query times are in milliseconds; -1 means not run yet in the current sync and -2 means the
     * query was skipped.
     */
    private volatile long isSmallQueryTime                  = -1;
    private volatile long isInsightInstalledQueryTime       = -1;
    private volatile long pulsePointInitQueryTime           = -1;
    private volatile long processAvailabilityInitQueryTime  = -1;
    private volatile long getOSInstancesQueryTime           = -1;
    private volatile long pumipQueryTime                    = -1;
    private volatile long getSymmetrixInstancesQueryTime    = -1;
    private volatile long vicolProductFocalInstanceNodesQueryTime = -1;
    private static final int UNINITIALIZED = -1;
    private static final int PREVENTED = -2;
    
    private static Document junitNodesDocument = null;
    private static Document junitOSNodesDocument = null;
    private static Document junitSymmetrixNodesDocument = null;
    
    /**
     * Maximum number of failures reported in a message to the InformCenter
     */
    public static final int IVP_INFRA_MAX_FAILURES_PER_PRODUCT = 5;
    
    /**
     * This method is being used by the JUNIT Test cases. It sets the OS nodes list and is invoked from the sampler test cases without
     * connecting to the focal point
     * @param nodesDocument
     */
    static void setOSNodesList(Document nodesDocument)
    {
        // Used only when SamplerManager.runMode is 2; the OS and SQL OS lists then both read this
        // document.
        Nodes.junitOSNodesDocument = nodesDocument;
    }
    
    /**
     * This method is being used by the JUNIT Test cases. It sets the nodes list and is invoked from the sampler test cases without
     * connecting to the focal point
     * @param nodesDocument
     */
    static void setNodesList(Document nodesDocument)
    {
        // Used only when SamplerManager.runMode is 2; the regular and Process Availability lists
        // then both read this document.
        Nodes.junitNodesDocument = nodesDocument;
    }    
    

    /**
     * Deletes the given indicator from all the nodes
     * 
     * @param indicatorId
     * @return the last non zero delete status, or 0
     */
    public static int deleteIndicator(String indicatorId)
    {
        // Every node is tried even after a failure; when several fail, the status of the last one
        // in hash order is returned.
        int returnStatus = 0;
        Enumeration<JKMNode> nodesListEnum = null;
        nodesListEnum = nodesList.elements();
        while (nodesListEnum.hasMoreElements())
        {
            JKMNode node = nodesListEnum.nextElement();
            int deleteStatus = node.deleteIndicator(indicatorId);
            if (deleteStatus != 0)
            {
                returnStatus = deleteStatus;
            }
        }
        return returnStatus;
    }

    /**
     * @param nodeId
     * @param indicatorId
     * @param xmlRequestElement
     * @return the error id
     */
    public static int addIndicator(String nodeId, String indicatorId, Element xmlRequestElement)
    {
        JKMNode node = nodesList.get(nodeId);
        int errorCode;
        if (node == null)
        {
            rLogger.log(2, "3520005", new Object[] { "null", indicatorId });
            // 3 is the error code for an unknown node when adding an indicator.
            errorCode = 3;
        } else
        {
            errorCode = node.addIndicator(indicatorId, xmlRequestElement);

        }
        return errorCode;
    }

    /**
     * 
     * @return the error id from the method
     */
    public static int resampleAsStartup()
    {
        Enumeration<JKMNode> nodesListEnum = nodesList.elements();
        while (nodesListEnum.hasMoreElements())
        {
            JKMNode node = nodesListEnum.nextElement();
            if (rLogger.finerActive())
            {
                rLogger.finer(new StringBuffer().append(
                        "3520006:Running 'Resample As Startup' for node:(").append(node.nodeId).append(")").toString());
            }
            node.resampleAsStartup();
        }
        return 0;
    }

    /**
     * 
     * @param nodeId
     * @param indicatorId
     * @param xmlRequestElement
     * @return the error id from the method
     */
    public static int updateIndicatorSettings(String nodeId, String indicatorId, Element xmlRequestElement)
    {
        JKMNode node = nodesList.get(nodeId);
        int errorCode;
        if (node == null)
        {
            rLogger.log(2, "3520007", new Object[] { "null", indicatorId });
            // 4 is the error code for an unknown node when updating settings.
            errorCode = 4;
        } else
        {
            errorCode = node.updateIndicatorSettings(indicatorId, xmlRequestElement);
        }
        return errorCode;
    }

    /**
     * Returns the node id out of the given key
     * 
     * @param key - The key for a nodes hash structure
     * @return String - The String that contains the node's id
     */
    public static String getNodeId(NodeKey key)
    {
        String nodeId = null;
        // An id/id key carries the node id itself; the other two key kinds are looked up in tables
        // filled by initializeNewNode, and any other key gives null.
        if (key instanceof IdIdNodePropertySet)
        {
            nodeId = ((IdIdNodePropertySet)key).getNodeId();
        } else if (key instanceof IdTypeNodePropertySet)
        {
            nodeId = idTypeNodeIdHash.get(key);
        } else if (key instanceof NameTypeNodePropertySet)
        {
            nodeId = nameTypeNodeIdHash.get(key);
        }
        return nodeId;
    }

    /**
     * Resamples requested indicator per specific node
     * 
     * @param key - The key for a nodes hash structure
     * @param indicatorId
     * @throws RBDException
     */
    public static void resampleByDemand(NodeKey key, String indicatorId) throws RBDException
    {
        // get the node id from the given key
        String nodeId = getNodeId(key);
        // Both failures throw RBDException with code 702, so the caller cannot tell an unknown key
        // from a node that was removed.
        if (nodeId == null)
        {
            rLogger.log(2, "3520008", new Object[] { indicatorId, key });
            throw new RBDException("702", new StringBuffer().append(
                    "Node id was not found in the data structure with key:( ").append(key).append(") metric:(").append(
                    indicatorId).append(")").toString());
        }
        // get the node object from the nodeId key
        JKMNode node = nodesList.get(nodeId);
        if (node == null)
        {
            rLogger.log(2, "3520009", new Object[] { nodeId, indicatorId });
            throw new RBDException("702", new StringBuffer().append(
                    "Node id was not found in the nodes list for node : (").append(nodeId).append(")").toString());
        }
        node.resampleByDemand(indicatorId);

    }

    /**
     * Logs all the node keys hashes, the nodes list keys and the IC data
     */
    public static void printNodesLists()
    {

        Enumeration<?> htEnum = idTypeNodeIdHash.keys();
        NodeKey nodeKey;
        StringBuffer sb = new StringBuffer(
                "\nCross Reference Configuration (Node id keys configuration - RBD)\n-----------------------------------------------------------------");
        sb.append("\nidTypeNodeIdHash nodes hash with values:");
        while (htEnum.hasMoreElements())
        {
            nodeKey = (NodeKey)htEnum.nextElement();
            sb.append(new StringBuffer().append("\nkey:(").append(nodeKey).append(") ").toString());
            sb.append(new StringBuffer().append("value:(").append(idTypeNodeIdHash.get(nodeKey)).append(")").toString());
        }

        htEnum = nameTypeNodeIdHash.keys();
        sb.append("\n\nnameTypeNodeIdHash nodes hash with values:");
        while (htEnum.hasMoreElements())
        {
            nodeKey = (NodeKey)htEnum.nextElement();
            sb.append(new StringBuffer().append("\nkey:(").append(nodeKey).append(") ").toString());
            sb.append(new StringBuffer().append("value:(").append(nameTypeNodeIdHash.get(nodeKey)).append(")")
                    .toString());
        }

        htEnum = nodesList.keys();
        sb.append("\n\nnodesList nodes hash with values:");
        while (htEnum.hasMoreElements())
        {
            String key = (String)htEnum.nextElement();
            sb.append(new StringBuffer().append("\nkey:(").append(key).append(") ").toString());
        }

        // icManager must be set through setICManager before this is called; reportFocalNodesList
        // calls it on every sync.
        sb.append(new StringBuffer().append("\n\n").append(icManager.dumpData()).toString());
        rLogger.log(4, "3520012", new Object[] { sb });
    }

    /**
     * @param newICManager
     */
    public void setICManager(ICServices newICManager)
    {
        icManager = newICManager;
    }

    /**
     * @return boolean - [true/false value]
     */
    public boolean syncNodesList()
    {
        // Start counting the sync queries time
        syncNodesListQueriesStartTime = new Date(Util.getI3CommonTime());
        syncNodesListQueriesEndTime = null;
        isSmallQueryTime = UNINITIALIZED;
        isInsightInstalledQueryTime = UNINITIALIZED;
        pulsePointInitQueryTime = UNINITIALIZED;
        processAvailabilityInitQueryTime = UNINITIALIZED;
        getOSInstancesQueryTime = UNINITIALIZED;
        pumipQueryTime = UNINITIALIZED;
        getSymmetrixInstancesQueryTime = UNINITIALIZED;
        vicolProductFocalInstanceNodesQueryTime = UNINITIALIZED;
        
        //recreate a new list of nodes to syncronize
        newNodesList = new Hashtable<String, JKMNode>();
        
        boolean rc = false;
        // Each query time is end minus start in milliseconds, for example 1200 and 1450 give 250.
        // A time of exactly 0 is shown as UNINITIALIZED for PulsePointInit and
        // ProcessAvailabilityInit, since only values above 0 count as run.
        long start = System.currentTimeMillis();
        boolean isQueryToBePerformed = performGetRegularNodesList();
        long end = System.currentTimeMillis();
        isSmallQueryTime = end - start;
        
        if(isQueryToBePerformed)
        {
            //getting the new nodes objects list from the installation data base
            start = System.currentTimeMillis();
            rc = getRegularNodesList();
            end = System.currentTimeMillis();
            pulsePointInitQueryTime = end - start;
            if (!rc)
            {
                if (rLogger.finerActive())
                {
                    rLogger.finer("3520013: Getting 'regular nodes list' has failed");
                }
                // The regular nodes list is needed; without it the whole sync stops and the end
                // time stays null.
                return rc;
            }
        }
        else
        {
            // PREVENTED (-2) tells ivpGetQueriesTime that the IsSmallPoint check skipped this
            // query, as opposed to -1 for not run yet.
            pulsePointInitQueryTime = PREVENTED;
        }
        start = System.currentTimeMillis();
        isQueryToBePerformed = performGetProcessAvailabilityNodesList();
        end = System.currentTimeMillis();
        isInsightInstalledQueryTime = end - start;
        
        if(isQueryToBePerformed)
        {
            //getting the new nodes objects list from the installation data base
            start = System.currentTimeMillis();
            rc = getProcessAvailabilityNodesList();
            end = System.currentTimeMillis();
            processAvailabilityInitQueryTime = end - start;
            if (!rc)
            {
                if (rLogger.finerActive())
                {
                    rLogger.finer("3520013: Getting 'Process Availability nodes list' has failed");
                }
                return rc;
            }
        }
        else
        {
            processAvailabilityInitQueryTime = PREVENTED;
        }

        //getting the new nodes objects list from the installation data base
        start = System.currentTimeMillis();
        rc = getPUOSNodesList();
        end = System.currentTimeMillis();
        getOSInstancesQueryTime = end - start;
        if (!rc)
        {
            if (rLogger.finerActive())
            {
                rLogger.finer("3520014: Getting 'PUOS nodes list' has failed");
            }
            return rc;
        }        
        //getting the new nodes objects list from the installation data base
        start = System.currentTimeMillis();
        rc = getPUMIPNodesList();
        end = System.currentTimeMillis();
        pumipQueryTime = end - start;
        if (!rc)
        {
            if (rLogger.finerActive())
            {
                rLogger.finer("3520015: Getting 'PUMIP nodes list' has failed");
            }
            return rc;
        }        
        //getting the new nodes objects list from the installation data base
        start = System.currentTimeMillis();
        rc = getSYMMETRIXNodesList();
        end = System.currentTimeMillis();
        getSymmetrixInstancesQueryTime = end - start;
        if (!rc)
        {
            if (rLogger.finerActive())
            {
                rLogger.finer("3520016: Getting 'SYMETRIX nodes list' has failed");
            }
            return rc;
        }   
        //getting the new nodes objects list from the installation data base
        start = System.currentTimeMillis();
        rc = getVICOLNodesList();
        end = System.currentTimeMillis();
        vicolProductFocalInstanceNodesQueryTime = end - start;
        if (!rc)
        {
            if (rLogger.finerActive())
            {
                rLogger.finer("3520017: Getting 'Virtual Collector nodes' (VICOL) list has failed");
            }
            return rc;
        }             
        // The end time is set only once every query has succeeded; while it is null the IVP report
        // shows the sync as running.
        syncNodesListQueriesEndTime = new Date(Util.getI3CommonTime());
        // Mark license status for each node
        checkNewNodesLicense();
        //compare current nodes to the reurned new from the installation
        compareNewToCurrentNodesLists();
        //at this point new nodes are new nodes that where not found in list presently
        //copy them to our list
        copyNewNodesToNodesList();
        // Cleared after the copy; code that reads newNodesList between syncs sees null.
        newNodesList = null;
        //add the new nodes to the IC
        updateNewNodesInIC();
        //intialize new nodes and mark updated or not changed nodes
        runNodesSyncStatus();
        //report the focal point the current list of nodes
        rc = reportFocalNodesList();
        if (!rc)
        {
            if (rLogger.finerActive())
            {
                rLogger.finer("3520018:Failed Sending the report of the sampled nodes, from"
                        + " the InformPoint, to the InformFocal");
            }
            return rc;
        }
        return true;
    }

    /**
     * Check the newNodesList to find the licensing status for each node, to determine if the product is licensed or not.
     * Un-licensed nodes are removed from the newNodesList so they are not checked for updates and won't be added to the nodesList
     * which is used by the sampling process.
     */
    private void checkNewNodesLicense()
    {
        // get list of new nodes (after sync)
        Enumeration<JKMNode> nodesListEnum = null;
        nodesListEnum = newNodesList.elements();
        StringBuffer logOutput = new StringBuffer();
        while (nodesListEnum.hasMoreElements())
        {
            JKMNode newNode = nodesListEnum.nextElement();
            boolean rc = newNode.isNodeLicensed();
            if (!rc)
            {
                // Remove un-licensed nodes from list so they aren't processed
                Nodes.newNodesList.remove(newNode.nodeId);
                rLogger.log(2, "3520019", new Object[] { newNode.nodeInstance, newNode.nodeId });
            }
            // Each node gets a line, licensed or not, and the lines are logged together in one
            // message after the loop.
            logOutput.append(new StringBuffer().append("\nLicense for product-(").append(newNode.nodeProduct).append(
                    ") with installation type-(").append(newNode.nodeType).append(") on server-(").append(
                    newNode.nodeServer).append(") and node id-(").append(newNode.nodeId).append(") is: ").append(rc)
                    .toString());
        }
        rLogger.log(4, "3520260", new Object[] { logOutput });
    }

    /**
     * All the nodes left in the new nodes list are put into the nodes list, unless already found there
     */
    private void copyNewNodesToNodesList()
    {
        // get list of new nodes (after sync)
        Enumeration<JKMNode> nodesListEnum = null;
        nodesListEnum = newNodesList.elements();
        while (nodesListEnum.hasMoreElements())
        {
            JKMNode newNode = nodesListEnum.nextElement();
            // Nodes left here should all be new (status 1); anything else is logged but still
            // copied.
            if (newNode.getSyncStatus() != 1)
            {
                rLogger.log(2, "3520020", new Object[] { newNode.nodeId, newNode.nodeInstance,
                        new Integer(newNode.getSyncStatus()) });
            }
            // A node id already in nodesList is kept and the new object is thrown away.
            JKMNode testNode = nodesList.get(newNode.nodeId);
            if (testNode != null)
            {
                rLogger.log(2, "3520021", new Object[] { newNode.nodeId, newNode.nodeInstance });
            } else
            {
                nodesList.put(newNode.nodeId, newNode);
            }
        }
    }

    /**
     * Update the nodes to sync with new, changed and not changed
     */
    private void runNodesSyncStatus()
    {
        Enumeration<JKMNode> nodesListEnum = null;
        nodesListEnum = nodesList.elements();
        while (nodesListEnum.hasMoreElements())
        {
            JKMNode node = nodesListEnum.nextElement();
            // Status codes: 1 new goes to 7, 3 updated goes to 6, 4 not changed goes to 5; deleted
            // nodes (2) are already out of nodesList.
            switch (node.getSyncStatus())
            {
            case 1:
                this.initializeNewNode(node);
                break;
            case 3:
                updateExistingNode(node);
                break;
            case 4:
                notChangedNode(node);
                break;
            default:
                rLogger.log(2, "3520022", new Object[] { new Integer(node.getSyncStatus()) });
                break;
            }
        }
    }

    /**
     * Initialize new node and does all related job to run it
     * 
     * @param node
     */
    private void initializeNewNode(JKMNode node)
    {
        // The id/type and name/type keys are registered only when a node is initialized, so
        // resampleByDemand can find it only after that.
        NodeKey key = node.getIdTypeNodePropertySet();
        idTypeNodeIdHash.put(key, node.nodeId);
        key = node.getNameTypeNodePropertySet();
        nameTypeNodeIdHash.put(key, node.nodeId);
        if (rLogger.finerActive())
        {
            rLogger.finer(new StringBuffer().append("3520023: The node id-(").append(node.nodeId).append(
                    ") sampling instance-(").append(node.nodeInstance).append(") is going to be initialized").toString());
        }
        // Initialization happens here, not in the constructor; the constructors only build the
        // node.
        node.initNode();
        node.setSyncStatus(7);
    }

    /**
     * Method sets for the node the Updated status and writes it to the log file
     * 
     * @param node
     */
    private void updateExistingNode(JKMNode node)
    {
        node.setSyncStatus(6);
        if (rLogger.finerActive())
        {
            rLogger.finer(new StringBuffer().append("3520024: The node id-(").append(node.nodeId).append(
                    ") sampling instance-(").append(node.nodeInstance).append(") has been updated").toString());
        }
    }

    /**
     * Method sets for the node the NotChanged status and writes it to the log file
     * 
     * @param node
     */
    private static void notChangedNode(JKMNode node)
    {
        node.setSyncStatus(5);

        if (rLogger.finerActive())
        {
            rLogger.finer(new StringBuffer().append("3520024: The node id-(").append(node.nodeId).append(
                    ") sampling instance-(").append(node.nodeInstance).append(") has not been changed").toString());
        }
    }

    /**
     * The method compares the new sampled nodes list and the existing nodes list
     * 
     * @see JKMNode#getSyncStatus for marks of status
     */
    private void compareNewToCurrentNodesLists()
    {
        // get list of nodes
        Enumeration<JKMNode> nodesListEnum = null;
        // Loop through all the nodes to check for updated or deleted nodes
        nodesListEnum = nodesList.elements();
        while (nodesListEnum.hasMoreElements())
        {
            JKMNode node = nodesListEnum.nextElement();
            // Nodes are matched by node id only; a changed row for the same id still counts as not
            // changed (status 4).
            JKMNode newNode = newNodesList.get(node.nodeId);
            if (newNode != null) // alreday exists in our list
            {
                checkAndUpdatedsChangesInNode(node, newNode);
            } else
            // node is deleted
            {
                // Removes the node from nodesList while this loop walks it, which Hashtable
                // enumerations allow.
                deleteNode(node);
            }
        }
    }

    /**
     * Marks an existing node as not changed and removes it from the new nodes list.
     * 
     * @param node
     * @param newNode
     * @return always false
     */
    private boolean checkAndUpdatedsChangesInNode(JKMNode node, JKMNode newNode)
    {
        boolean rc = false;
        // existing nodes' parameters are assumed not to change
        node.setSyncStatus(4);
        newNodesList.remove(newNode.nodeId);
        if (rLogger.finerActive())
        {
            rLogger.finer(new StringBuffer().append("3520027: The node id-(").append(node.nodeId).append(
                    ") was removed from the newNodesList since it was found in both lists (updated or changed)."
                            + "\nleave only new nodes in the newNodesList").toString());
        }
        return rc;
    }

    /**
     * Removes the deleted node from all relevant points where the node's object exists
     * 
     * @param node
     */
    private void deleteNode(JKMNode node)
    {
        if (rLogger.finerActive())
        {
            rLogger.finer(new StringBuffer().append("3520028: Going to delete node-(").append(node.nodeId).append(
                    ") sampling instance-(").append(node.nodeInstance).append(")").toString());
        }
        // The node's indicators are deleted before it leaves the IC and the key tables, so its
        // samples end first.
        node.deleteNodeIndicators();
        // delete it from IC
        try
        {
            // A failed IC removal is only logged; the node is still taken out of the tables below.
            icManager.removeInstance(node.nodeInstanceId);
        } catch (IllegalInstanceOperationException e)
        {
            rLogger.log(2, "3520029", new Object[] { node.nodeId, node.nodeInstanceId,
                    node.nodeInstance }, e);
        }
        NodeKey key = node.getIdTypeNodePropertySet();
        // A null result only means the key was not registered, for example a node that was never
        // initialized; it is logged and the node is still removed.
        String ec = idTypeNodeIdHash.remove(key);
        if (ec == null)
        {
            rLogger.log(2, "3520030",
                new Object[]
                    {
                        node.nodeId, node.nodeInstanceId, node.nodeInstance
                    });

        }
        key = node.getNameTypeNodePropertySet();
        ec = nameTypeNodeIdHash.remove(key);
        if (ec == null)
        {
            rLogger.log(2, "3520031", new Object[]
                {
                    node.nodeId, node.nodeInstanceId, node.nodeInstance
                });
        }

        node.setSyncStatus(2);

        // After this the node is unreachable from nodesList; the status 2 set above stays only on
        // this object.
        nodesList.remove(node.nodeId);

        // send message about the deleted instance
        IVPController.getInstance().insertHookedIVPMessage(
            new IVPInfoMessage("com.sydalia.pulse.pulsepoint.sampler.nodes.initNodeState"
                    + ".(" + node.nodeId + ")", "_none_", "The initialization status of node id-(" + node.nodeId
                    + ") of type-(" + node.nodeType + ") sampling instnce-(" + node.nodeInstance + ") technology-("
                    + Util.getTechnologyIdName(node.nodeTechnologyId) + ") product-(" + node.nodeProduct + ") on server-("
                    + node.nodeServer + ") trying to get the list of metrics to sample from the Alerts/Focalpoint",
                    "DEFAULT_OBJECT_TYPE", "Node Sampling instnce-(" + node.nodeInstance + ")\n" +
                    "- Technology-(" + Util.getTechnologyIdName(node.nodeTechnologyId) + ")\n" +
                    "- Product-(" + node.nodeProduct + ")\n" +
                    "- Type-(" + node.nodeType + ")\n" +
                    "- ID-(" + node.nodeId + ") \n" +
                    "- On server-(" + node.nodeServer +  ")\n" +
                    "Is DELETED"));
    }

    /**
     * The method is in charge to report the PulsePoint to the FocalPoint what is the present status of the collected nodes and there unique
     * indicators list (no duplications but a report of the points collected nodes and indicator after the sync)
     * 
     * @return boolean - [true/false value]
     */
    private boolean reportFocalNodesList()
    {
    	// create the xml of the requested nodes - never preview mode.
        String xmlOut = XmlMessage.getNodesReportXML(nodesList);
        
        printNodesLists();

        if (rLogger.finerActive())
        {
            rLogger.finer(new StringBuffer().append(
                    "3520032: Going to send to the InformFocal the nodes reports according to the nodesList structures:")
                    .append(xmlOut).toString());
        }

        String xmlIn = null;

        // Loops until the focal point returns a reply without the 210 error; there is no retry
        // limit, so a focal point that never answers keeps sync blocked here.
        while (null == xmlIn)
        {
            // Sending the report to the FocalPoint and waiting for reply
            xmlIn = Util.sendAndRecieveFocalStream("pu-focal", xmlOut, Util.communicationTimeoutForSyncReportToFocal);

            if (null == xmlIn)
            {
                try
                {
                    rLogger.log(2, "3520036", new Object[]
                    { xmlOut, new Long(Util.waitForFocalSleep / 1000) });
                    //Write an alert to the informcenter
                    IVPController.getInstance().insertHookedIVPMessage(
                        new IVPErrorMessage("com.sydalia.pulse.pulsepoint.sampler.nodes.sendSyncReportToFocalState", "_none_",
                                "The status of the sync report send to the Alerts/Focalpoint", "2440",
                                "The Inform/Alerts InformPoint has been unable to perform the dynamic installation update process (Sync). "
                                        + "Inform/Alerts FocalPoint had errors receiving the new node list to update"
                                        + "in the installation configuration.~" + "The InformPoint will automatically retry this action in %P1% seconds."
                                        + "~Make sure the Precise FocalPoint and Inform/Alerts"
                                        + " FocalPoint are running without errors.", new Object[]
                                {
                                    new Long(Util.waitForFocalSleep / 1000)
                                }));
                    // Sleeps between retries so a focal point that is down is not flooded; an
                    // interrupt is only logged and the loop goes on.
                    Thread.sleep(Util.waitForFocalSleep);
                } catch (Exception e)
                {
                    rLogger.log(2, "3520037", e);
                }
                continue;
            }

            if (rLogger.finerActive())
            {
                rLogger.finer(new StringBuffer().append("3520038: Reply from the Alerts FocalPoint for nodes list report is: ")
                        .append(xmlIn).toString());
            }

            // Check for big errors from UC core that can not improve or
            // try to correct... UI or FP developers needs to amend this request!!!
            // MAJOR ERROR!!!
            try
            {
                // Extract the XML tree from the xml paramter
                xmlIn = xmlIn.trim();
                SAXBuilder builder = new SAXBuilder();
                // never resolve external entities of the reply
                builder.setEntityResolver(new EntityResolver()
                {
                    public InputSource resolveEntity(String publicId, String systemId)
                    {
                        return new InputSource(new StringReader(""));
                    }
                });
                // Reads the trimmed reply as UTF-8 bytes; a parse error is handled like an error
                // reply and the report is sent again.
                Document xmlDoc = builder.build(new ByteArrayInputStream(xmlIn.getBytes("UTF-8")));

                // Process for each root children in the tree
                Element xmlRootElement = xmlDoc.getRootElement();
                // call a generic error message method
                if (true == Util.checkCCErrorInXml(xmlRootElement, Integer
                        .parseInt("210")))
                {
                    // There is a big error, wait and send the report again
                    try
                    {
                        rLogger.log(2, "3520039", new Object[]
                        { xmlOut, xmlIn, new Long(Util.waitForFocalSleep / 1000) });
                        Thread.sleep(Util.waitForFocalSleep);
                    } catch (Exception e)
                    {
                        rLogger.log(2, "3520040", e);
                    }
                    // back to the top of the while loop
                    xmlIn = null;
                }
            } catch (Exception wexcp)
            {
                try
                {
                    rLogger.log(2, "3520041", new Object[]
                    { xmlOut, xmlIn, new Long(Util.waitForFocalSleep / 1000) });
                    Thread.sleep(Util.waitForFocalSleep);
                } catch (Exception e)
                {
                    rLogger.log(2, "3520042", e);
                }
                // back to the top of the while loop
                xmlIn = null;
            }
        }

        //Write an info to the informcenter
        IVPController.getInstance().insertHookedIVPMessage(
            new IVPInfoMessage("com.sydalia.pulse.pulsepoint.sampler.nodes.sendSyncReportToFocalState", "_none_",
                    "The status of the sync report send to the Alerts/Focalpoint",
                    "DEFAULT_OBJECT_TYPE",
                    "Sync report to Alerts/InformFocal was sent"));
        return true;
    }

    /**
     * update new nodes in IC
     */
    private void updateNewNodesInIC()
    {
        Enumeration<JKMNode> nodesListEnum = null;
        nodesListEnum = nodesList.elements();
        while (nodesListEnum.hasMoreElements())
        {
            JKMNode node = nodesListEnum.nextElement();
            if (node.getSyncStatus() == 1)
            {
                icManager.addInstance(node.nodeInstanceId, node.nodeInstance);
            }
        }
    }

    /**
     * The method perform the query to the FocalPoint for collecting the Symmetrix nodes out of the installation
     * 
     * @return Document - The xml document that contains the Symmetrix node list
     */
    private static Document getSymmetrixNodesFromI3FP()
    {
        // In test run mode the query is skipped; a null test document makes the Symmetrix step
        // fail.
        if(SamplerManager.runMode == 2)
        {
            return junitSymmetrixNodesDocument;
        }
        // Defining all the var that we need for the work
        Document xmlDoc;
        try
        {
            Hashtable<String, String> ht = new Hashtable<String, String>();
            ht.put("SERVER_MACHINE_NAME", Util.getMyHostName());
            if (rLogger.finerActive())
            {
                rLogger.finer(new StringBuffer().append("3520043: Running on server-(").append(Util.getMyHostName())
                        .append(") for query:GetSymmetrixInstances to get the symmetrix nodes list").toString());
            }
            xmlDoc = Util.queryI3InstallationDB("GetSymmetrixInstances", ht);
        } catch (Exception e)
        {
            rLogger.log(2, "3520044", e);
            xmlDoc = null;
        }
        return xmlDoc;
    }

    /**
     * The method perform the query to the FocalPoint for collecting the Symmetrix nodes out of the installation
     * 
     * @return result - The boolean result of this method
     */
    private boolean getSYMMETRIXNodesList()
    {
        Document xmlDoc = null;
        String xmlIn = null;
        xmlDoc = getSymmetrixNodesFromI3FP();
        if (null == xmlDoc)
        {
            rLogger.log(2, "3520045");
            return false;
        }

        // get the XML result in string
        xmlIn = new XMLOutputter().outputString(xmlDoc);

        if (rLogger.finerActive())
        {
            rLogger.finer(new StringBuffer().append(
                    "3520046: Recieved xml reply from infra executing predefined query:GetSymmetrixInstances for"
                            + " getting Symmetrix nodes:\n").append(xmlIn).toString());
        }

        // process the data we got from the FocalPoint, create a node if needed with all its
        // indicators for all
        try
        {
            // Extract the XML tree from the xml paramter
            Element xmlRootElement = xmlDoc.getRootElement();
            // Analyze the output xml from the database
            Element xmlRowsetElement = xmlRootElement.getChild("rowset");
            List<?> xmlRowList = xmlRowsetElement.getChildren("row");
            // create node for each Symmetrix node in the installation
            String pulsePointServer = Util.getMyHostName();
            JKMNodeSymetrix currentNode = null;
            int installationsToSample = xmlRowList.size();
            for (int rowCounter = 0; rowCounter < installationsToSample; rowCounter++)
            {
                String nodeId = null;
                String nodeProduct = null;
                String nodeInstanceServer = null;
                String nodeInstallationServer = null;
                String nodeInstance = null;
                String nodeInstanceId = null; // pulse instance id (Target.Name field)
                String xmlNodeName = null;
                String nodeType = null;
                String nodeTechnologyName = null;
                String nodeFocalPointId = null;
                String nodePort = null;
                Element xmlRowElement = (Element)xmlRowList.get(rowCounter);
                List<?> xmlItemsList = xmlRowElement.getChildren();
                for (int i = 0; i < xmlItemsList.size(); i++)
                {
                    Element xmlItemElement = (Element)xmlItemsList.get(i);
                    xmlNodeName = EnhancedString.upper(xmlItemElement.getName());
                    
                    if (xmlNodeName.equals("INSTALLATION_ID"))
                    {
                        nodeId = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_PRODUCT_CODE"))
                    {
                        nodeProduct = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_SERVER_NAME"))
                    {
                        nodeInstanceServer = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_SERVER_NAME"))
                    {
                        nodeInstallationServer = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_NAME"))
                    {
                        nodeInstance = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_ID"))
                        // Note: THIS IS THE PULSE_POINT target id
                    {
                        nodeInstanceId = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_CODE"))
                    {
                        nodeType = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_TECHNOLOGY_CODE"))
                    {
                        nodeTechnologyName = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_FP_ID"))
                    {
                        nodeFocalPointId = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("SERVER_PORT"))
                    {
                        nodePort = xmlItemElement.getText();
                    }
                }

                // create a new node out of parameter we got, we can do it!
                // Note that Nodes can not initilized itself at all we have to run init Node <br>
                // In case node can not be created, an exception will be thrown from the node,
                // and cancelation will be the message to PulsePoint
                try
                {
                    int nodeProductPort = 0;
                    try
                    {
                        // assign the node port of the product
                        nodeProductPort = Util.getProductPort(nodeProduct);
                    } catch (CommunicationException e)
                    {
                        rLogger.log(2, "3520047", new Object[]
                        { nodeProduct }, e);
                        nodeProductPort = 0;
                    }
                    currentNode = new JKMNodeSymetrix(nodeId, nodeInstance, nodeInstanceId, nodeInstanceServer, nodeProduct,
                            nodeType, nodeTechnologyName, nodeFocalPointId, Util.getPointInstallationId(), nodePort,
                            nodeProductPort, pulsePointServer);
                    // Rows are keyed by installation id, so a later row with the same id replaces
                    // an earlier node from any list.
                    newNodesList.put(currentNode.nodeId, currentNode);
                }

                catch (Exception e)
                {
                    rLogger.log(
                        2,
                        "3520048",
                        new Object[]
                            {
                                nodeId,
                                currentNode.getNodeInstance(), nodeFocalPointId, nodeInstallationServer,
                                nodeTechnologyName
                            }, e);
                    return false;
                }
            }
        } catch (Exception e)
        {
            rLogger.log(2, "3520049", e);
            return false;
        }
        return true;
    }

    /**
     * The method intialize a new PUMIP nodes and add it to the nodes list
     * 
     * @return result - The boolean result of this method
     */
    private boolean getPUMIPNodesList()
    {
        if(SamplerManager.runMode == 2)
        {
            // In test run mode no PUMIP node is created and this step counts as a success.
            return true;
        }
        JKMNodePUMIP currentNode = null;
        // the PUMIP node is created only on the main point
        if (Util.getIsMainInformPoint() == true)
        {
            String nodeServer = Util.getMyHostName();
            String pulsePointServer = Util.getMyHostName();
            String pointInstallationId = Util.getPointInstallationId();
            int nodeProductPort = 0;
            try
            {
                // The PUMIP node uses the port of product "IN"; if that lookup fails the port
                // stays 0 and the node is still created.
                nodeProductPort = Util.getProductPort("IN");
            } catch (CommunicationException e)
            {
                rLogger.log(2, "3520050", e);
            }
            try
            {
                currentNode = new JKMNodePUMIP(nodeServer, pointInstallationId, nodeProductPort, pulsePointServer);
                newNodesList.put(currentNode.nodeId, currentNode);
            } catch (Exception e)
            {
                rLogger.log(2, "3520051", new Object[]
                { nodeServer }, e);
                return false;
            }

        }
        return true;
    }

    /**
     * The method perform the query to the FocalPoint for collecting the regular nodes out of the installation
     * 
     * @return result - The boolean result of this method
     */
    private boolean getRegularNodesList()
    {
        Document xmlDoc = null;
        String xmlIn = null;

        xmlDoc = getRegularNodesFromI3FP();
        if (null == xmlDoc)
        {
            rLogger.log(2, "3520052");
            return false;
        }

        // get the XML result in string
        xmlIn = new XMLOutputter().outputString(xmlDoc);

        if (rLogger.finerActive())
        {
            rLogger.finer(new StringBuffer().append(
                    "3520053: Recieved xml reply from infra executing predefined query:PulsePointInit"
                            + " for getting regular nodes:\n").append(xmlIn).toString());
        }

        // process the data we got from the FocalPoint, create a node if needed with all its
        // indicators for all
        try
        {
            // Extract the XML tree from the xml paramter
            Element xmlRootElement = xmlDoc.getRootElement();
            // Analyze the output xml from the database
            Element xmlRowsetElement = xmlRootElement.getChild("rowset");
            List<?> xmlRowList = xmlRowsetElement.getChildren("row");
            // create node for each regular node in the installation
            String pulsePointServer = Util.getMyHostName();
            JKMNodeRegular currentNode = null;
            int installationsToSample = xmlRowList.size();
            for (int rowCounter = 0; rowCounter < installationsToSample; rowCounter++)
            {
                String nodeId = null;
                String nodeProduct = null;
                String nodeInstanceServer = null;
                String nodeInstallationServer = null;
                String nodeInstance = null;
                String nodeInstanceId = null; // pulse instance id (Target.Name field)
                String xmlNodeName = null;
                String nodeType = null;
                String nodeTechnologyName = null;
                String nodeFocalPointId = null;
                String nodePort = null;
                Element xmlRowElement = (Element)xmlRowList.get(rowCounter);
                List<?> xmlItemsList = xmlRowElement.getChildren();
                for (int i = 0; i < xmlItemsList.size(); i++)
                {
                    Element xmlItemElement = (Element)xmlItemsList.get(i);
                    xmlNodeName = EnhancedString.upper(xmlItemElement.getName());
                    
                    if (xmlNodeName.equals("INSTALLATION_ID"))
                    {
                        nodeId = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_PRODUCT_CODE"))
                    {
                        nodeProduct = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_SERVER_NAME"))
                    {
                        nodeInstanceServer = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_SERVER_NAME"))
                    {
                        nodeInstallationServer = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_NAME"))
                    {
                        nodeInstance = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_ID"))
                    // Note: THIS IS THE PULSE_POINT target id
                    {
                        nodeInstanceId = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_CODE"))
                    {
                        nodeType = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_TECHNOLOGY_CODE"))
                    {
                        nodeTechnologyName = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_FP_ID"))
                    {
                        nodeFocalPointId = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("SERVER_PORT"))
                    {
                        nodePort = xmlItemElement.getText();
                    }
                }
                // create a new node out of parameter we got, we can do it!
                // Note that Nodes can not initilized itself at all we have to run init Node <br>
                // In case node can not be created, an exception will be thrown from the node,
                // and cancelation will be the message to PulsePoint
                try
                {
                    int nodeProductPort = 0;
                    try
                    {
                        // assign the node port of the product
                        nodeProductPort = Util.getProductPort(nodeProduct);
                    } catch (CommunicationException e)
                    {
                        rLogger.log(2, "3520054", new Object[] { Util.getProductName(nodeProduct),
                                Util.getProductName(nodeProduct) }, e);
                        nodeProductPort = 0;
                    }
                    currentNode = new JKMNodeRegular(nodeId, nodeInstance, nodeInstanceId, nodeInstanceServer, nodeProduct,
                            nodeType, nodeTechnologyName, nodeFocalPointId, Util.getPointInstallationId(), nodePort,
                            nodeProductPort, pulsePointServer);
                    // Keyed by installation id; a later list with the same id replaces this node.
                    newNodesList.put(currentNode.nodeId, currentNode);
                } catch (Exception e)
                {
                    rLogger.log(
                        2,
                        "3520055",
                        new Object[]
                            {
                                nodeId,
                                currentNode.getNodeInstance(), nodeFocalPointId, nodeInstallationServer,
                                nodeTechnologyName
                            }, e);
                    return false;
                }
            }
        } catch (Exception e)
        {
            rLogger.log(2, "3520056", e);
            return false;
        }
        return true;
    }
    
    /**
     * The method perform the query to the FocalPoint for collecting the ProcessAvailability node out of the installation
     * 
     * @return result - The boolean result of this method
     */
    private boolean getProcessAvailabilityNodesList()
    {
        Document xmlDoc = null;
        String xmlIn = null;

        xmlDoc = getProcessAvailabilityNodesFromI3FP();
        if (null == xmlDoc)
        {
            rLogger.log(2, "3520087");
            return false;
        }

        // get the XML result in string
        xmlIn = new XMLOutputter().outputString(xmlDoc);

        if (rLogger.finerActive())
        {
            rLogger.finer(new StringBuffer().append(
                    "3520053: Recieved xml reply from infra executing predefined query ProcessAvailabilityInit"
                            + " for getting Process Availability nodes:\n").append(xmlIn).toString());
        }

        // process the data we got from the FocalPoint, create a node if needed with all its
        // indicators for all
        try
        {
            // Extract the XML tree from the xml paramter
            Element xmlRootElement = xmlDoc.getRootElement();
            // Analyze the output xml from the database
            Element xmlRowsetElement = xmlRootElement.getChild("rowset");
            List<?> xmlRowList = xmlRowsetElement.getChildren("row");
            // create node for each Process Availability node in the installation
            String pulsePointServer = Util.getMyHostName();
            JKMNodeRegular currentNode = null;
            int installationsToSample = xmlRowList.size();
            for (int rowCounter = 0; rowCounter < installationsToSample; rowCounter++)
            {
                String nodeId = null;
                String nodeProduct = null;
                String nodeInstanceServer = null;
                String nodeInstallationServer = null;
                String nodeInstance = null;
                String nodeInstanceId = null; // pulse instance id (Target.Name field)
                String xmlNodeName = null;
                String nodeType = null;
                String nodeTechnologyName = null;
                String nodeFocalPointId = null;
                String nodePort = null;
                Element xmlRowElement = (Element)xmlRowList.get(rowCounter);
                List<?> xmlItemsList = xmlRowElement.getChildren();
                for (int i = 0; i < xmlItemsList.size(); i++)
                {
                    Element xmlItemElement = (Element)xmlItemsList.get(i);
                    xmlNodeName = EnhancedString.upper(xmlItemElement.getName());
                    
                    if (xmlNodeName.equals("INSTALLATION_ID"))
                    {
                        nodeId = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_PRODUCT_CODE"))
                    {
                        nodeProduct = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_SERVER_NAME"))
                    {
                        nodeInstanceServer = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_SERVER_NAME"))
                    {
                        nodeInstallationServer = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_NAME"))
                    {
                        nodeInstance = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_ID"))
                    // Note: THIS IS THE PULSE_POINT target id
                    {
                        nodeInstanceId = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_CODE"))
                    {
                        nodeType = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_TECHNOLOGY_CODE"))
                    {
                        nodeTechnologyName = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_FP_ID"))
                    {
                        nodeFocalPointId = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("SERVER_PORT"))
                    {
                        nodePort = xmlItemElement.getText();
                    }
                }
                // create a new node out of parameter we got, we can do it!
                // Note that Nodes can not initilized itself at all we have to run init Node <br>
                // In case node can not be created, an exception will be thrown from the node,
                // and cancelation will be the message to PulsePoint
                try
                {
                    int nodeProductPort = 0;
                    try
                    {
                        // assign the node port of the product
                        nodeProductPort = Util.getProductPort(nodeProduct);
                    } catch (CommunicationException e)
                    {
                        rLogger.log(2, "3520054", new Object[] { Util.getProductName(nodeProduct),
                                Util.getProductName(nodeProduct) }, e);
                        nodeProductPort = 0;
                    }
                    currentNode = new JKMNodeRegular(nodeId, nodeInstance, nodeInstanceId, nodeInstanceServer, nodeProduct,
                            nodeType, nodeTechnologyName, nodeFocalPointId, Util.getPointInstallationId(), nodePort,
                            nodeProductPort, pulsePointServer);
                    // Keyed by installation id; a regular node with the same id is replaced.
                    newNodesList.put(currentNode.nodeId, currentNode);
                } catch (Exception e)
                {
                    rLogger.log(
                        2,
                        "3520283",
                        new Object[]
                            {
                                nodeId,
                                currentNode.getNodeInstance(), nodeFocalPointId, nodeInstallationServer,
                                nodeTechnologyName
                            }, e);
                    return false;
                }
            }
        } catch (Exception e)
        {
            rLogger.log(2, "3520284", e);
            return false;
        }
        return true;
    }

    /**
     * The method perform the query to the FocalPoint for collecting the regular nodes out of the installation
     * 
     * @return Document - The xml document that contains the regular node list
     */
    private static Document getRegularNodesFromI3FP()
    {
        // In test run mode the query is skipped and this document is returned; if it is null, sync
        // stops at the regular nodes step.
        if(SamplerManager.runMode == 2)
        {
            return junitNodesDocument;
        }        
        // Defining all the var that we need for the work
        Document xmlDoc;
        try
        {
            Hashtable<String, String> ht = new Hashtable<String, String>();
            ht.put("SERVER_MACHINE_NAME", Util.getMyHostName());
            if (rLogger.finerActive())
            {
                rLogger.finer(new StringBuffer().append("3520057: Running on server-(").append(Util.getMyHostName())
                        .append(") for query PulsePointInit").toString());
            }
            xmlDoc = Util.queryI3InstallationDB("PulsePointInit", ht);
        } catch (Exception e)
        {
            rLogger.log(2, "3520058", e);
            xmlDoc = null;
        }
        return xmlDoc;
    }
    
    /**
     * The method perform the query to the FocalPoint for collecting the ProcessAvailability node out of the installation
     * 
     * @return Document - The xml document that contains the ProcessAvailability node list
     */
    private static Document getProcessAvailabilityNodesFromI3FP()
    {
        if(SamplerManager.runMode == 2)
        {
            // In test run mode the Process Availability query reuses the regular-nodes test
            // document, so both lists are parsed from the same rows and share node ids.
            return junitNodesDocument;
        }        
        // Defining all the var that we need for the work
        Document xmlDoc;
        try
        {
            Hashtable<String, String> ht = new Hashtable<String, String>();
            ht.put("SERVER_MACHINE_NAME", Util.getMyHostName());
            if (rLogger.finerActive())
            {
                rLogger.finer(new StringBuffer().append("3520057: Running on server-(").append(Util.getMyHostName())
                        .append(") for query ProcessAvailabilityInit").toString());
            }
            // Unlike the other queries, this one passes a third argument to the query call.
            xmlDoc = Util.queryI3InstallationDB("ProcessAvailabilityInit", ht, "pw");
        } catch (Exception e)
        {
            rLogger.log(2, "3520282", e);
            xmlDoc = null;
        }
        return xmlDoc;
    }

    /**
     * The method perform the query to the FocalPoint for collecting the PUOS nodes list out of the installation
     * 
     * @return result - The boolean result of this method
     */
    private boolean getPUOSNodesList()
    {
        Document xmlDoc = null;
        String xmlIn = null;
        // first, getting the PUOS nodes list
        xmlDoc = getOSNodesFromI3FP();
        if (null == xmlDoc)
        {
            rLogger.log(2, "3520059");
            return false;
        }
        // get the XML result in string
        xmlIn = new XMLOutputter().outputString(xmlDoc);
        if (rLogger.finerActive())
        {
            rLogger.finer(new StringBuffer().append("3520060: Recieved xml reply from get PUOS nodes:").append(xmlIn)
                    .toString());
        }
        // process the data we got from the FocalPoint, create a node if needed with all its
        // indicators for all PUOS server the pu monitor runs on
        Element xmlRootElementLoop = null;
        Element xmlRowsetElementLoop = null;
        List<?> xmlRowListLoop = null;
        try
        {
            // create node for each node in the installation
            String pulsePointServer = Util.getMyHostName();
            JKMNodePUOS currentNode = null;
            // Extract the XML tree from the xml paramter
            xmlRootElementLoop = xmlDoc.getRootElement();
            // Analyze the output xml from the database
            xmlRowsetElementLoop = xmlRootElementLoop.getChild("rowset");
            xmlRowListLoop = xmlRowsetElementLoop.getChildren("row");
            int numberOfNodes = xmlRowListLoop.size();
            for (int rowCounterOs = 0; rowCounterOs < numberOfNodes; rowCounterOs++)
            {
                String nodeId = null;
                String nodeServer = null;
                String nodeInstance = null;
                String nodeInstanceId = null;
                String xmlNodeName = null;
                String nodeTechnologyName = null;
                String nodePort = null;
                Element xmlRowElementLoop = (Element)xmlRowListLoop.get(rowCounterOs);
                List<?> xmlItemsListOs = xmlRowElementLoop.getChildren();
                for (int j = 0; j < xmlItemsListOs.size(); j++)
                {
                    Element xmlItemElement = (Element)xmlItemsListOs.get(j);
                    xmlNodeName = EnhancedString.upper(xmlItemElement.getName());
                    
                    if (xmlNodeName.equals("INSTANCE_ID"))
                    {
                        // the node id is the instance id prefixed with '-'
                        nodeInstanceId = xmlItemElement.getText();
                        // PUOS node ids are the instance id with a leading '-', for example
                        // instance id 42 gives node id "-42", so they do not share keys with
                        // installation-id nodes in nodesList.
                        nodeId = new StringBuffer().append("-").append(xmlItemElement.getText()).toString();
                    } else if (xmlNodeName.equals("SERVER_NAME"))
                    {
                        nodeServer = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_NAME"))
                    {
                        nodeInstance = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_TECHNOLOGY_CODE"))
                    {
                        nodeTechnologyName = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("SERVER_PORT"))
                    {
                        nodePort = xmlItemElement.getText();
                    }
                }
                // create a new node out of parameter we got, we can do it!
                // Note that Nodes can not initilized itself at all we have to run init Node <br>
                // In case node can not be created, an exception will be thrown from the node,
                // and cancelation will be the message to PulsePoint
                int nodeProductPort = 0;
                try
                {
                    // assign the node port of the product
                    nodeProductPort = Util.getProductPort("PU");
                } catch (CommunicationException e)
                {
                    rLogger.log(2, "3520061", e);
                }
                try
                {
                    currentNode = new JKMNodePUOS(nodeId, nodeInstance, nodeInstanceId, nodeServer, nodeTechnologyName,
                            Util.getPointInstallationId(), nodePort, nodeProductPort, pulsePointServer);
                    newNodesList.put(currentNode.nodeId, currentNode);
                } catch (Exception e)
                {
                    rLogger.log(2, "3520062", new Object[]
                    { currentNode.getNodeInstance(), nodeServer, nodeTechnologyName }, e);
                    return false;
                }
            }
        } catch (Exception e)
        {
            rLogger.log(2, "3520063", e);
            return false;
        }
        // getting the SQL PUOS nodes list on the same manner...
        boolean rc = getSQLPUOSNodesList();
        if (!rc)
        {
            if (rLogger.finerActive())
            {
                rLogger.finer("3520064: Getting SQL PUOS nodes list has failed");
            }
            return rc;
        }
        return true;
    }

    /**
     * Execute the DB query, get OS nodes list and insert it into Document object
     * 
     * @return Document - The xml document that contains the OS node list
     */
    private static Document getOSNodesFromI3FP()
    {
        if(SamplerManager.runMode == 2)
        {
            return junitOSNodesDocument;
        }
        // Defining all the var that we need for the work
        Document xmlDoc;
        try
        {
            Hashtable<String, String> ht = new Hashtable<String, String>();
            ht.put("SERVER_MACHINE_NAME", Util.getMyHostName());
            if (rLogger.finerActive())
            {
                rLogger.finer(new StringBuffer().append("3520065: Running on server-(").append(Util.getMyHostName())
                        .append(") for query:GetOSInstances").toString());
            }
            xmlDoc = Util.queryI3InstallationDB("GetOSInstances", ht);
        } catch (Exception e)
        {
            rLogger.log(2, "3520066", e);
            xmlDoc = null;
        }
        return xmlDoc;
    }

    /**
     * The method perform the query to the FocalPoint for collecting the SQL PUOS nodes list out of the installation
     * 
     * @return result - The boolean result of this method
     */
    private boolean getSQLPUOSNodesList()
    {
        Document xmlDoc = null;
        String xmlIn = null;
        // first, getting the SQL PUOS nodes list
        xmlDoc = getSQLOSNodesFromI3FP();
        if (null == xmlDoc)
        {
            rLogger.log(2, "3520067");
            return false;
        }
        // get the XML result in string
        xmlIn = new XMLOutputter().outputString(xmlDoc);
        if (rLogger.finerActive())
        {
            rLogger.finer(new StringBuffer().append("3520068: Recieved xml reply from get SQL PUOS nodes:").append(xmlIn)
                    .toString());
        }
        // process the data we got from the FocalPoint, create a node if needed with all its
        // indicators for all PUOS server the pu monitor runs on
        Element xmlRootElementLoop = null;
        Element xmlRowsetElementLoop = null;
        List<?> xmlRowListLoop = null;
        try
        {
            // create node for each node in the installation
            String pulsePointServer = Util.getMyHostName();
            JKMNodePUOS currentNode = null;
            // Extract the XML tree from the xml paramter
            xmlRootElementLoop = xmlDoc.getRootElement();
            // Analyze the output xml from the database
            xmlRowsetElementLoop = xmlRootElementLoop.getChild("rowset");
            xmlRowListLoop = xmlRowsetElementLoop.getChildren("row");
            int numberOfNodes = xmlRowListLoop.size();
            for (int rowCounterOs = 0; rowCounterOs < numberOfNodes; rowCounterOs++)
            {
                String nodeId = null;
                String nodeServer = null;
                String nodeInstance = null;
                String nodeInstanceId = null;
                String xmlNodeName = null;
                String nodeTechnologyName = null;
                String nodePort = null;
                Element xmlRowElementLoop = (Element)xmlRowListLoop.get(rowCounterOs);
                List<?> xmlItemsListOs = xmlRowElementLoop.getChildren();
                for (int j = 0; j < xmlItemsListOs.size(); j++)
                {
                    Element xmlItemElement = (Element)xmlItemsListOs.get(j);
                    xmlNodeName = EnhancedString.upper(xmlItemElement.getName());
                    
                    if (xmlNodeName.equals("INSTANCE_ID"))
                    {
                        // the node id is the instance id prefixed with '-'
                        nodeInstanceId = xmlItemElement.getText();
                        // Same '-' prefix as the PUOS list; an SQL OS row with the same instance
                        // id as an OS row replaces that node in newNodesList.
                        nodeId = new StringBuffer().append("-").append(xmlItemElement.getText()).toString();
                    } else if (xmlNodeName.equals("SERVER_NAME"))
                    {
                        nodeServer = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_NAME"))
                    {
                        nodeInstance = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_TECHNOLOGY_CODE"))
                    {
                        nodeTechnologyName = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("SERVER_PORT"))
                    {
                        nodePort = xmlItemElement.getText();
                    }
                }
                // create a new node out of parameter we got, we can do it!
                // Note that Nodes can not initilized itself at all we have to run init Node <br>
                // In case node can not be created, an exception will be thrown from the node,
                // and cancelation will be the message to PulsePoint
                int nodeProductPort = 0;
                try
                {
                    // assign the node port of the product
                    nodeProductPort = Util.getProductPort("PU");
                } catch (CommunicationException e)
                {
                    rLogger.log(2, "3520069", e);
                }
                try
                {
                    currentNode = new JKMNodePUOS(nodeId, nodeInstance, nodeInstanceId, nodeServer, nodeTechnologyName,
                            Util.getPointInstallationId(), nodePort, nodeProductPort, pulsePointServer);
                    newNodesList.put(currentNode.nodeId, currentNode);
                } catch (Exception e)
                {
                    rLogger.log(2, "3520070", new Object[]
                    { currentNode.getNodeInstance(), nodeServer, nodeTechnologyName }, e);
                    return false;
                }
            }
        } catch (Exception e)
        {
            rLogger.log(2, "3520071", e);
            return false;
        }
        return true;
    }

    /**
     * Executes the DB query, gets SQL OS nodes list and insert it into Document object
     * 
     * @return Document - The xml document that contains the SQL OS node list
     */
    private static Document getSQLOSNodesFromI3FP()
    {
        if(SamplerManager.runMode == 2)
        {
            // In test run mode the SQL OS query reuses the OS test document, so the same node ids
            // are put twice and the second put replaces the first.
            return junitOSNodesDocument;
        }
        // Defining all the var that we need for the work
        Document xmlDoc;
        try
        {
            Hashtable<String, String> ht = new Hashtable<String, String>();
            ht.put("SERVER_MACHINE_NAME", Util.getMyHostName());
            if (rLogger.finerActive())
            {
                rLogger.finer(new StringBuffer().append("3520072: Running on server-(").append(Util.getMyHostName())
                        .append(") for query:GetSQLOSInstances").toString());
            }
            xmlDoc = Util.queryI3InstallationDB("GetSQLOSInstances", ht);
        } catch (Exception e)
        {
            rLogger.log(2, "3520073", e);
            xmlDoc = null;
        }
        return xmlDoc;
    }
    
    /**
     * The method perform the query to the FocalPoint for collecting the VICOL nodes out of the installation
     * 
     * @return Document - The xml document that contains the VICOL node list
     */
    private static Document getVICOLNodesFromI3FP()
    {
        if(SamplerManager.runMode == 2)
        {
            // In test run mode the VICOL query reuses the Symmetrix test document, so both lists
            // are parsed from the same rows.
            return junitSymmetrixNodesDocument;
        }
        // Defining all the var that we need for the work
        Document xmlDoc;
        try
        {
            Hashtable<String, String> ht = new Hashtable<String, String>();
            ht.put("SERVER_MACHINE_NAME", Util.getMyHostName());
            if (rLogger.finerActive())
            {
                rLogger.finer(new StringBuffer().append("3520074: Running on server-(").append(Util.getMyHostName())
                        .append(") for query:VICOLProductFocalInstanceNodes to get the VICOL nodes list").toString());
            }
            xmlDoc = Util.queryI3InstallationDB("VICOLProductFocalInstanceNodes", ht);
        } catch (Exception e)
        {
            rLogger.log(2, "3520075", e);
            xmlDoc = null;
        }
        return xmlDoc;
    }    

    /** The method perform the query to the FocalPoint for collecting the VICOL nodes out of the installation
     * 
     * @return result - The boolean result of this method
     */
    private boolean getVICOLNodesList()
    {
        Document xmlDoc = null;
        String xmlIn = null;

        xmlDoc = getVICOLNodesFromI3FP();
        if (null == xmlDoc)
        {
            rLogger.log(2, "3520076");
            return false;
        }

        // get the XML result in string
        xmlIn = new XMLOutputter().outputString(xmlDoc);

        if (rLogger.finerActive())
        {
            rLogger.finer(new StringBuffer().append(
                    "3520077: Recieved xml reply from infra executing predefined query:VICOLProductFocalInstanceNodes for"
                            + " getting VICOL nodes:\n").append(xmlIn).toString());
        }

        // process the data we got from the FocalPoint, create a node if needed with all its
        // indicators for all
        try
        {
            // Extract the XML tree from the xml paramter
            Element xmlRootElement = xmlDoc.getRootElement();
            // Analyze the output xml from the database
            Element xmlRowsetElement = xmlRootElement.getChild("rowset");
            List<?> xmlRowList = xmlRowsetElement.getChildren("row");
            // create node for each VICOL node in the installation
            String pulsePointServer = Util.getMyHostName();
            JKMNodeVICOL currentNode = null;
            int installationsToSample = xmlRowList.size();
            for (int rowCounter = 0; rowCounter < installationsToSample; rowCounter++)
            {
                String nodeId = null;
                String nodeProduct = null;
                String nodeInstanceServer = null;
                String nodeInstallationServer = null;
                String nodeInstance = null;
                String nodeInstanceId = null; // pulse instance id (Target.Name field)
                String xmlNodeName = null;
                String nodeType = null;
                String nodeTechnologyName = null;
                String nodeFocalPointId = null;
                String nodePort = null;
                Element xmlRowElement = (Element)xmlRowList.get(rowCounter);
                List<?> xmlItemsList = xmlRowElement.getChildren();
                for (int i = 0; i < xmlItemsList.size(); i++)
                {
                    Element xmlItemElement = (Element)xmlItemsList.get(i);
                    xmlNodeName = EnhancedString.upper(xmlItemElement.getName());
                    
                    if (xmlNodeName.equals("INSTALLATION_ID"))
                    {
                        nodeId = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_PRODUCT_CODE"))
                    {
                        nodeProduct = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_SERVER_NAME"))
                    {
                        nodeInstanceServer = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_SERVER_NAME"))
                    {
                        nodeInstallationServer = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_NAME"))
                    {
                        nodeInstance = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_ID"))
                    // Note: THIS IS THE PULSE_POINT target id
                    {
                        nodeInstanceId = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_CODE"))
                    {
                        nodeType = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTANCE_TECHNOLOGY_CODE"))
                    {
                        nodeTechnologyName = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("INSTALLATION_FP_ID"))
                    {
                        nodeFocalPointId = xmlItemElement.getText();
                    } else if (xmlNodeName.equals("SERVER_PORT"))
                    {
                        nodePort = xmlItemElement.getText();
                    }
                }

                // create a new node out of parameter we got, we can do it!
                // Note that Nodes can not initilized itself at all we have to run init Node <br>
                // In case node can not be created, an exception will be thrown from the node,
                // and cancelation will be the message to PulsePoint
                try
                {
                    int nodeProductPort = 0;
                    try
                    {
                        // assign the node port of the product
                        nodeProductPort = Util.getProductPort(nodeProduct);
                    } catch (CommunicationException e)
                    {
                        rLogger.log(2, "3520078", new Object[]
                        { nodeProduct }, e);
                        nodeProductPort = 0;
                    }
                    currentNode = new JKMNodeVICOL(nodeId, nodeInstance, nodeInstanceId, nodeInstanceServer, nodeProduct,
                            nodeType, nodeTechnologyName, nodeFocalPointId, Util.getPointInstallationId(), nodePort,
                            nodeProductPort, pulsePointServer);
                    newNodesList.put(currentNode.nodeId, currentNode);
                }

                catch (Exception e)
                {
                    rLogger.log(
                        2,
                        "3520079",
                        new Object[]
                            {
                                nodeId,
                                currentNode.getNodeInstance(), nodeFocalPointId, nodeInstallationServer,
                                nodeTechnologyName
                            }, e);
                    return false;
                }
            }
        } catch (Exception e)
        {
            rLogger.log(2, "3520080", e);
            return false;
        }
        return true;
    }    

    /**
     * Generates the IVP messages of the nodes sync status, the sampling failures and delays and the sync queries time
     */
    public ArrayList<IVPMessage> generateIVPMessages()
    {
        ArrayList<IVPMessage> ar = new ArrayList<IVPMessage>();
        // The order of this list sets the order of the messages: sync status, failure status,
        // failures per product, delays per product, then query times.
        ar.add(this.ivpGetNodesSyncStatus());
        ar.add(SamplingFailure.ivpGetSamplingFailureIVPStatus());
        ar.addAll(ivpGetMetricsSamplingFailure());
        ar.addAll(ivpGetMetricsSamplingDelay());
        ar.add(this.ivpGetQueriesTime());
        return ar;
    }
    
    /**
     * return messages related to metrics sampling failures (currently, only if metric samplings failures happened)
     * 
     * @return the IVP messages list of the metrics sampling failures
     */
    public ArrayList<IVPMessage> generateMetricsSamplingFailureIVPMessages()
    {
    	ArrayList<IVPMessage> ar = new ArrayList<IVPMessage>();
        ar.addAll(ivpGetMetricsSamplingFailure());
        return ar;
    }

    /**
     * Returns the IVPMessage about the sync queries time
     * 
     * @return IVPMessage - The IVP message of the nodes synchronization
     */
    public IVPInfoMessage ivpGetQueriesTime()
    {
        Properties properties = new Properties();
        // The start time is reset at the beginning of every sync, so it shows the latest run even
        // while that run is still going.
        properties.setProperty("syncNodesListQueriesStartTime", syncNodesListQueriesStartTime == null
         ? "Sync wasn't run yet" : syncNodesListQueriesStartTime.toString());
        
        //Queries time
        properties.setProperty("IsSmall", isSmallQueryTime == UNINITIALIZED ? "Query time isn't defined (UNINITIALIZED)" : 
            new StringBuffer().append("Query time:").append(isSmallQueryTime).toString());
        properties.setProperty("IsInsightInstalled", isInsightInstalledQueryTime == UNINITIALIZED ? "Query time isn't defined (UNINITIALIZED)" : 
            new StringBuffer().append("Query time:").append(isInsightInstalledQueryTime).toString());     
        properties.setProperty("GetOSInstances", getOSInstancesQueryTime == UNINITIALIZED ? "Query time isn't defined (UNINITIALIZED)" : 
            new StringBuffer().append("Query time:").append(getOSInstancesQueryTime).toString());
        properties.setProperty("PUMIP", pumipQueryTime == UNINITIALIZED ? "Query time isn't defined (UNINITIALIZED)" : 
            new StringBuffer().append("Query time:").append(pumipQueryTime).toString());
        properties.setProperty("GetSymmetrixInstances", getSymmetrixInstancesQueryTime == UNINITIALIZED ? "Query time isn't defined (UNINITIALIZED)" : 
            new StringBuffer().append("Query time:").append(getSymmetrixInstancesQueryTime).toString());
        properties.setProperty("VICOLProductFocalInstanceNodes", vicolProductFocalInstanceNodesQueryTime == UNINITIALIZED ? "Query time isn't defined (UNINITIALIZED)" : 
            new StringBuffer().append("Query time:").append(vicolProductFocalInstanceNodesQueryTime).toString());
        
        // This property value represent that at this moment we are processing
        // the queries so the query runs till the sync process end
        properties.setProperty("syncNodesListQueriesEndTime", syncNodesListQueriesEndTime == null
                        ? "Running (or wasn't run yet)" : syncNodesListQueriesEndTime.toString());
        
        //If the pulsePointInitQueryTime is larger then 0 then the query run and the time is valid else:
        //Run wasn't finished yet, in progress or didn't start yet - UNINITIALIZED, run stopped by IsSmall result - PREVENTED
        if(pulsePointInitQueryTime > 0)
        {
            properties.setProperty("PulsePointInit", new StringBuffer().append("Query time:").append(pulsePointInitQueryTime).toString());
        }
        else if(pulsePointInitQueryTime == UNINITIALIZED)
        {
            properties.setProperty("PulsePointInit", "Query time isn't defined (UNINITIALIZED)");
        }
        else
        {
            properties.setProperty("PulsePointInit", "Query was avoided from being run by IsSmall query (PREVENTED)");
        }
        
        //If the processAvailabilityInitQueryTime is larger then 0 then the query run and the time is valid else:
        //Run wasn't finished yet, in progress or didn't start yet - UNINITIALIZED, run stopped by InsightInstalled result - PREVENTED
        if(processAvailabilityInitQueryTime > 0)
        {
            properties.setProperty("ProcessAvailabilityInit", new StringBuffer().append("Query time:").append(processAvailabilityInitQueryTime).toString());
        }
        else if(processAvailabilityInitQueryTime == UNINITIALIZED)
        {
            properties.setProperty("ProcessAvailabilityInit", "Query time isn't defined (UNINITIALIZED)");
        }
        else
        {
            properties.setProperty("ProcessAvailabilityInit", "Query was avoided from being run by IsInsightInstalled query (PREVENTED)");
        }
        
        IVPInfoMessage infoMessage = new IVPInfoMessage(
                "com.sydalia.pulse.pulsepoint.sampler.nodes.syncQueriesTime", "_none_",
                "The time in milliseconds of each query which is run in the sync process."
                +" Queries without time defined means the sync is currently running."
                +" in case the 'IsSmall' prevents the run of the 'PulsePointInit' the time of the PulsePointInit query will not be defined and the other queries time will be filled", 
                "DEFAULT_OBJECT_TYPE", properties);
        return infoMessage;
    }

    /**
     * @return IVPInfoMessage - The last sync state of each node
     */
    public IVPInfoMessage ivpGetNodesSyncStatus()
    {
        Properties properties = new Properties();
        Enumeration<JKMNode> nodesListEnum = null;
        nodesListEnum = nodesList.elements();
        while (nodesListEnum.hasMoreElements())
        {
            JKMNode node = nodesListEnum.nextElement();
            properties.setProperty(node.nodeId, node.getSyncStatusAsString());
        }
        IVPInfoMessage infoMessage = new IVPInfoMessage(
                "com.sydalia.pulse.pulsepoint.sampler.nodes.nodesSyncStatus", "_none_",
                "The last sync state of each node", "DEFAULT_OBJECT_TYPE", properties);
        return infoMessage;
    }

    /**
     * @return a map of the metric sampling failures, per a product code.
     */
    private HashMap<String, ArrayList<SamplingFailure>> getMetricsSamplingFailure()
    {
        HashMap<String, ArrayList<SamplingFailure>> hmap = new HashMap<String, ArrayList<SamplingFailure>>();

        Enumeration<JKMNode> nodesListEnum = nodesList.elements();
        while (nodesListEnum.hasMoreElements())
        {
            JKMNode node = nodesListEnum.nextElement();
            ArrayList<SamplingFailure> newArray = node.ivpGetMetricsSamplingFailure();

            ArrayList<SamplingFailure> ar = hmap.get(node.nodeProduct);
            // The first node's list is stored as is, so later addAll calls add to the list that
            // node returned.
            if (ar == null) // product not yet found in hash map
            {
                hmap.put(node.nodeProduct, newArray);                
            }
            else
            {
                ar.addAll(newArray);
                hmap.put(node.nodeProduct, ar);
            }
        }
        return hmap;
    }

    /**
     * @return a map of the metric sampling delays, per a product code.
     */
    private HashMap<String, ArrayList<SamplingDelay>> getMetricsSamplingDelay()
    {
        HashMap<String, ArrayList<SamplingDelay>> hmap = new HashMap<String, ArrayList<SamplingDelay>>();

        Enumeration<JKMNode> nodesListEnum = nodesList.elements();
        while (nodesListEnum.hasMoreElements())
        {
            JKMNode node = nodesListEnum.nextElement();
            ArrayList<SamplingDelay> newArray = node.ivpGetMetricsSamplingDelay();

            ArrayList<SamplingDelay> ar = hmap.get(node.nodeProduct);
            if (ar == null) // product not yet found in hash map
            {
                hmap.put(node.nodeProduct, newArray);                
            }
            else
            {
                ar.addAll(newArray);
                hmap.put(node.nodeProduct, ar);
            }
        }
        return hmap;
    }

    /**
     * Return a list of IVP messages per product, reporting a summary of the samplings failures for the last sample, 
     * only for the products that have these failures.
     * 
	 * @return the IVP messages list of metrics sampling failures
	 */
    public List<IVPMessage> ivpGetMetricsSamplingFailure()
    {
        ArrayList<IVPMessage> rc = new ArrayList<IVPMessage>();
        Map<String, ArrayList<SamplingFailure>> failuresMap = getMetricsSamplingFailure();

        Iterator<String> productsIter = failuresMap.keySet().iterator();
        while(productsIter.hasNext())
        {
            String productCode = productsIter.next();
            List<SamplingFailure> productSamplingFailures = (List<SamplingFailure>)failuresMap.get(productCode);
            
            IVPErrorMessage errorMessage = null;
            // Products with no failures get no message; delays, below, always get one per product.
            if(productSamplingFailures.size() > 0)
            {
                // We have some sampling failures for this product
                errorMessage = getProductMetricSamplingFailure(productCode, productSamplingFailures);
                rc.add(errorMessage);                
            }
        }
       
        return rc;
    }    

    /**
     * @return the IVP messages list of metrics sampling delays
     */
    public List<IVPMessage> ivpGetMetricsSamplingDelay()
    {
        ArrayList<IVPMessage> rc = new ArrayList<IVPMessage>();
        Map<String, ArrayList<SamplingDelay>> delaysMap = getMetricsSamplingDelay();

        Iterator<String> productsIter = delaysMap.keySet().iterator();
        while(productsIter.hasNext())
        {
            String productCode = productsIter.next();
            List<SamplingDelay> productSamplingDelays = (List<SamplingDelay>)delaysMap.get(productCode);
            
            // Every product gets a delay message, even one with no delays, which then shows all
            // counts as 0.
            IVPMessage message = getProductMetricSamplingDelaySLA(productCode, productSamplingDelays);
            rc.add(message);
        }
       
        return rc;
    }    
    
    /**
     * @param productCode
     * @param productSamplingFailures
     * @return product sampling failures error message
     */
    private IVPErrorMessage getProductMetricSamplingFailure(String productCode, 
            List<SamplingFailure> productSamplingFailures)
    {
        // We have some sampling failures for this product
        int failuresCount = productSamplingFailures.size();
        String productName = Util.getProductName(productCode);
        
        String countTitle = "";
        // Above the limit of 5, the title reads for example " (5 out of 12) " and only the first 5
        // failures go into the short text.
        if(failuresCount > IVP_INFRA_MAX_FAILURES_PER_PRODUCT)
        {
        	countTitle = new StringBuffer().append(" (").append(IVP_INFRA_MAX_FAILURES_PER_PRODUCT).append(" out of ").append(failuresCount).append(") ").toString();
        }
        
        // Build the error message body (we have a shorter error message for the errors tree and
        // for error messages to the CC DE)
        String ivpInfraMetricFailuresStr = "";
        for(int i = 0 ; i < failuresCount && i < IVP_INFRA_MAX_FAILURES_PER_PRODUCT; i++)
        {
            SamplingFailure samplingFailure = productSamplingFailures.get(i);
            // Newlines are replaced with '~', which the message templates here use as the line
            // break.
            ivpInfraMetricFailuresStr = new StringBuffer().append(ivpInfraMetricFailuresStr).append(samplingFailure.toIvpInfraString().replace('\n', '~')).toString();
        }
        String ivpMetricFailuresStr = "";
        // The full text below has every failure and is added as the message object.
        for(int i = 0 ; i < failuresCount ; i++)
        {
            SamplingFailure samplingFailure = productSamplingFailures.get(i);
            ivpMetricFailuresStr = new StringBuffer().append(ivpMetricFailuresStr).append(samplingFailure.toString()).toString();
        }
        
        // Generate the error message
        IVPErrorMessage errorMessage = null;
        if(productCode.equals("PU"))
        {
            errorMessage = 
                new IVPErrorMessage("com.sydalia.pulse.pulsepoint.sampler.nodes.samplingFailures", 
                        productCode, "The sampling failures (-1) details and reasons", 
                        "2443", 
                        "The Inform Alerts InformPoint could not sample the following customized metrics %P1%:~~%P2%",
                        new Object[] { countTitle, ivpInfraMetricFailuresStr }, null, "TO_STRING_OBJECT_TYPE", ivpMetricFailuresStr);
        }
        else
        {
            errorMessage = 
                new IVPErrorMessage("com.sydalia.pulse.pulsepoint.sampler.nodes.samplingFailures", 
                        productCode, "The sampling failures (-1) details and reasons", 
                        "2442", 
                        "The Inform/Alerts InformPoint could not sample product %P1% (%P2%) for the following metrics%P3%:~~%P4%~" +
                        "Use the Installation Verification Procedure to make sure that Precise FocalPoint and %P5% are up and running without errors.",
                        new Object[] { productName, productCode, countTitle, ivpInfraMetricFailuresStr, productName }, null, 
                        "TO_STRING_OBJECT_TYPE", ivpMetricFailuresStr);
        }
        
        return errorMessage;        
    }

    /**
     * @param productCode
     * @param productSamplingDelays
     * @return product sampling delays SLA message
     */
    private IVPMessage getProductMetricSamplingDelaySLA(String productCode, 
            List<SamplingDelay> productSamplingDelays)
    {
        int normalCount = 0;
        int warningCount = 0;
        int criticalCount = 0;
        // Starts at -1 so the first delay, even 0, becomes the maximum; with no delays both
        // records stay null and the detail part is left out.
        long maxDelayTime = -1;
        double maxDelayPercent = -1;
        SamplingDelay delayWithMaxDelayTime = null;
        SamplingDelay delayWithMaxDelayPercent = null;

        int delaysCount = productSamplingDelays.size();
        // The result of this call is not used.
        Util.getProductName(productCode);
        
        for(int i = 0 ; i < delaysCount ; i++)
        {
            SamplingDelay samplingDelay = productSamplingDelays.get(i);
            
            if(samplingDelay.isCritical())
            {
                criticalCount++;
            }
            else if(samplingDelay.isWarning())
            {
                warningCount++;
            }
            else
            {
                normalCount++;
            }
            
            long delayTime = samplingDelay.getDelay();
            double delayPercent = samplingDelay.getDelayPercent();
            if(delayTime > maxDelayTime)
            {
                maxDelayTime = delayTime;
                delayWithMaxDelayTime = samplingDelay;
            }
            if(delayPercent > maxDelayPercent)
            {
                maxDelayPercent = delayPercent;
                delayWithMaxDelayPercent = samplingDelay;
            }
        }
        
        // Generate the message with the summary details
        String ivpMetricDelaysStr = 
            new StringBuffer().append("\n- Normal delays           : ")
            .append(normalCount).append("\n- Warning delays          : ")
            .append(warningCount).append("\n- Critical delays         : ")
            .append(criticalCount).toString();
        
        // If we have not delays, then we do not have the most delays
        // delayWithMaxDelayTime hold the metric with longest delay in seconds and delayWithMaxDelayPercent field holds the
        // metric with longest delay in %
        if(delayWithMaxDelayTime != null)
        {
            ivpMetricDelaysStr = 
                new StringBuffer().append(ivpMetricDelaysStr)
                .append("\n\n- Longest delay in seconds : ")
                .append((double)maxDelayTime / 1000.0).append(" seconds")
                .append("\n- Longest delay in percents: ")
                .append(maxDelayPercent).append(" %").toString();

            ivpMetricDelaysStr = 
                new StringBuffer().append(ivpMetricDelaysStr)
                .append("\n\n- Longest seconds delay details :\n")
                .append(delayWithMaxDelayTime.toString()).toString();
            
            ivpMetricDelaysStr = 
                new StringBuffer().append(ivpMetricDelaysStr)
                .append("\n\n- Longest % delay details :\n")
                .append(delayWithMaxDelayPercent.toString()).toString();            
        }
        
        boolean isInternalError = false;
        // Any warning or critical delay marks the info message as an internal error.
        if(warningCount > 0 || criticalCount > 0)
        {
        	isInternalError = true;
        }
        
        IVPMessage rc = new IVPInfoMessage("com.sydalia.pulse.pulsepoint.sampler.nodes.samplingDelaysSLA", 
                productCode, 
                new StringBuffer().append("The sampling delays SLA.")
                .append("\nDelay is the gap between the planned sample time (which is the calculated nextScheduleTime)")
                .append(" and the actual sample time of the metric. ")
                .append("\nThis count the number of delay in 3 categories: Critical, Warning and Normal. ")
                .append("The categories determind according to the following delay thresholds: Critical=")
                .append(SamplingDelay.getSamplingDelayCriticalgPercent())
                .append(", Warning=").append(SamplingDelay.getSamplingDelayWarningPercent())
                .append(".")
                .append("\nThis message also display the longest delayed metric details (the \"tail length\").")
                .append(".")
                .append("\nand the most late metric in percents and its details.").toString(), 
                "DEFAULT_OBJECT_TYPE", ivpMetricDelaysStr, isInternalError);        
        return rc;        
    }
    
    /**
     * Runs the IsSmallPoint query to decide whether the regular nodes query should run
     * @return boolean - the result of this query
     */
    private boolean performGetRegularNodesList()
    {
        try 
        {
            Hashtable<String, String> ht = new Hashtable<String, String>();
            ht.put("SERVER_MACHINE_NAME", Util.getMyHostName());
            if (rLogger.finerActive())
            {
                rLogger.finer(new StringBuffer().append("3520263: Running on server-(").append(Util.getMyHostName())
                        .append(") for query IsSmallPoint").toString());
            }
            Document xmlDoc = Util.queryI3InstallationDB("IsSmallPoint", ht);
            if (null == xmlDoc)
            {
                rLogger.log(2, "3520280");
                return false;
            }        
            // get the XML result in string
            String xmlIn = new XMLOutputter().outputString(xmlDoc);
            if (rLogger.finerActive())
            {
                rLogger.finer(new StringBuffer().append(
                "3520264: Recieved xml reply from infra executing predefined query:IsSmallPoint"
                + " for checking if point is small:\n").append(xmlIn).toString());
            }
            // Extract the XML tree from the xml paramter
            Element xmlRootElement = xmlDoc.getRootElement();
            // Analyze the output xml from the database
            xmlRootElement = xmlRootElement.getChild("rowset");
            xmlRootElement = xmlRootElement.getChild("row");
            Element xmlRowsetElement = xmlRootElement.getChild("ROWS_COUNT");
            String rows = xmlRowsetElement.getText();
            // A missing rowset, row or ROWS_COUNT element, or a non-numeric count, throws and is
            // handled by the catch below; a count of zero or less skips the regular-nodes query.
            int rowsNum = Integer.parseInt(rows);
            //Check if we got any results
            if (rowsNum <= 0)
            {
                return false;
            }
        }
        catch (Exception e)
        {
            // A failure here lets the regular-nodes query run anyway, while the same failure in
            // performGetProcessAvailabilityNodesList skips its query; a null reply still skips it
            // here too.
            rLogger.log(2, "3520281", e);
            // Better to not prevent the run if got failure on the query
            return true;
        }
        return true;
    }

    /**
     * Runs the IsInsightInstalled query to decide whether the Process Availability nodes query should run
     * @return boolean - the result of this query
     */
    private boolean performGetProcessAvailabilityNodesList()
    {
        try 
        {
            Hashtable<String, String> ht = new Hashtable<String, String>();
            ht.put("SERVER_MACHINE_NAME", Util.getMyHostName());
            if (rLogger.finerActive())
            {
                rLogger.finer(new StringBuffer().append("3520263: Running on server-(").append(Util.getMyHostName())
                        .append(") for query IsInsightInstalled").toString());
            }
            Document xmlDoc = Util.queryI3InstallationDB("IsInsightInstalled", ht);
            if (null == xmlDoc)
            {
                rLogger.log(2, "3520285");
                return false;
            }        
            // get the XML result in string
            String xmlIn = new XMLOutputter().outputString(xmlDoc);
            if (rLogger.finerActive())
            {
                rLogger.finer(new StringBuffer().append(
                "3520264: Recieved xml reply from infra executing predefined query:IsInsightInstalled"
                + " for checking if point is small:\n").append(xmlIn).toString());
            }
            // Extract the XML tree from the xml paramter
            Element xmlRootElement = xmlDoc.getRootElement();
            // Analyze the output xml from the database
            xmlRootElement = xmlRootElement.getChild("rowset");
            xmlRootElement = xmlRootElement.getChild("row");
            Element xmlRowsetElement = xmlRootElement.getChild("ROWS_COUNT");
            String rows = xmlRowsetElement.getText();
            int rowsNum = Integer.parseInt(rows);
            //Check if we got any results
            if (rowsNum <= 0)
            {
                return false;
            }
        }
        catch (Exception e)
        {
            rLogger.log(2, "3520286", e);
            // Unlike the IsSmallPoint check, any parsing or query failure here skips the Process
            // Availability query, so its time is reported as PREVENTED.
            return false;
        }
        return true;
    }
}
