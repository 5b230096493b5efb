package com.sydalia.pulse.pulsefocal.inform;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.data.DataController;
import com.sydalia.pulse.pulsefocal.data.Query;
import com.sydalia.pulse.pulsefocal.logic.Nodes;
import com.sydalia.pulse.pulsefocal.logic.RequestHandler;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.pulse.pulsefocal.xml.AlertsXmlBuilder;
import com.sydalia.pulse.pulsefocal.xml.Elements;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.xml.parser.v2.XMLDocument;

/**
 *  Title:  PointsManager.java
 *
 * This class is responsible for maintanining the
 * Inform Points' status and turning them on/off as needed.
 * This is done by keep dede point objects and for each point,
 * its status.
 *
 */
public class PointsManager {
    protected Map<String, Point>    pointsMap;
    protected long                  m_keepAliveInterval;
    protected int                   m_maxNumberOfRetries;
    protected long                  m_keepAliveCheckPeriod = 60000;
    protected KeepAliveThread       keepAliveThread;

    // Query ids
    public static final int ACTIVE_POINTS_QUERY_ID = 1200;
    public static final int INIT_NODES_QUERY_ID  = 1198;
    public static final int MAX_NUM_OF_POINTS_DOWN_TO_DISPLAY = 5 ;
    /********************************************************************************************************
     *  Method:  PointsManager
     *
     *
     * Constructro for Inform Points Manager
     **********************************************************************************************************/
    public PointsManager() {
        pointsMap = new HashMap<String, Point>();
    }

    /********************************************************************************************************
     *  Methed:  refershPointsMap
     *
     * Scans the installed inform points registery and refesh the
     * points map object in the PointsManager class.
     **********************************************************************************************************/
    public void refreshPointsMap() throws PssException {
        // Existing points are kept and registry ids not yet mapped get a new Point. Points that
        // vanished from the registry are never removed here.
        List points = null;
       //load installation id's from inform point registry
        points = Util.buildInformPointsList();
        if (points.size() == 0) {
            FocalController.rLogger.finer("3565000: Inform Points list is empty");
        }
        // iterating over the inform point registry list
        for (Iterator pointsIterator = points.iterator(); pointsIterator.hasNext(); ) {
            String installationId = (String)pointsIterator.next();
         //retieve point object from map
            Point point = pointsMap.get(installationId);
            // Only new ids get a Point, so a repeated refresh does not reset the status or node
            // set of known points.
            if (point == null) {
           //if point doesn't exist, create new point
                point = new Point(installationId);
                pointsMap.put(installationId, point);
            }
        } //for
    } //refershPointsMap

    /********************************************************************************************************
     *  Methd:  init()
     *
     *
     *  Initiatites the inform point managaer class:
     *        a) refreshes installed inform points from point registry
     *         b) builds the nodes sets for each inform point
     *         c) start the keep alive thread
     **********************************************************************************************************/
    public void init() throws PssException {
        try {
            //Load points and nodes into memory
            refreshPointsMap();
            //for each point, build its nodes set
            buildNodesSets();

            List<Integer> activePoints = null;
            //find which points were active before server restart
            activePoints = getActivePoints();

            // getActivePoints returns an empty list on any database error, so in that case no
            // point is marked answering at startup.
            for(Iterator<Integer> iter = activePoints.iterator(); iter.hasNext();) {
                String installationId = iter.next().toString();
                Point point = pointsMap.get(installationId);
                // Ids returned by the query but absent from the registry are only logged; no Point
                // is created for them.
                if (point == null) {
                    //A point is found with subscribed nodes but it is not found in the registry -
                    //not a perfect situation but we can still go on
                    FocalController.rLogger.finer("3565001: Active InformPoint with installation id-(" +
                            installationId + "): was not found in the registry.");
                }
                else {
                    //Point was active, mark it as answering
                    point.updateStatus(true, m_maxNumberOfRetries);
                }
            }
            // The thread starts only after the map and node sets are filled. It iterates a copy of
            // pointsMap's values taken while holding the map's lock.
            keepAliveThread = new KeepAliveThread();
            keepAliveThread.start();
        } catch (Exception e) {
            FocalController.rLogger.log(1, "-1", "Error initializing Alerts FocalPoint", null, e);
            // Any failure during init, including one thrown after the thread has been started,
            // surfaces as code 23017.
            throw new PssException(23017,
                                   "PointsManager:init",
                                   "error initializing Alerts FocalPoint:" + e.getMessage());
        }
    } //init()

