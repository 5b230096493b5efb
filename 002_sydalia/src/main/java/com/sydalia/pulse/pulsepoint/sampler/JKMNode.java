/*
 * Keeps one sampled node's identity and its table of indicators, and drives the indicator
 * lifecycle for that node. initNode gets an XML metrics list, either from the static nodesMetrics
 * map in run mode 2 or from the focal stream with retries that have no limit. It parses each
 * indicator element into an Indicator stored in indList, then hands every parsed indicator to the
 * scheduler. Later add, update, delete and resample requests look indicators up by id in that same
 * indList, so initNode or addIndicator must fill it first. A sync status with its update time, and
 * two collectors of failure and delay reports, serve the node's synchronization and IVP reporting,
 * while subclasses must supply the licensing check.
 */
package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulseInfra.ivp.IVPController;
import com.sydalia.pulse.pulseInfra.ivp.IVPErrorMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;
import com.sydalia.pulse.pulsepoint.RBDException;
import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.pulse.pulsepoint.XmlMessage;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Declared abstract because isNodeLicensed has no body here; the identity fields are public, so
 * they can be changed directly as well as through the setters.
 */
public abstract class JKMNode {

    public String nodeId = null;
    public String nodeInstance = null;
    public String nodeInstanceId = null;
    public String nodeServer = null;
    public String nodeProduct = null;
    public String nodeType = null;
    public String nodeTechnologyId = null;
    public String nodeFocalPointId = null;
    public String nodeKmInstallationId = null;
    public String nodePort = null;
    public int nodeProductPort = 0;
    public String pulsePointServer = null;
    /**
     * Maps indicatorId to its Indicator. updateIndicators and addIndicator put entries, only
     * deleteIndicator removes them, and every lookup and scan below reads this table. Hashtable
     * synchronizes each single get, put or remove.
     */
    public Hashtable<String, Indicator> indList = new Hashtable<String, Indicator>();
    /**
     * A single logger shared by every node instance; the finerActive checks below skip building
     * long strings when finer logging is off.
     */
    private static LogServices rLogger = LogWizard.getLogger("com.sydalia.alerts.informpoint.sampler", "PU", "PUPNT", true);
    /**
     * Starts at TO_INIT; syncStatusUpdateTime stays 0 until the first setSyncStatus call stamps
     * it.
     */
    private int syncStatus = TO_INIT;
    private long syncStatusUpdateTime;
    /**
     * Codes stored in syncStatus. This class never changes syncStatus on its own; only callers of
     * setSyncStatus move a node between these codes.
     */
    public static final int TO_INIT = 1;
    public static final int DELETED = 2;
    public static final int TO_UPDATE = 3;
    public static final int NO_CHANGE = 4;
    public static final int NOT_CHANGED = 5;
    public static final int WAS_UPDATED = 6;
    public static final int HAS_INITIALIZED = 7;

    /**
     * Only stores the twelve values; no indicator is loaded until initNode runs. The parameter
     * nodeTechnologyName fills nodeTechnologyId, which later messages pass to
     * Util.getTechnologyIdName.
     */
    public JKMNode(String nodeIdParameter, String nodeInstanceParameter, String nodeInstanceIdParameter, String nodeServerParameter, String nodeProductParameter, String nodeTypeParameter, String nodeTechnologyName, String nodeFocalPointIdParameter, String nodeKmInstallationIdParameter, String nodePortParameter, int nodeProductPortParameter, String pulsePointServerParameter) {

        this.nodeId = nodeIdParameter;
        this.nodeInstance = nodeInstanceParameter;
        this.nodeInstanceId = nodeInstanceIdParameter;
        this.nodeServer = nodeServerParameter;
        this.nodeProduct = nodeProductParameter;
        this.nodeType = nodeTypeParameter;
        this.nodeTechnologyId = nodeTechnologyName;
        this.nodeFocalPointId = nodeFocalPointIdParameter;
        this.nodeKmInstallationId = nodeKmInstallationIdParameter;
        this.nodePort = nodePortParameter;
        this.nodeProductPort = nodeProductPortParameter;
        this.pulsePointServer = pulsePointServerParameter;
    }

    public String getNodeServer() {
        return nodeServer;
    }