    /********************************************************************************************************
     *  Methd:  communicateToNode
     *
     * @param nodeId : node id for the point manager to communicate with
     * @param request : working request which includes the setting to be modified
     * @return xmlResponse : response string from node
     *
     * Description:  Accepts node id to communicate with.
     *                      The method finds the relevent installation id of the
     *                      inform point which handles the current node and sends the
     *                      xml document to its desination.
     **********************************************************************************************************/
    public String communicateToNode(String nodeId, XMLDocument request) throws PssException {
        String installationId = null;
        String responseStr = null;
        try {
           //find the relevent installation id by using the node and
           //the current inforom points list we hold
            installationId = getInstallationId(nodeId);
            //send the update request to the inform point waiting for a response
            responseStr = Util.sendAndRecievePoint("pu-point", installationId, request);
            if (FocalController.rLogger.finerActive()) {
                StringWriter strBuff = new StringWriter();
                request.print(new PrintWriter(strBuff));
                FocalController.rLogger.finer("3565002: Sending update to node-(" +
                                           nodeId + ") installation id-(" + installationId + "): " + strBuff.toString());
                FocalController.rLogger.finer("3565003: Xml response from InformPoint installation id-(" +
                                           installationId + "):" + responseStr);
            }
            // An empty or null answer is treated as a failed connection; the PssException thrown
            // here is caught just below and re-wrapped with the generic message.
            if ((responseStr == null) || (responseStr.equals(""))) {
                FocalController.rLogger.log(4,
                                           "3565004", new Object[]{nodeId});
                throw new PssException(23017,
                                      "PointsManager:communicateToNode", "Unable to connect to Inform/Alerts InformPoint: Empty response retrieved.");
            }
            else
                return responseStr;
        } catch (Exception e) {
            FocalController.rLogger.log(4, "3565005", new Object[]{nodeId}, e);
            throw new PssException(23017,
                                   "PointsManager:communicateToNode",
                                   "Unable to connect to Inform/Alerts InformPoint:" + e.getMessage());
        }
    } //communicateToNode

    /********************************************************************************************************
     *  Methd:  communicateToNodes
     *
     * @param request : working request which includes the setting to be modified
     * @param nodeIds : list of node ids the recieved update request should be sent to
     * @param reqId : id of request
     * @param indicator_id : indicator id
     * @return response : response string from nodes containing both success messages
     *                    and fail messages
     *
     * Description:  Accepts node id to communicate with.
     *                      The method finds the relevent installation id of the
     *                      inform point which handles the current node and sends the
     *                      xml document to its desination.
     **********************************************************************************************************/
    public String communicateToNodes(List nodeIds,
                                     XMLDocument request, int reqId, String indicator_id, Elements element) {
        String installationId = null;
        String responseStr = null;
        String nodeId = null;
        StringBuffer response = new StringBuffer();
        //response is an appropriate error description  message
        //containing the fail details of the given request towards
        //each of the inform points in the list.
        AlertsXmlBuilder builder = new AlertsXmlBuilder();

        // The opening tag is closed only for request ids 118 and 113; any other id leaves the
        // response element malformed.
        response.append("<response id=\"" + reqId);

        if (reqId == 118) {
                response.append("\" desc=\"update metric settings\">");
                response.append("Update was sent to ");
                response.append(nodeIds.size());
                response.append(" instances. \n");
        }
        else if (reqId == 113) {
            response.append("\" desc=\"create new metric\" indicator_id=\"" + indicator_id + "\">");
        }

        // For request 113 an empty node list produces a single error element and no sends. For 118
        // an empty list just reports "0 instances".
        if ((reqId == 113) && (nodeIds.isEmpty())) {
            response.append("<error><code>2136</code><description>");
            response.append("No InformPoints exist to sample this customized metric. Install an InformPoint on the server where this instance resides.");
            response.append("</description></error>");
        }
        else {
         //For Dealing with the case where the metric appears on a node on which the InformPoint does not reside, we enumerate
         //machines which InformPoints was down on.
             int downPUsCounter = 0;

         //find the relevent sampling node for the inform point
         //which handles the current node and sends the
         //xml document to its desination
            //send the update request to each Inform Point waiting for a response

            for (Iterator iter = nodeIds.iterator();iter.hasNext();) {
                try {
                    nodeId = (String)iter.next();
                    // Node id "-99" is skipped outright: nothing is sent for it and it does not
                    // count toward the failure tally.
                    if (nodeId.equals("-99")) {
                        continue;
                    }
                    element.node_id = nodeId;

                    if (reqId == 118) {
                        //setting current node id in the request xml
                        builder.addAttribute(request, nodeId);
                    } else if (reqId == 113) {
                        String tmplInstanceId = element.node_id;
                        // Drops the first character of the node id to form the instance id, e.g.
                        // "X123" gives "123". An empty node id would throw here and be reported
                        // through the catch below as a communication failure.
                        String realInstanceId = tmplInstanceId.substring(1);
                        element.instance_id = realInstanceId;
                        //setting current node id in the request xml
                        builder.addAttribute(request, nodeId, indicator_id);
                        // The metric is added before the point is contacted, so it stays
                        // registered even if the send for this node later fails.
                        Nodes.addNewMetric(element);
                    }

                    installationId = getInstallationId(nodeId);

                    responseStr = Util.sendAndRecievePoint("pu-point", installationId, request);
                    if ((responseStr == null) || (responseStr.equals(""))) {
                        throw new PssException(24017,
                                                "PointsManager:communicateToNodes", "Unable to connect to Inform/Alerts InformPoint:");
                    }

                    if (FocalController.rLogger.finerActive()) {
                            StringWriter strBuff = new StringWriter();
                            request.print(new PrintWriter(strBuff));
                            if (reqId  == 118) {
                                    FocalController.rLogger.finer("3565006: Sending update to node-(" + nodeId +
                                                                  ") installation id-(" + installationId + "): " + strBuff.toString());
                                    FocalController.rLogger.finer("3565007: Xml response from InformPoint installation id-(" +
                                                                  installationId + "):" + responseStr);
                            }
                            else if (reqId  == 113) {
                                    FocalController.rLogger.finer("3565010: Sending new custom metric creation to node-(" + nodeId +
                                                                  ") installation id-(" + installationId + "): " + strBuff.toString());
                                    FocalController.rLogger.finer("3565011: Xml response from InformPoint installation id-(" +
                                                                  installationId + "):" + responseStr);
                            }
                    }
                } catch (Exception e) {
                    FocalController.rLogger.log(2, "3565008", e);
                    String serverMachineName = Nodes.getMachineName(nodeId);
                    String instanceName = Nodes.getInstanceName(nodeId);

                    //If no machine name or instance name was returned from Metric Org., set error message accordingly
                    if (++downPUsCounter <= MAX_NUM_OF_POINTS_DOWN_TO_DISPLAY) {
                        // Assumes both lookups return non-null strings; a null here would throw
                        // from inside the catch block and end the whole loop.
                        if ((serverMachineName.equalsIgnoreCase("")) || (instanceName.equalsIgnoreCase(""))) {
                            response.append("\nCouldn't communicate to Alerts/InformPoint.");
                        }
                        else {
                            if (reqId  == 118) {
                                response.append("\nCouldn't communicate to Alerts/InformPoint sampling instance ");
                            }
                            else if (reqId == 113) {
                                // Unlike the 118 message, this text has no leading newline, and
                                // the instance and server names are appended right after it.
                                response.append("No InformPoints exist to sample this customized metric. Install an InformPoint on the server where this instance resides.");
                            }

                            response.append(instanceName);
                            response.append(" on server ");
                            response.append(serverMachineName);
                            response.append(".");
                        }
                    }
                    else if(downPUsCounter == (MAX_NUM_OF_POINTS_DOWN_TO_DISPLAY + 1)) {
                        response.append("\nNot all InformPoints, which communication to them failed, are displayed. Please refer to AdminPoint for further information.");
                    }
                }//catch( Exception e )
            } //for
        }

        // The closing tag is always appended, so the returned string is one response element
        // however many sends failed.
        response.append("</response>");
        return response.toString();
    } //communicateToNodes

    /********************************************************************************************************
     *  Methd:  updatePointStatus
     *
     * Udpates the status of the InformPoints
     *
     * @param installationId  : the installation id of the given inform point
     * @param pointAnswers  : boolean of true / false in case the inform
     *                              point answered a request from FOCAL
     **********************************************************************************************************/
    public void updatePointStatus(String installationId, boolean pointAnswers) throws PssException{
        //retreive requested point from map
        Point point = pointsMap.get(installationId);
        if (point == null) {
            throw new PssException(23000, "PointsManager.updatePointStatus",
                              "InformPoint with installationId=" + installationId + " not found in points map");
        }
        //update the point status according to its parameters
        point.updateStatus(pointAnswers, m_maxNumberOfRetries);
    }

    /********************************************************************************************************
     *  Methd:  getInstallationId
     *
     * Read the installation id of the given point from the installed inform points list
     *
     * @return installationId : the installatin if of the given inform point
     * @param nodeId : the node id sampled by the inform point
     **********************************************************************************************************/
    public String getInstallationId(String nodeId) throws PssException {
        //iterate over inform points map we hold
        Iterator<Point>  iter = pointsMap.values().iterator();
        while(iter.hasNext()) {
         //get point from map
         //check if its subscribed nodes set contains the given node
            Point point = iter.next();
            // Scans every point and returns the first whose node set has the id. HashMap order is
            // unspecified, so if two points share a node, which one is picked is undefined. An
            // unknown node throws.
            if (point.m_nodesSet.contains(nodeId)) {
                 return point.getInstallationId();
            }
         }
         //no appropriate installation id was found, exception is thrown
         throw new PssException(23000, "PointsManager.getInstallationId",
                           "InformPoint with node id=" + nodeId + " not found in points map");

    } //getInstallationId