    public String getNodeInstance() {
        return nodeInstance;
    }

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public String getNodeProduct() {
        return nodeProduct;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public String getNodeTechnologyId() {
        return nodeTechnologyId;
    }

    public String getNodeFocalPointId() {
        return nodeFocalPointId;
    }

    public String getNodeKmInstallationId() {
        return nodeKmInstallationId;
    }

    /**
     * Plain setters with no validation; null is accepted and stored as given.
     */
    public void setNodeKmInstallationId(String newNodeKmInstallationId) {
        nodeKmInstallationId = newNodeKmInstallationId;
    }

    public void setNodeServer(String newNodeServer) {
        nodeServer = newNodeServer;
    }

    public void setNodeInstance(String newNodeInstance) {
        nodeInstance = newNodeInstance;
    }

    public void setNodeProduct(String newNodeProduct) {
        nodeProduct = newNodeProduct;
    }

    public void setNodeType(String newNodeType) {
        nodeType = newNodeType;
    }

    public void setNodeId(String newNodeId) {
        nodeId = newNodeId;
    }

    /**
     * Returns true exactly when updateIndicators produced a list, because addIndicatorsToScheduler
     * returns true for any list. getNodeIndicatorsFromFP can block without limit, so this method
     * can too. If parsing fails, nothing is scheduled or handed to Util and false comes back.
     */
    public boolean initNode() {
        Document xmlDoc = null;
        boolean rc = false;
        ArrayList<Indicator> newIndicatorsList = null;

        xmlDoc = getNodeIndicatorsFromFP();
        newIndicatorsList = updateIndicators(xmlDoc);
        if (newIndicatorsList != null) {
            rc = addIndicatorsToScheduler(newIndicatorsList);
            // Registers the parsed list with Util only after every indicator in it was handed to
            // the scheduler.
            Util.setNodeIndicatorList(this, newIndicatorsList);
            System.out.println("--in jkmnode indicatorlist is not empty--");
        }
        return rc;
    }

    /**
     * Walks the indicator children of the response element, builds one Indicator per element, and
     * adds each one to indList and to the returned list. Any exception returns null for the whole
     * batch, so one bad indicator discards every indicator parsed with it. Examples are a missing
     * response element, a missing id attribute or a non-numeric value.
     */
    private ArrayList<Indicator> updateIndicators(Document xmlDoc) {

        List<?> xmlItemsList;
        Element xmlItemElement;
        String prmName, prmValue;
        Element xmlResponseElement;
        Element xmlRootElement;
        ArrayList<Indicator> arrayList = new ArrayList<Indicator>();
        try {
            xmlRootElement = xmlDoc.getRootElement();

            xmlResponseElement = xmlRootElement.getChild("response");
            List<?> xmlIndicatorsList = xmlResponseElement.getChildren("indicator");
            for (int i = 0; i < xmlIndicatorsList.size(); ++i) {
                Element xmlIndicatorElement = (Element) xmlIndicatorsList.get(i);
                xmlItemsList = xmlIndicatorElement.getChildren();

                // Each indicator starts from Indicator defaults. Only tags present in the element
                // change it, and for a repeated tag the last one wins.
                Indicator ind = new Indicator();
                ind.parentNode = this;
                // The id attribute is required here; an indicator_id child, if present, overrides
                // it.
                ind.indicatorId = xmlIndicatorElement.getAttribute("id").getValue();

                HashMap<Integer, String> itemNameColumnHashMap = new HashMap<Integer, String>();

                for (int j = 0; j < xmlItemsList.size(); ++j) {
                    xmlItemElement = (Element) xmlItemsList.get(j);
                    // Tag names are lower-cased first, so INDICATOR_ID and indicator_id reach the
                    // same branch.
                    prmName = EnhancedString.lower(xmlItemElement.getName());
                    prmValue = xmlItemElement.getText();

                    if (prmName.equals("indicator_id")) {
                        ind.indicatorId = prmValue;
                    } else if (prmName.equals("group_id")) {
                        ind.groupId = Integer.parseInt(prmValue);
                    } else if (prmName.equals("sampling_rate")) {
                        // Scaled by 60000, so a text of 5 becomes 300000; sampling_period and
                        // timing_base use the same factor.
                        ind.sampleRate = Long.parseLong(prmValue) * 60000L;
                    } else if (prmName.equals("sampling_period")) {
                        ind.samplePeriod = Long.parseLong(prmValue) * 60000L;
                    } else if (prmName.equals("is_list")) {
                        // The value is upper-cased before the test, so y and Y both give true.
                        // only_exceptions below is stricter and needs a leading upper-case Y: Yes
                        // is true, yes is false.
                        ind.setTypeList(EnhancedString.upper(prmValue).equals("Y"));
                    } else if (prmName.equals("warning_threshold")) {
                        ind.warning = Integer.parseInt(prmValue);
                    } else if (prmName.equals("critical_threshold")) {
                        ind.critical = Integer.parseInt(prmValue);
                    } else if (prmName.equals("only_exceptions")) {
                        ind.onlyExcption = prmValue.startsWith("Y");
                    } else if (prmName.equals("include_list")) {
                        // Semicolon-separated masks become a trimmed array; exclude_list also
                        // keeps its raw text through setOrigExcludeList.
                        ind.includeList = GetMaskList(prmValue, ";");
                    } else if (prmName.equals("exclude_list")) {
                        ind.excludeList = GetMaskList(prmValue, ";");
                        ind.setOrigExcludeList(prmValue);
                    } else if (prmName.equals("top_n")) {
                        ind.topN = Integer.parseInt(prmValue);
                    } else if (prmName.equals("data_source")) {
                        ind.setDataSource(EnhancedString.upper(prmValue));
                    } else if (prmName.equals("include_exclude_column")) {
                        ind.setIncludeExcludeColumn(prmValue);
                    } else if (prmName.equals("processing_type")) {
                        ind.setProcessingType(EnhancedString.upper(prmValue));
                    } else if (prmName.equals("min_value_to_sample")) {
                        ind.setMinValue(Double.valueOf(prmValue));
                    } else if (prmName.equals("formula")) {
                        ind.setFormula(prmValue);
                    } else if (prmName.equals("indicator_type")) {
                        ind.setIndicatorType(EnhancedString.upper(prmValue));
                    } else if (prmName.equals("indicator_sons")) {
                        // indicator_sons is split on commas, not semicolons like the include and
                        // exclude lists.
                        ind.indicatorSons = GetMaskList(prmValue, ",");
                    } else if (prmName.equals("api")) {
                        ind.setApi(prmValue);
                    } else if (prmName.equals("extra_api")) {
                        // Appends to whatever api holds when this tag is reached, with one space
                        // between. An api tag that comes later replaces the joined text.
                        ind.setApi(ind.getApi() + " " + prmValue);
                    } else if (prmName.equals("message_code")) {
                        ind.setMessageCode(prmValue);
                    } else if (prmName.equals("item_name_column")) {
                        // The three item_name_column tags fill slots 0, 1 and 2 of a map that
                        // setItemColumnsArrayList gets after all children are read. A tag that is
                        // absent leaves its slot empty.
                        itemNameColumnHashMap.put(new Integer(0), prmValue);
                    } else if (prmName.equals("item_name_column2")) {
                        itemNameColumnHashMap.put(new Integer(1), prmValue);
                    } else if (prmName.equals("item_name_column3")) {
                        itemNameColumnHashMap.put(new Integer(2), prmValue);
                    } else if (prmName.equals("num_of_item_names")) {
                        // Known tag, not handled here.
                    } else if (prmName.equals("allow_no_data_found")) {
                        ind.setAllowNoDataFound(prmValue.equalsIgnoreCase("Y"));
                    } else if (prmName.equals("time_slice_metric_type")) {
                        // time_slice gives 1 and none_time_slice gives 2; none and any other text
                        // both give 3.
                        if (prmValue.equals("time_slice")) {
                            ind.setTimeTypeDepency(1);
                        } else if (prmValue.equals("none_time_slice")) {
                            ind.setTimeTypeDepency(2);
                        } else if (prmValue.equals("none")) {
                            ind.setTimeTypeDepency(3);
                        } else {
                            ind.setTimeTypeDepency(3);
                        }
                    } else if (prmName.equals("timing_base")) {
                        ind.setBaseOffset(Long.parseLong(prmValue) * 60000L);
                    } else if (prmName.equals("availability_delta")) {
                        // Scaled by 1000 rather than 60000, so 30 becomes 30000.
                        ind.setAvailabilityDelta(Long.parseLong(prmValue) * 1000L);
                    } else if (prmName.equals("sample_on_startup")) {
                        ind.setSampleOnStartup(prmValue.equalsIgnoreCase("Y"));
                    } else if (prmName.equals("metric_weight")) {
                        ind.setLoadConfig(Util.getLoadConfig(prmValue));
                    } else if (prmName.equals("parameters")) {
                        // Known tag, not handled here.
                    } else if (prmName.equals("indicator_name")) {
                        ind.setIndicatorName(prmValue);
                    } else if (prmName.equalsIgnoreCase("is_enabled")) {
                        ind.setIsEnabled(prmValue.equalsIgnoreCase("Y"));
                    } else if (prmName.equalsIgnoreCase("is_availability_metric")) {
                        ind.setAvailabilityMetric(prmValue.equalsIgnoreCase("Y"));
                    } else if (prmName.equalsIgnoreCase("ignore_actual_downtime")) {
                        ind.setIgnoreActualDowntime(prmValue);
                    } else if (prmName.equalsIgnoreCase("ignore_planned_downtime")) {
                        ind.setIgnorePlannedDowntime(prmValue);
                    } else if (prmName.equalsIgnoreCase("reversed_threshold")) {
                        // Y or true, in any letter case, sets a reversed threshold; every other
                        // value clears it.
                        if (prmValue.equalsIgnoreCase("Y") || prmValue.equalsIgnoreCase("true")) {
                            ind.setIsReversedThreshold(true);
                        } else {
                            ind.setIsReversedThreshold(false);
                        }
                    } else if (rLogger.finerActive()) {
                        rLogger.finer("3520081: Node-(" + nodeId + "): Recieved an unknown element tag in init request:" + prmName);
                    }
                }

                // These steps wait until every child is read: the formula conversion needs the
                // final processing type and formula text. setSamplerName and buildIndicatorKey
                // then run on the finished settings.
                ind.setItemColumnsArrayList(itemNameColumnHashMap);
                // The processing type was upper-cased when read, so formula or Combined in the XML
                // also match here; other types keep their formula text unchanged.
                if (ind.getProcessingType().equals("FORMULA") || ind.getProcessingType().equals("COMBINED")) {
                    ind.setFormula(KmMath.convert(ind.getFormula()));
                }

                ind.setSamplerName();
                ind.buildIndicatorKey();
                // A repeated indicator id replaces the earlier entry in indList, while the
                // returned list keeps both objects.
                indList.put(ind.indicatorId, ind);
                arrayList.add(ind);
            }
            return arrayList;
        } catch (Exception e) {
            rLogger.log(2, "3520082", new Object[]{nodeId, nodeInstance}, e);
            return null;
        }
    }

    /**
     * Splits sList on any single character of delimiter and trims each token; null or empty input
     * gives an empty array. StringTokenizer skips empty tokens, so the text a; b;;c gives three
     * entries: a, b and c.
     */
    protected String[] GetMaskList(String sList, String delimiter) {
        String list[];

        if (sList == null || sList.equals("")) {
            return new String[0];
        }

        StringTokenizer tok = new StringTokenizer(sList, delimiter);
        list = new String[tok.countTokens()];

        int i = 0;
        while (tok.hasMoreTokens()) {
            list[i++] = tok.nextToken().trim();
        }

        return list;
    }

    /**
     * Returns false only when the root holds a response element whose integer id equals
     * requestedId and holds no error element. Every other case logs and returns true, which the
     * caller treats as a failed reply. This includes an exception from a missing or non-integer id
     * attribute.
     */
    public boolean checkCCErrorInXml(Element xmlRootElement, int requestedId) {
        Element xmlErrorElement;
        int errorId, responseId;
        String errorStr;

        try {
            Element xmlResponseElement = xmlRootElement.getChild("response");
            // With no response element, an error element's id and text are logged at level 4; with
            // neither element, a separate level-4 message is logged. Both cases return true.
            if (null == xmlResponseElement) {
                xmlErrorElement = xmlRootElement.getChild("error");
                if (null != xmlErrorElement) {
                    String errorIdStr = xmlErrorElement.getAttribute("id").getValue();
                    if (errorIdStr == null) {
                        errorIdStr = "Error id not found";
                    }
                    errorStr = xmlErrorElement.getText();
                    rLogger.log(4, "3520261", new Object[]{nodeId, nodeInstance, errorIdStr, errorStr});
                    return true;
                } else {
                    rLogger.log(4, "3520083", new Object[]{nodeId, nodeInstance});
                    return true;
                }
            } else {
                // A response id of 20 against a requested 21 counts as an error, so a reply to
                // some other request is never accepted as this one.
                responseId = xmlResponseElement.getAttribute("id").getIntValue();
                if (responseId != requestedId) {
                    rLogger.log(2, "3520084", new Object[]{new Integer(responseId), new Integer(requestedId), nodeId, nodeInstance});
                    return true;
                }
            }
            // Even a response with the matching id is rejected if the root also carries an error
            // element.
            xmlErrorElement = xmlRootElement.getChild("error");
            if (null == xmlErrorElement) {
                return false;
            }
            errorId = xmlErrorElement.getAttribute("id").getIntValue();
            rLogger.log(2, "3520085", new Object[]{new Integer(errorId), xmlErrorElement.getText(), nodeId, nodeInstance});
            return true;
        } catch (Exception e) {
            rLogger.log(2, "3520086", new Object[]{nodeId, nodeInstance}, e);
            return true;
        }
    }
    /**
     * Shared by every node and keyed by nodeId. It is read only in run mode 2, where it takes the
     * place of the network request, so setMetricsList must have run before initNode in that mode.
     */
    static private HashMap<?, ?> nodesMetrics = null;

    static void setMetricsList(HashMap<?, ?> nodesMetricsParam) {
        nodesMetrics = nodesMetricsParam;
    }

    /**
     * Returns the parsed metrics document for this node. Outside run mode 2 it loops until a reply
     * arrives, parses it, and passes checkCCErrorInXml with request id 21. Each failed round
     * sleeps Util.waitForFocalSleep milliseconds and tries again, so the call cannot return
     * without a document and may hold its thread indefinitely.
     */
    public Document getNodeIndicatorsFromFP() {
        Document xmlDoc = null;
        String xmlOut = null, xmlIn = null;

        // Run mode 2 skips the request, the retries and both IVP messages. A nodeId missing from
        // the map gives null, and updateIndicators then returns null.
        if (SamplerManager.runMode == 2) {

            xmlDoc = (Document) nodesMetrics.get(nodeId);
            return xmlDoc;

        }

        // The request text is built once and sent unchanged on every retry.
        xmlOut = XmlMessage.initRequest(this);
        if (rLogger.finerActive()) {
            rLogger.finer("3520087: Sending Veritas/Inform for Alerts FocalPoint init request:" + xmlOut);
        }

        while (null == xmlIn) {
            xmlIn = Util.sendAndRecieveFocalStream("pu-focal", xmlOut);

            // No reply: an IVPErrorMessage is posted on each such round. The wait it shows is
            // waitForFocalSleep divided by 1000, so 30000 shows as 30.
            if (null == xmlIn) {// Failed to read the FocalPoint's response
                try {
                    rLogger.log(2, "3520088", new Object[]{nodeId, nodeInstance, new Long(Util.waitForFocalSleep / 1000L)});
                    IVPController.getInstance().insertHookedIVPMessage(new IVPErrorMessage(
                            "com.sydalia.pulse.pulsepoint.sampler.nodes.initNodeState",
                            nodeId,
                            "The initialization status of node id-" + "(" + nodeId + ")" + " of type" + "-" + "(" + nodeType + ")"
                            + " sampling instnce-" + "(" + nodeInstance + ")" + " technology" + "-" + "(" + Util.getTechnologyIdName(nodeTechnologyId) + ")"
                            + " product" + "-" + "(" + nodeProduct + ")"
                            + " on server" + "-" + "(" + nodeServer + ")"
                            + " trying to get the list of metrics to sample from the Alerts/Focalpoint",
                            "2441",
                            "The Inform/Alerts InformPoint has been unable to initialize node ID: %P1% of type: %P2%, sampling instance: %P3%, technlology: %P4%, on server: %P5%. Inform/Alerts FocalPoint did not send metric data for this node."
                            + "~The InformPoint will automatically retry in %P6% seconds."
                            + "~Make sure i3 FocalPoint and Inform/Alerts FocalPoint are running.",
                            new Object[]{nodeId, nodeType, nodeInstance, Util.getTechnologyIdName(nodeTechnologyId), nodeServer, new Long(Util.waitForFocalSleep / 1000L)}));

                    // If the sleep throws, the exception is logged and the loop goes straight to
                    // the next attempt.
                    Thread.sleep(Util.waitForFocalSleep);
                } catch (Exception e) {
                    rLogger.log(2, "3520089", new Object[]{nodeId, nodeInstance}, e);
                }
            } else {// Received the indicators list from the FocalPoint
                if (rLogger.finerActive()) {
                    rLogger.finer("3520090: Init response for node id-(" + nodeId + ") samping instance-(" + nodeInstance + "):" + xmlIn);
                }

                try {
                    // Surrounding whitespace is trimmed, and the text is handed to the parser as
                    // UTF-8 bytes.
                    xmlIn = xmlIn.trim();
                    SAXBuilder builder = new SAXBuilder();
                    // These three features tell the SAX parser not to resolve external general or
                    // parameter entities and not to load an external DTD. Only the reply text
                    // itself is parsed.
                    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    Document doc = builder.build(new java.io.ByteArrayInputStream(xmlIn.getBytes("UTF-8")));

                    xmlDoc = doc;

                    // An error reply or a mismatched id resets xmlIn to null, so the while loop
                    // runs again. Unlike a missing reply, this path posts no IVPErrorMessage.
                    Element xmlRootElement = xmlDoc.getRootElement();
                    // Check if there is an error message in the xml document. if there is try again.
                    if (true == checkCCErrorInXml(xmlRootElement, 21)) {
                        try {
                            rLogger.log(2, "3520091", new Object[]{nodeId, nodeInstance, xmlIn, new Long(Util.waitForFocalSleep / 1000L)});
                            Thread.sleep(Util.waitForFocalSleep);
                        } catch (Exception e) {
                            rLogger.log(2, "3520092", new Object[]{nodeId, nodeInstance}, e);
                        }

                        // Set the xmlIn to null and try again.
                        xmlIn = null;
                    }
                } catch (Exception wexcp) {
                    // A parse failure also logs, sleeps and resets xmlIn, so the loop keeps going.
                    try {
                        rLogger.log(2, "3520093", new Object[]{nodeId, nodeInstance, new Long(Util.waitForFocalSleep / 1000L)}, wexcp);
                        Thread.sleep(Util.waitForFocalSleep);
                    } catch (Exception e) {
                        rLogger.log(2, "3520094", new Object[]{nodeId, nodeInstance}, e);
                    }
                    // Set the xmlIn to null and try again.
                    xmlIn = null;
                }
            }//else - initRequest request - reponse arrived.
        }// while - we will stay in that loop until we will recieve a response.

        // we arrive here only if the initRequest got a valid response from the FocalPoint
        IVPController.getInstance().insertHookedIVPMessage(new IVPInfoMessage(
                "com.sydalia.pulse.pulsepoint.sampler.nodes.initNodeState",
                nodeId,
                "The initialization status of node id-" + "(" + nodeId + ")" + " of type" + "-" + "(" + nodeType + ")"
                + " sampling instnce-" + "(" + nodeInstance + ")" + " technology" + "-" + "(" + Util.getTechnologyIdName(nodeTechnologyId) + ")"
                + " product" + "-" + "(" + nodeProduct + ")"
                + " on server" + "-" + "(" + nodeServer + ")"
                + " trying to get the list of metrics to sample from the Alerts/Focalpoint",
                "DEFAULT_OBJECT_TYPE",
                "Node Sampling instnce-" + "(" + nodeInstance + ")"
                + "\n- Technology" + "-" + "(" + Util.getTechnologyIdName(nodeTechnologyId) + ")"
                + "\n- Product" + "-" + "(" + nodeProduct + ")"
                + "\n- Type" + "-" + "(" + nodeType + ")"
                + "\n- ID" + "-" + "(" + nodeId + ")"
                + " \n- On server" + "-" + "(" + nodeServer + ")"
                + "\nInitialized successfully (received metrics list)"));

        // Reached only with a document that passed checkCCErrorInXml, after the IVPInfoMessage
        // above is posted; in run mode 2 the early return comes before it.
        return xmlDoc;
    }

    /**
     * Hands each indicator to the scheduler in list order. It returns true for every list, an
     * empty one included, whatever each addMeToScheduler call yields.
     */
    private boolean addIndicatorsToScheduler(ArrayList<Indicator> arrayList) {

        Iterator<Indicator> indIterator = arrayList.iterator();

        while (indIterator.hasNext()) {
            Indicator ind = indIterator.next();

            ind.addMeToScheduler();
        }

        return true;

    }

    /**
     * Asks every indicator in indList to resample as at startup, with no filter in this method,
     * and returns 0 every time.
     */
    public int resampleAsStartup() {
        Indicator ind;
        Enumeration<Indicator> indListEnum = indList.elements();
        while (indListEnum.hasMoreElements()) {
            ind = indListEnum.nextElement();
            ind.resampleAsStartup();
        }
        return 0;
    }

    /**
     * Returns 4 when indicatorId is not in indList; otherwise it returns whatever the indicator's
     * own updateIndicatorSettings gives.
     */
    public int updateIndicatorSettings(String indicatorId, Element xmlRequestElement) {
        Indicator ind;
        int errorCode;

        ind = indList.get(indicatorId);
        if (ind == null) {
            rLogger.log(2, "3520095", new Object[]{indicatorId, nodeId, nodeInstance});
            errorCode = 4;
        } else {
            errorCode = ind.updateIndicatorSettings(xmlRequestElement);
        }
        return errorCode;
    }

    /**
     * Removes the entry from indList before touching the scheduler. When removeMeFromScheduler
     * fails and 2 is returned, the node no longer lists the indicator. An unknown id returns 0, so
     * a second delete of the same id is not an error.
     */
    public int deleteIndicator(String indicatorId) {
        Indicator ind;
        int errorCode;

        ind = indList.get(indicatorId);
        if (ind != null) {
            indList.remove(indicatorId);
            if (rLogger.finerActive()) {
                rLogger.finer("3520096:" + ind.samplerName + ": indicator id-(" + indicatorId + ") was deleted from the indicator list data structure");
            }
            if (ind.removeMeFromScheduler()) {
                errorCode = 0;
                if (rLogger.finerActive()) {
                    rLogger.finer("3520097:" + ind.samplerName + ": indicator -(" + indicatorId + ") was deleted from the scheduler (MTS)");
                }
            } else {
                errorCode = 2;
            }
        } else {
            errorCode = 0;
        }
        return errorCode;
    }

    /**
     * Returns 3 when the id already exists or when scheduling fails, and 0 otherwise. The new
     * indicator is put into indList before scheduling, so after a scheduling failure it stays
     * listed. Settings come from attributes of xmlIndicatorElement plus the indicator_name and
     * program children, a different layout from the child tags updateIndicators reads.
     */
    public int addIndicator(String indicatorId, Element xmlIndicatorElement) {
        Indicator ind;
        Indicator newIndicator;
        String enable, ignoreActual, ignorePlanned, result;
        int errorCode, status;

        ind = indList.get(indicatorId);
        if (ind != null) {
            rLogger.log(2, "3520098", new Object[]{indicatorId});
            errorCode = 3;
        } else {
            newIndicator = new Indicator();
            newIndicator.indicatorId = indicatorId;
            newIndicator.parentNode = this;

            newIndicator.setIndicatorName(xmlIndicatorElement.getChildText("indicator_name"));
            // The sampler name is set here, right after the name and before any other setting.
            newIndicator.setSamplerName();

            enable = xmlIndicatorElement.getAttributeValue("is_enabled");
            if (enable != null) {
                newIndicator.setIsEnabled(enable.equalsIgnoreCase("Y"));
            } else {
                if (rLogger.finerActive()) {
                    rLogger.finer("3520099:A new indicator id-(" + newIndicator.indicatorId + ") of node id-(" + nodeId + ") sampling instance-(" + nodeInstance + ") will be enabled by default since it was not found in the 'add indicator' settings");
                }
            }

            ignoreActual = xmlIndicatorElement.getAttributeValue("ignore_actual_downtime");
            if (ignoreActual != null) {
                newIndicator.setIgnoreActualDowntime(ignoreActual);
            } else {
                if (rLogger.finerActive()) {
                    rLogger.finer("3520100:A new indicator id-(" + newIndicator.indicatorId + ") of node id-(" + nodeId + ") sampling instance-(" + nodeInstance + ") will not ignore the actual downtime by default since its settings was not found");
                }
            }

            ignorePlanned = xmlIndicatorElement.getAttributeValue("ignore_planned_downtime");
            if (ignorePlanned != null) {
                newIndicator.setIgnorePlannedDowntime(ignorePlanned);
            } else {
                if (rLogger.finerActive()) {
                    rLogger.finer("3520101:A new indicator id-(" + newIndicator.indicatorId + ") of node id-(" + nodeId + ") sampling instance-(" + nodeInstance + " will not ignore the planned downtime by default since its settings was not found");
                }
            }

            // is_list is read as an attribute here, compared case-insensitively, not as a child
            // tag.
            newIndicator.isList = xmlIndicatorElement.getAttributeValue("is_list").equalsIgnoreCase("Y");
            newIndicator.setDataSource(xmlIndicatorElement.getAttributeValue("data_source"));
            newIndicator.setApi(xmlIndicatorElement.getChildText("program"));

            // Same Y or true rule as updateIndicators. A missing attribute is logged at finer
            // level and leaves the threshold not reversed.
            result = xmlIndicatorElement.getAttributeValue("reversed_threshold");
            if (result == null) {
                rLogger.finer("3520245: Unexpeced: Reverse threshold was not found. setting it by default as false");
                newIndicator.setIsReversedThreshold(false);
            } else {
                if (result.equalsIgnoreCase("true") || result.equalsIgnoreCase("Y")) {
                    newIndicator.setIsReversedThreshold(true);
                } else {
                    newIndicator.setIsReversedThreshold(false);
                }
            }
            // By default, we set the warning thresholds to 1.
            if (newIndicator.isReversedThreshold == false) {
                // Normal thresholds rise, warning 1 then critical 2. In the reversed branch
                // critical 0 sits below warning 1.
                newIndicator.warning = 1.0;
                newIndicator.critical = 2.0;
            } else {
                newIndicator.warning = 1.0;
                newIndicator.critical = 0.0;
            }

            // Fixed settings for every indicator added here: both downtimes ignored, message code
            // NONE, disabled, type UDF_REGULAR and group 8. Time type is 2, the value
            // none_time_slice maps to in updateIndicators.
            newIndicator.setIgnoreActualDowntime("Y");
            newIndicator.setIgnorePlannedDowntime("Y");
            newIndicator.setTimeTypeDepency(2);
            newIndicator.setMessageCode("NONE");
            newIndicator.setIsEnabled(false);
            // 3600000 is what updateIndicators gives for a sampling_rate of 60.
            newIndicator.sampleRate = 3600000;
            newIndicator.setIndicatorType("UDF_REGULAR");
            newIndicator.groupId = 8;

            // Slot 0 of the item-column map gets the text 0, and it is the only slot filled for
            // indicators added here.
            HashMap<Integer, String> itemNameColumnHashMap = new HashMap<Integer, String>();
            itemNameColumnHashMap.put(new Integer(0), "0");
            newIndicator.setItemColumnsArrayList(itemNameColumnHashMap);

            // The key is built after every setting above; the indicator is then listed and
            // scheduled, in that order.
            newIndicator.buildIndicatorKey();
            indList.put(newIndicator.indicatorId, newIndicator);

            if (rLogger.finerActive()) {
                rLogger.finer("3520102: A new indicator id-(" + newIndicator.indicatorId + ") was added to the metrics list of node id-(" + nodeId + ") sampling instance-(" + nodeInstance + ") data structure");
            }

            // Here the int status of addMeToScheduler is checked, and any nonzero value gives 3.
            status = newIndicator.addMeToScheduler();
            if (status != 0) {
                errorCode = 3;
                rLogger.log(2, "3520103");
            } else {
                errorCode = 0;
            }
        }
        return errorCode;
    }

    /**
     * Throws RBDException with code 703 for an id not in indList; otherwise it delegates to the
     * indicator.
     */
    public void resampleByDemand(String indicatorId) throws RBDException {
        Indicator ind;

        ind = indList.get(indicatorId);
        if (ind == null) {
            throw new RBDException("703", "Indicator id " + indicatorId + " was not found in the indicators list for node:(" + nodeId + ")");
        }
        ind.resampleByDemand();
    }

    /**
     * Each call builds a new property set from nodeInstanceId and nodeType. The name variant below
     * uses nodeInstance, nodeServer and nodeType.
     */
    public IdTypeNodePropertySet getIdTypeNodePropertySet() {
        return new IdTypeNodePropertySet(nodeInstanceId, nodeType);
    }

    public NameTypeNodePropertySet getNameTypeNodePropertySet() {
        return new NameTypeNodePropertySet(nodeInstance, nodeServer, nodeType);
    }

    /**
     * The one abstract member; each concrete node type supplies its own answer.
     */
    public abstract boolean isNodeLicensed();

    /**
     * Removes only indicators that report themselves taskable from the scheduler, and leaves
     * indList as it is, so lookups by id still find them afterwards.
     */
    public void deleteNodeIndicators() {
        Indicator ind;
        Enumeration<Indicator> indListEnum = indList.elements();

        if (rLogger.finerActive()) {
            rLogger.finer("3520104: Removing all the taskable metrics from the mts for node id-(" + nodeId + ") sampling instance(" + nodeInstance + ") sampling instance-(" + nodeInstance + ")");
        }
        while (indListEnum.hasMoreElements()) {
            ind = indListEnum.nextElement();
            if (ind.isIndicatorTaskable()) {
                ind.removeMeFromScheduler();
            }
        }
    }

    // ===========================================
    // === Synchronization utility routines ===
    // ===========================================
    public String getSyncStatusAsString() {
        // Gives a label for the current code, used for logs; a value outside 1 to 7 comes back as
        // UNKNOWN.
        String statusStr;

        switch (getSyncStatus()) {
            case TO_INIT:
                statusStr = "TO_INIT";
                break;
            case DELETED:
                statusStr = "TO_UPDATE";
                break;
            case TO_UPDATE:
                statusStr = "TO_UPDATE";
                break;
            case NO_CHANGE:
                statusStr = "NO_CHANGE";
                break;
            case NOT_CHANGED:
                statusStr = "NOT_CHANGED";
                break;
            case WAS_UPDATED:
                statusStr = "WAS_UPDATED";
                break;
            case HAS_INITIALIZED:
                statusStr = "HAS_INITIALIZED";
                break;
            default:
                statusStr = "UNKNOWN";
                break;
        }
        return statusStr;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    /**
     * Stamps syncStatusUpdateTime from Util.getI3CommonTime before storing the code, so the time
     * changes even when the same status is set again.
     */
    public void setSyncStatus(int newStatus) {
        syncStatusUpdateTime = Util.getI3CommonTime();
        syncStatus = newStatus;
    }

    public long getSyncStatusUpdateTime() {
        return syncStatusUpdateTime;
    }

    /**
     * Collects a SamplingFailure from each indicator whose alert is -1, that is enabled and that
     * is not in the middle of executing. An empty list means no indicator matched.
     */
    public ArrayList<SamplingFailure> ivpGetMetricsSamplingFailure() {
        ArrayList<SamplingFailure> ar = new ArrayList<SamplingFailure>();

        Indicator ind;
        Enumeration<Indicator> indListEnum = indList.elements();
        while (indListEnum.hasMoreElements()) {
            ind = indListEnum.nextElement();
            if (ind.alert == -1 && !ind.getIsInExecuteProcessFlag() && ind.isEnabled()) {
                ar.add(ind.getSamplingFailure());
            }
        }
        return ar;
    }

    /**
     * Collects delays only from taskable indicators whose SamplingDelay reports itself
     * initialized, so indicators not yet timed are left out.
     */
    public ArrayList<SamplingDelay> ivpGetMetricsSamplingDelay() {
        Indicator ind;
        ArrayList<SamplingDelay> ar = new ArrayList<SamplingDelay>();
        SamplingDelay sampleDelay;

        Enumeration<Indicator> indListEnum = indList.elements();
        while (indListEnum.hasMoreElements()) {
            ind = indListEnum.nextElement();
            if (ind.isIndicatorTaskable()) {
                sampleDelay = ind.getSamplingDelay();
                if (sampleDelay.isInitialized()) {
                    ar.add(sampleDelay);
                }
            }
        }
        return ar;
    }
}