    /********************************************************************************************************
     *  Methd:  shutDownPoint
     *
     * @param installationId : Shuts down the point by the given installation id
     *
     * Accepts an installation id and sends a shutdown messages to the
     * Inform Point manager connecting to
     **********************************************************************************************************/
    public void shutDownPoint(String installationId) throws PssException {
        //retrieve point from points map
        Point point = pointsMap.get(installationId);
        if (point == null) {
            throw new PssException (23000, "PointsManager.shutDownPoint",
                    "InformPoint with installationId=" + installationId + " not found in points map");
        }
        point.shutdown();
        FocalController.rLogger.log(4, "3565009", new Object[]{installationId});
    } //shutDownPoint

    /********************************************************************************************************
     *  Methd:  initNode
     *
     * @param nodeId : The id of the node to be inserted
     * @param installationId : The installation Id of the installed point that points
     *                                    manager is connecting to
     * Description:  The method inserts a new sampling entry to the pointsManager
     *                       by the given inform point's installationId and to this inform point
     *                       adds the new sampling node id as a part of its subscribed nodes set
     **********************************************************************************************************/
    public void initNode(String nodeId, String installationId) throws PssException {
        //retrieve point of the given installation id
        Point point;
        synchronized (pointsMap) {
        point = pointsMap.get(installationId);
        // A node for an unknown installation creates the point on the fly, so a point can enter
        // the map without being in the registry.
        if (point == null) {
        //no such point exists, create new point
            point = new Point(installationId);
            pointsMap.put(installationId, point);
        }
        }
        //retrieve the point's sampling nodes set
        Set<String> nodesSet = point.getNodesSet();
        //add the new node id to the set
        nodesSet.add(nodeId);
        //update the point status according to its parameters and reset the
        //node's need to restart flag
        point.updateStatus(true, m_maxNumberOfRetries);
        point.setNeedToRestart(false);
    } //initNode

    /********************************************************************************************************
     *  Methd:  getActivePoints
     *
     * @return activePointsList : returns the ids of the active points
     *
     * The method executes SQL query to return all active Inform Points
     **********************************************************************************************************/
    protected List<Integer> getActivePoints() throws PssException {
        long      currentTime   = Util.getCurrentTime();
        String        minLimit    = null;
        ResultSet     rs              = null;
        PreparedStatement pStmt   = null;
        Connection     con        = null;
        List<Integer>  activePoints = null;

        //time limit for inclusion in query
        minLimit = String.valueOf(currentTime);

        try {
            activePoints = new ArrayList<Integer>();
            //active points query
            Query activePointsQuery = new Query(ACTIVE_POINTS_QUERY_ID);
            con = DataController.getConnection();
            pStmt = activePointsQuery.prepareQuery(con);
            //fill relevant elements for this query
            Elements element = new Elements();
             element.timestamp = minLimit;
             //get query results
            rs = activePointsQuery.processQuery( con, pStmt, element);

             while (rs.next()) {
                //retrieve installation id of point from DB
                int pointId = rs.getInt("INSTALLATION_ID");
                //add the point id to the active points list
                activePoints.add(new Integer(pointId));
            }
       } catch (Exception e) {
            FocalController.rLogger.finer("3565010:Error on getActivePoints", e) ;
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pStmt != null) {
                    pStmt.close();
                }
            } catch(SQLException se) {
                if(FocalController.rLogger.finerActive()) {
                    FocalController.rLogger.finer("3565012: Error - Sql Exception :"+se.getMessage(),se);
                }
            }
            try {
                // Returns the connection to the pool even when getConnection failed and con is
                // still null.
                DataController.connectionPool.freeConnection(con);
            } catch (Exception e ) {
                if(FocalController.rLogger.finerActive()) {
                    FocalController.rLogger.finer("3565011: Error in freeConnection :"+e.getMessage(), e);
                }
            }

        } //finally
        return activePoints;
    } //getActivePoints

    /********************************************************************************************************
     *  Methd:  acivateShutDownRequest
     *
     *
     * Shut down inform point and delete its subscirbed node
     * from focal registry
     **********************************************************************************************************/
    public void activateShutDownRequest(String installationId, Set<String> nodesSet) throws PssException {
        //read the restart-db debug flag
        long restartFlag = Util.getParam("debug/", "restart-db", 0);
        //shut down the point only when the restart-db debug flag is off
        if (restartFlag == 0) {
            RequestHandler rh = new RequestHandler();
            //send shut down message for the point and its nodes
            rh.shutDownPoint(installationId, nodesSet);
        }
    } //activateShutDownRequest

    /********************************************************************************************************
     *  Method:  shutDown
     *
     *
     * This method stops keep alive thread and clears the memmory
     **********************************************************************************************************/
    public void shutDown() {
        //shut down the keep alive thread
        keepAliveThread.shutDown();
        keepAliveThread.interrupt();
        //empty out point map
        pointsMap.clear();
    } //shutDown

    /********************************************************************************************************
     *  Method:  needCheck
     *
     * @return true in case the given point's status is down
     *             or in case  it is time to send point status request to the given point
     *
     * Description: Checks whether: a) the point is up b) the point has to present
     *                    its status and capabilities
     **********************************************************************************************************/
    protected boolean needCheck(Point point) {
        // Uses wall-clock time; changing the system clock shifts when points are next considered
        // due.
        long currTime = System.currentTimeMillis();
        return point.needCheck(m_keepAliveInterval, currTime, m_maxNumberOfRetries);
    } //needCheck

    /********************************************************************************************************
     * Method:  updateSample
     *
     *
     * @return pointStatus :  status of the inform points
     * @param installationId : The installation ID of the InformPoint which
     *                     queriesthe Focal Point for updating its samplings set.
     * @throws PssException
     *
     * This method provided the current set of nodes which InformPoint should sample to Focal Point,
     * and maintains its status setting it to UP.
     ********************************************************************************************************/
    public  String updateSample(String installationId) throws PssException {
        //this installation id is always reported as UP
        if (installationId.equals("101010")) { //force true
            return "UP";
        }
        //Get point from pointsMap
        Point point = pointsMap.get(installationId);
        if (point == null) {
            throw new PssException(23000, "PointsManager.updateSample",
                   "InformPoint with installationId=" + installationId + " not found in points map");
        } //if
        String pointStatus = point.getStatus();
        boolean pointAnswered = false;
        // The status is compared by reference, so this branch is taken only when getStatus returns
        // the same interned literal "RESAMPLE_AS_STARTUP"; an equal string built at run time would
        // skip the resample and fall through to marking the point as answering.
        if (pointStatus == "RESAMPLE_AS_STARTUP") {
            //In case InformPoint has been restarted, so it should perform resampling
            String xmlOut = "<root name=\"FOCAL\"><request id=\"6006\" desc=\"Resample as startup\"/></root>";
            String xmlResponse = null;
            // At most two attempts; the loop stops at the first non-empty response. A thrown
            // exception is logged and counts as a failed attempt, so two exceptions or two empty
            // answers leave pointAnswered false.
            for (int i = 0; i < 2; i++) {
                try {
                    //Sending ResampleAsStartup message twice, in case the first one did nt recieve an
                    //immediate answer from the Inform Point, indicating failure of communication
                    xmlResponse = Util.sendAndRecievePoint("pu-point", installationId, xmlOut);
                    if (FocalController.rLogger.finerActive()) {
                        FocalController.rLogger.finer("Received response from InformPoint on installation-id (" +
                                                      installationId+ "):" + xmlResponse);
                    }
                    if ((xmlResponse != null) && (!xmlResponse.equals(""))) {
                        pointAnswered = true;
                        break;
                    }
                } catch (Exception ex) {
                    FocalController.rLogger.finer("Error addressing InformPoint with installation id " +
                                                   installationId + " a Resample-As-Startup message.", ex);
                }
                FocalController.rLogger.finer("Sending InformPoint with installation id " + installationId +
                                               " a Resample-As-Startup message.");
            } //for
            //In case InformPoint did not answer, the point status is left unchanged
            if (pointAnswered == false) {
                FocalController.rLogger.log(4,
                                         "3565013", new Object[]{installationId});
                // On no answer the method returns before updatePointStatus and setNeedToRestart,
                // so the point keeps its resample status and the next call tries the resample
                // again.
                return pointStatus;
            }
        } //if
        // Reached both for points that were not awaiting a resample and for those that answered
        // it; the value returned is the status read before this update, not the one it produces.
        updatePointStatus(installationId, true);
        //since FOCAL synchronized itself with created InformPoint reset the
        //node's need to restart flag
        point.setNeedToRestart(false);
        return pointStatus;

    } //updateSample

    public String sendSYNC(String installationId, String xmlRequest) throws PssException {
            String xmlResponse = null;
            //Get point from pointsMap
            Point point = pointsMap.get(installationId);
            if (point == null) {
                throw new PssException(23000, "PointsManager.sendSYNC",
                       "InformPoint with installationId=" + installationId + " not found in points map");
            }

            boolean pointAnswered = false;
            // Two attempts, as in updateSample. Unlike there, the point's status is never changed
            // here, whatever the outcome.
            for (int i = 0; i < 2; i++) {
                try {
                    //Sending sync twice, in case the first one did not receive an
                    //immediate answer from the Inform Point, indicating failure of communication
                    if (FocalController.rLogger.finerActive()) {
                        FocalController.rLogger.finer("Sending request to InformPoint on installation-id (" +
                                                      installationId+ "):" + xmlRequest);
                    }
                    xmlResponse = Util.sendAndRecievePoint("pu-point", installationId, xmlRequest);
                    if (FocalController.rLogger.finerActive()) {
                        FocalController.rLogger.finer("Received response from InformPoint on installation-id (" +
                                                      installationId+ "):" + xmlResponse);
                    }
                    if ((xmlResponse != null) && (!xmlResponse.equals(""))) {
                        pointAnswered = true;
                        break;
                    }
                } catch (Exception ex) {
                    FocalController.rLogger.finer("Error addressing InformPoint with installation id " +
                                                   installationId + " a SYNC message.", ex);
                }
                FocalController.rLogger.finer("SYNC message is sent to InformPoint with installation id " +
                                               installationId);
            } //for
            //In case InformPoint did not answer, log it and return the last response
            if (pointAnswered == false) {
                FocalController.rLogger.finer("Unable to communicate with InformPoint with installation ID: " +
                                   installationId + ". Unable to send SYNC request.");
                return xmlResponse ;
            }
            return xmlResponse;
    } //sendSYNC

    /********************************************************************************************************
     *  Inner Class:  KeepAliveThread
     *
     * Keep alive thread class logic: do forever send a keep alive message each keep alive check period.
     * In connection alive, update the status of the inform point according to the keep alive parameter (retries)
     **********************************************************************************************************/
    protected class KeepAliveThread extends Thread {
        protected boolean terminate = false;

        /********************************************************************************************************
         *  Method:  run
         *
         * Infinite thread loop, does the checks, the thread works to determine points status:
         *   1) verifies connection
         *   2) alerts when down point / instances
         **********************************************************************************************************/
        public void run() {
            setName("Keep Alive Thread");
            try {
                // Ends either through the terminate flag, checked after each full pass and before
                // sleeping, or through an interrupt during sleep.
                while (true) {
                    FocalController.rLogger.finer("3565014: KeepAliveThread is working " );
                    //iterate all installed points in point map
                    List<Point> points;
                    synchronized (pointsMap) {
                        points = new ArrayList<Point>(pointsMap.values());
                    }
                    for (Iterator pointsIterator = points.iterator(); pointsIterator.hasNext(); ) {
                        Point point = (Point)pointsIterator.next();
                        //do keep alive check on each point according to logic
                        doKeepAliveCheck(point);
                    }
                    if (terminate)
                        return;
                    //keep alive thread sleeps for the keep alive check period parameter before repeating the cycle
                    sleep(m_keepAliveCheckPeriod);
                }
            } catch (InterruptedException interruptedException) {
                if (FocalController.rLogger.finerActive()) {
                    FocalController.rLogger.finer("3565015: Error :", interruptedException);
                }
            }
         } //run

        /********************************************************************************************************
         *  Method : doKeepAliveCheck
         *
         * @param point : given inform point
         *
         * Send a keep alive message to Inform Point.
         * According to the response, update the Inform Point status.
         **********************************************************************************************************/
        protected void doKeepAliveCheck(Point point) {
            // Points that need no check are skipped with no message sent, so their status is left
            // unchanged this pass.
            boolean needToCheckPoint = needCheck(point);
            if (!needToCheckPoint)
                return;
            String xmlOut = "<?xml version=\"1.0\" ?><root name=\"SCM\"><request id=\"3000\"/></root>";
            String xmlResponse = null;
            Set<String> nodesSet = null;
            try {
                String installationId = point.getInstallationId();
                if (FocalController.rLogger.finerActive()) {
                    FocalController.rLogger.finer("3565016: Sending Keep Alive to InformPoint with installation id-(" +
                                                   installationId + "):" + xmlOut);
                }
                //keep alive message is sent through the connection layer
                xmlResponse = Util.sendAndRecievePoint("pu-point", installationId, xmlOut);
                if ((xmlResponse != null) &&
                    (!xmlResponse.equals(""))) {
                    if (FocalController.rLogger.finerActive()) {
                        FocalController.rLogger.finer("3565017: Keep Alive check InformPoint with installationId -(" +
                                                       installationId + ") is OK. Answer retrieved:" + xmlResponse);
                    }
                    //On successfull keep alive, the point status is updated as answering
                    point.updateStatus(true, m_maxNumberOfRetries);
                }
                else {
                    // The nodes are copied before updateStatus runs, so the shutdown request gets
                    // the node ids the point held at the moment it stopped answering, apart from
                    // whatever the point's own set does afterwards.
                    nodesSet = new HashSet<String>();
                    nodesSet.addAll(point.getNodesSet());
                    //updates the point according to new changes
                    point.updateStatus(false, m_maxNumberOfRetries);

                    String pointStatus = point.getStatus();

                    // Reference comparison: the shutdown request is sent only when getStatus hands
                    // back the interned "DOWN" or "RESAMPLE_AS_STARTUP" literal itself. A point
                    // still within its retry budget falls to the else branch and is only logged.
                    if ((pointStatus == "DOWN") || (pointStatus == "RESAMPLE_AS_STARTUP")) {
                        //if response from inform point was unsuccessfull, system writes 'inform point is down' as an alert to system log
                        FocalController.rLogger.log(2,
                                                     "3565018", new Object[]{installationId});
                        //since no connection is established with the InformPoint, activating shutDownRequest
                        //with the relevant sampling node ids
                        activateShutDownRequest(point.m_installationId, nodesSet);
                    }
                    else {
                        if (FocalController.rLogger.finerActive()) {
                            FocalController.rLogger.finer("3565019: Keep Alive check for InformPoint with installationId -(" +
                                                           installationId + ") is UNSUCCESSFUL. Answer retrieved:" + xmlResponse);
                        }
                    }
                }
            } catch (Exception excp) {
                if (FocalController.rLogger.finerActive()) {
                    FocalController.rLogger.finer("3565020: Error sending InformPoint keep alive message to InformPoint", excp);
                }
            }
        } //doKeepAliveCheck

        /********************************************************************************************************
         *  Method: shutDown
         *
         * Shut down keep alive thread
         **********************************************************************************************************/
        public void shutDown() {
              terminate = true;
         }  //shutDown
    }//KeepAliveThread

    /********************************************************************************************************
     * Method:  getNodes
     *
     *
     * The method returns the set of node ids of the given inform point
     *
     * @return -  the set of nodes sampling, on the Inform Point
     * @param installationId   installation Id of the installed point that points
     *                                            manager is connecting to
     ********************************************************************************************************/
    public  Set<String>  getNodes(String installationId)  throws PssException {
        //receives a pont from the given installation id
        Point point = pointsMap.get(installationId);
        if (point == null) {
            throw new PssException(23000, "PointsManager.getNodes",
                      "InformPoint with installationId=" + installationId + " not found in points map");
        } //if
        return point.getNodesSet();
        } //getNodes

    /********************************************************************************************************
     * Method: remuveNode
     *
     *
     * Removes the given node from the point's subscribed nodes set
     *
     * @param installationId  - installation Id of the installed point that points
     *                          manager is connecting to
     * @param nodeId   - node which should be removed from the set
     ********************************************************************************************************/
    public boolean removeNode(String installationId,  String nodeId) throws PssException {
        //receives a pont from the given installation id
        Point point = pointsMap.get(installationId);
        if (point == null) {
                    throw new PssException(23000, "PointsManager.removeNode",
                          "InformPoint with installationId=" + installationId + " not found in points map");
        } //if
       return point.removeNode(nodeId);
    } //removeNode

    /********************************************************************************************************
     * Method:  getPointsMap
     *
     *
     * Method retuns the Inform Points map
     *
     * @return - inform points map
     ********************************************************************************************************/
    public Map<String, Point> getPointsMap() {
        return pointsMap;
    }

    /**
     * The keep alive interval used to decide whether a point needs a keep alive check
     *
     * @param keepAliveInterval
     */
    public void setKeepAliveInterval(long keepAliveInterval) {
        m_keepAliveInterval = keepAliveInterval;
    }

    /**
     * The maximum number of retries in receiving keep alive from the registered informpoints.
     *
     * @param maxNumberOfRetries
     */
    public void setMaxNumberOfRetries(int maxNumberOfRetries) {
        m_maxNumberOfRetries = maxNumberOfRetries;
    }
    /**
     * The keep alive check period,that is, the interval after which the keep alive thread wakes from
     * its sleep
     * @param keepAliveCheckPeriod
     */
    public void setKeepAliveCheckPeriod(long keepAliveCheckPeriod) {
        m_keepAliveCheckPeriod = keepAliveCheckPeriod;
    }

    public void setNeedToRestrart() {
        Iterator iter = pointsMap.values().iterator();
        while(iter.hasNext()){
            Point point = (Point)iter.next();
            point.setNeedToRestart(true);
        }
    }
    public List<Point> sortForSync() {
        try {
             ArrayList<Point> arr = new ArrayList<Point>();
            // The array is sized from the map and filled from a snapshot of its values; if the map
            // grows in between, toArray returns a new array and pn keeps nulls. Arrays.sort needs
            // Point to be Comparable; otherwise the exception is caught and null is returned.
            Point[] pn = new Point[pointsMap.size()];
            arr.addAll(pointsMap.values());
            arr.toArray(pn);
            Arrays.sort(pn);
            // The returned list is fixed-size and backed by the array, so add and remove throw.
            return Arrays.asList(pn);
        } catch (Exception e) {
            FocalController.rLogger.finer(
                    "Points Manager.sortForSync: Internal Error while trying to sort pointsMap.");
            return null;
        }
        }

    public String getIVP(){
      String ivpString = "No installed inform points";
       if(pointsMap.size() > 0){
           ivpString = "Number of installed InformPoints: " + pointsMap.size() + "\n\n";
           ivpString += "Installation ID     Num Of Nodes     Status                      \n";
           ivpString += "===========    ============    ======                     \n";
           Iterator<Point> iter = pointsMap.values().iterator();
           while(iter.hasNext()) {
               Point point = iter.next();
               int numOfNodes = point.getNodesSet().size();
               ivpString += point.m_installationId + "                     "  + numOfNodes + "                       ";
               // Pads short counts so the status column lines up; e.g. a count of 7 (one digit)
               // adds three double-space pads, and counts of four or more digits add none.
               for (int i=(numOfNodes +"").length(); i< 4; i++){
                   ivpString += "  ";
               }
               ivpString += point.getStatus() + "\n";

           }
       }


        return ivpString;
    }
 public static void main(String[] args) {

    try {

        FocalController.rLogger = com.sydalia.shared.util.logger.wrapper.LogWizard.getLogger("com.sydalia.alerts.focalpoint", "PF", "FP", true);
        PointsManager pm = new PointsManager();
        // Short periods let a standalone run exercise several keep-alive passes within the sleeps
        // below.
        pm.m_keepAliveCheckPeriod = 1000;
        pm.m_keepAliveInterval    = 2000;
        pm.m_maxNumberOfRetries   = 3;
		pm.init();
        Point point = new Point("1");
        pm.getPointsMap().put("1", point);
        pm.initNode("1", "1");
        System.out.println(pm.getIVP());
        point.setNeedToRestart(false);
        point.updateStatus(true, 3);
        Thread.sleep(2000);
        Thread.sleep(10000);
        pm.shutDown();
    }
    catch (Exception ex) {
    }
 }

  private void buildNodesSets() {
     Connection con = null;
     try {
          con = DataController.getConnection();
         PreparedStatement pStmt = null;
          Query activePointsQuery = new Query(INIT_NODES_QUERY_ID);
          for(Iterator<Point> pointsIterator = pointsMap.values().iterator(); pointsIterator.hasNext(); ) {
              Point point = pointsIterator.next();
              String installationId = point.getInstallationId();
              // The statement is prepared again for each point and closed at the end of that
              // point's pass; the result set is not closed explicitly.
              pStmt = activePointsQuery.prepareQuery(con);
              Elements element = new Elements();
              element.installation_id = installationId;
              ResultSet rs = activePointsQuery.processQuery( con, pStmt, element);
              while (rs.next()) {
                  //retrieve hash code id of node from DB
                  long nodeId = rs.getLong("NODE_ID");
                  //add the node id to the active nodes set
                  point.getNodesSet().add(String.valueOf(nodeId));
              }
              try {
                 if (pStmt != null) {
                     pStmt.close();
                 }
                 pStmt = null;
             } catch (Exception se) {
                 if(FocalController.rLogger.finerActive()) {
                     FocalController.rLogger.finer("3565030: Error closing Statement in PointsManager"+se.getMessage(),se);
                 }
             }

         } //for
          if(FocalController.rLogger.finerActive()) {
              FocalController.rLogger.finer("3565031: method BuildNodesSets() in PointsManager finished successfully.");
          }
      } catch (Exception ex) {
          FocalController.rLogger.log(3, "3565021",ex);
      }
      finally {
          try {
              DataController.freeConnection(con);
          } catch(Exception ex){
              FocalController.rLogger.log(3, "3565022",ex);
          }
      }
  } //buildNodesSets
} //class PointsManager
