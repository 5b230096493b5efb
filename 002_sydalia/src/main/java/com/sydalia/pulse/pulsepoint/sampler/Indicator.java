/*
 * Samples one monitored metric for one node as a scheduled task and reports the result as an XML
 * message. execute() sets the sample reason and time range and expands the @ and $ tokens of the
 * configured API into convertedApi. It then calls checkAndSampleIndicator(), which runs
 * sampleIndicator(): checkAvoidSampling() decides whether downtime or product state forbids
 * sampling, a data-source method fills currResultTable and paramHash, and processResults() turns
 * them into value, alert and itemListVec. sendSampleXml() builds a message from those fields and
 * hands it to the reporter. Parent indicators write ranges, tables, alerts and downtime settings
 * straight into their son Indicator objects. Settings updates, range setup and schedule
 * calculation share indicatorSettingsLock.
 */
package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.pulse.pulsepoint.XmlMessage;
import com.sydalia.pulse.pulsepoint.reporter.IllegalReporterOperationException;
import com.sydalia.pulse.pulsepoint.reporter.ReporterServices;
import com.sydalia.pulse.pulsepoint.sampler.adt.ADTServices;
import com.sydalia.pulse.pulsepoint.sampler.pdt.PDTServices;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.ProductsControlServices;
import com.sydalia.shared.multiThreads.mts.MTSServices;
import com.sydalia.shared.multiThreads.mts.Task;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import com.sydalia.pulse.pulsepoint.RBDException;
import com.sydalia.pulse.pulsepoint.Tags;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.IllegalProductOperationException;
import com.sydalia.shared.multiThreads.mts.IllegalGroupOperationException;
import com.sydalia.shared.multiThreads.mts.IllegalMTSOperationException;
import com.sydalia.shared.multiThreads.mts.TaskContext;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.PsDateFormat;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import org.jdom.Attribute;

/**
 * Sampler task for a single indicator.
 */
public class Indicator extends Task
{
    // Attributes
    public  String                indicatorId;
    /**
     * Multi-line label built by setSamplerName() from the metric and node details and passed as
     * the first argument of almost every log call. The placeholder text stays until
     * setSamplerName() has run.
     */
    public  String                samplerName = "sampler name not initialized";
    /**
     * Node that owns this indicator. It supplies the instance, server, product, port and
     * technology used in requests and logs, and its indList map is where son indicators are looked
     * up by id. Nearly every method dereferences it, so it must be set before any sampling or
     * settings call.
     */
    public  JKMNode               parentNode;				// Object of parent node
    public         int            groupId;				// Group Id
    /**
     * Recomputed on every sample after being copied into lastAlert. Processing writes 0 to 2
     * through alertStatus and -1 on failure. When sampling is skipped, checkAvoidSampling stores
     * -3, -4 or -5 here; these become -1 unless Util.supportGrayReson is set.
     */
    public  int                   alert = -123 ;			// Alert level: 0:None, 1:Warning, 2:Critical
    /**
     * Keeps the alert before clamping. After an avoided sample, handleAvoidedOrFailedSampling
     * copies alert here before reducing it, so a planned-downtime skip leaves monitorAlert at -3
     * while alert may become -1. sampleIndicator resets it to 0 at the start of each sample.
     */
    public  int                   monitorAlert = -123;                 // The monitored alert level
    /**
     * Alert of the previous sample, captured at the start of sampleIndicator; sendSampleXml
     * compares it with the new alert when only changes are to be sent.
     */
    public  int                   lastAlert = -1;          // Last alert
    /**
     * Numeric result of the last sample; every failure or avoided path sets it to -9999, and a
     * missing result table makes it 0.
     */
    public         double         value;							// The sampled value of the indicator
    public         double         warning;						// The warning threshold
    public         double         critical;						// The Critical threshold

    protected static final double DEFAULT_UDF_WARNING_NOT_REVERSED  = 1d;
    protected static final double DEFAULT_UDF_CRITICAL_NOT_REVERSED = 2d;
    protected static final double DEFAULT_UDF_WARNING_REVERSED      = 1d;
    protected static final double DEFAULT_UDF_CRITICAL_REVERSED     = 0d;

    /**
     * When true, lower values are worse: alertStatus gives 2 for values at or below critical and 1
     * for values at or below warning, and a missing result table still yields value 0 and alert 0.
     */
    public boolean isReversedThreshold = false;
    /**
     * Milliseconds between samples. updateIndicatorSettings receives minutes and multiplies them
     * by 60000. A rate of 0 makes isActive() false, so nextScheduleTime() returns Long.MAX_VALUE
     * and the task is never due.
     */
    public        long            sampleRate;						// Sample Rate
    /**
     * Length in milliseconds of the sampled time range; setSamplingRange subtracts it from the
     * range end to get the range start.
     */
    public        long            samplePeriod;
    public int topN = 50;								// List length
    /**
     * Patterns split from a semicolon list by GetMaskList. Each entry becomes one LIKE condition
     * or predicate in the expanded API text, and an empty array expands the include tokens to
     * nothing or to an always-true condition.
     */
    public String[] includeList = new String[0];					// List Include entries
    public String[] excludeList = new String[0];					// List Exclude entries
    /**
     * Raw exclude text kept beside excludeList because buildMultipleExcludeAsIsPredicates splits
     * it by excludeDelimiter, one part per column, instead of by semicolons.
     */
    private String origExcludeList = ""; // the excludeList before it was changed
    /**
     * Ids of son indicators, looked up in parentNode.indList. Parent indicators loop over its
     * length, so it must not be null for them.
     */
    public String[] indicatorSons;						//Sons of a parent indicator
    /**
     * When true, sendSampleXml drops a message whose alert equals lastAlert and is neither 1 nor
     * 2; any change of alert, or any alert of 1 or 2, is still sent.
     */
    boolean onlyExcption;								// Send only exceptions flag.
    /**
     * Chooses between a single value (the first cell) and one Item per result row during
     * processing.
     */
    public boolean isList = false;						// Indicates if the indicator is a list type
    private String indicatorType = ""; 					// The indicator type
    /**
     * Filled from the totals rowset when processingType is COMBINED. Keys are element names with
     * '-' changed to '_', and getCombinedProcessItemsFromRT replaces each key inside the formula
     * text with its value. A parent sample gives the same table object to each son.
     */
    Hashtable<String, String> paramHash = new Hashtable<>(); // used in case of one row at a time recordset
    // Data fetching parameters
    public Vector<Item> itemListVec = new Vector<>();
    /**
     * Rows of string cells from the last fetch. A null table means no data: processing then sets
     * alert 0 and, for a non-list, value 0 as well. sampleIndicator sets it to null before every
     * fetch.
     */
    String[][] currResultTable = null;				// Results table
    /**
     * Table of the previous sample, used to resolve oldRT references in formulas. sampleIndicator
     * moves currResultTable here before each fetch.
     */
    String[][] prevResultTable = null;                // Results table of previous retrievals
    private String indicatorName;
    /**
     * Set by resampleByDemand and cleared by setRunningReason once it has produced the RBD reason,
     * so only the next resample counts as on-demand.
     */
    private boolean isResampleByDemandCalled = false;
    /**
     * A disabled indicator is not active, so it is never scheduled. Disabled sons of a parent are
     * skipped when they are list type, or else sampled and reported green.
     */
    private boolean isEnabled = true;
    public void setIsReversedThreshold(boolean isReversed) {isReversedThreshold = isReversed;}
    public boolean getIsReversedThreshold() {return isReversedThreshold;}
    public void setIgnoreActualDowntime(String newIgnoreActualDownTime)
    {ignoreActualDownTime = newIgnoreActualDownTime;}	
    public String getIgnoreActualDowntime()
    {return ignoreActualDownTime;}
    public static void setADTManager(ADTServices adt)
    {adtManager = adt;}
    public void setAvailabilityMetric(boolean availabilityMetric)
    {isAvailabilityMetric = availabilityMetric;}
    public boolean getAvailabilityMetric()
    {return isAvailabilityMetric;}
    public void setIgnorePlannedDowntime(String newIgnorePlannedDownTime)
    {ignorePlannedDownTime = newIgnorePlannedDownTime;}
    public String getIgnorePlannedDowntime()
    {return ignorePlannedDownTime;}
    public static void setPDTManager(PDTServices pdt)
    {pdtManager = pdt;}	
    public void setIndicatorName(String name) {indicatorName = name;}
    public String getIndicatorName() {return indicatorName;}
    public String getIndicatorType() {return indicatorType;}
    public void setIndicatorType(String newIndicatorType) {indicatorType = newIndicatorType;}
    public String getMessageCode() {return messageCode;}
    public void setMessageCode(String newMessage) {messageCode = newMessage;}

    /**
     * For each key i from 0 up to size-1, the map value is parsed as a column number and stored at
     * position i. Those columns, in that order, form the name parts of each list Item.
     */
    public void setItemColumnsArrayList(HashMap<?,?> itemNameColumnHashMap) {
        try {
            String valueItem = null;
            // Keys are looked up as Integer objects, so a map keyed by strings yields null for
            // every position.
            for (int i = 0; i < itemNameColumnHashMap.size(); i++) {
                valueItem = (String) itemNameColumnHashMap.get(new Integer(i));
                if (null == valueItem) {
                    // A missing position is only logged and skipped; the positions that follow are
                    // still read.
                    m_logger.log(2, "3520112", new Object[] {new Integer(i)},
                            parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                } else {
                    // A value that is not a number throws here; the catch below logs it, and the
                    // remaining positions are not read.
                    itemColumnsArrayList.add(i, new Integer(valueItem));
                }
            }
        } catch (Exception e) {
            m_logger.log(2, "3520113", null, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
        }
    }


    public void setAllowNoDataFound(boolean newAllowNoData) {allowNoDataFound = newAllowNoData;}

    public String getConnectionId() {return connectionId;}

    public void setConnectionId(String newConnectionId) {connectionId = newConnectionId;}

    public String getFormula() {return formula;}

    public void setFormula(String newFormula) {formula = newFormula;}

    public String getIncludeExcludeColumn() {return includeExcludeColumn;}

    public void setIncludeExcludeColumn(String newColumn) {includeExcludeColumn = newColumn;}

    public String getDataSource() {return dataSource;}

    public String getProcessingType() {return processingType;}

    public boolean isTypeList() {return isList;}

    public String getApi() {return api;}

    public void setDataSource(String newDataSource) {dataSource = newDataSource;}

    public void setProcessingType(String newProcessingType) {processingType = newProcessingType;}

    public void setApi(String newApi) {api = newApi;}

    public void setTypeList(boolean newTypeList) {isList = newTypeList;}

    public void setMinValue(double newMinValue) {minValueToSample = newMinValue;}

    public double getMinValueToSample() {return minValueToSample;}
    public void setTimeTypeDepency(int depency) {timeTypeDepency = depency;}
    public int getTimeTypeDepency() {return timeTypeDepency;}
    public void setBaseOffset(long offset) {baseOffset = offset;}
    public long getBaseOffset() {return baseOffset;}

    public void setAvailabilityDelta(long delta) {availabilityDelta = delta;}
    public long getAvailabilityDeleta() {return availabilityDelta;}
    public void setSampleOnStartup(boolean isSampledOnStartup) {sampleOnStartup = isSampledOnStartup;}
    public boolean getSampleOnStartup() {return sampleOnStartup;}
    public void setLoadConfig(LoadConfig load) {indicatorLoad = load;}
    public LoadConfig getLoadConfig(){ return indicatorLoad;}
    public IndicatorKey getIndicatorKey() {return indicatorKey;}
    public long getActualSampleTime() {return actualSampleTime;}
    public void setActualSampleTime(long actualTime) {actualSampleTime = actualTime;}
    public long getCalculatedNextScheduleTime() { return calculatedNextScheduleTime; }

    public String getSampleReason() {return sampleReason;}

    private void setSampleReason(String reason) {sampleReason = reason;}

    public String getConvertedApi() {return convertedApi;}
    public long getSampleRangeStartTime(){ return sampleRangeStartTime; }
    public long getSampleRangeEndTime(){ return sampleRangeEndTime; }
    public int getXmlErrorCode(){return xmlErrorCode;}

    public void setIsEntityCollected(boolean isCollected){isEntityCollected = isCollected;}
    public void setOrigExcludeList(String excludeListParameter) {origExcludeList = excludeListParameter;};
    public String getOrigExcludeList(String excludeListParameter) {return origExcludeList;};

    /**
     * @return success code if success, failure if failed
     */
    public int checkAndSampleIndicator()
    {
        // Returns 202 without touching any result when the indicator is not to be sampled.
        // Otherwise it returns 0 on success, 201 when fetching or processing failed, or 200 when
        // the message could not reach the reporter. A failed sample is still sent, carrying alert
        // -1, and 200 replaces 201 because it is assigned later.
        int returnValue = 0; //assuming success
        //check if indicator should be sampled before trying to sample it.
        if (false == isIndicatorToBeSampled())
            // if indicator doesn't need to be sampled, return a code.
            return 202;

        // Cleared before sampling because the parent paths and setSonsValueAlertAndXml append son
        // fragments to sampleXml, and sendSampleXml wraps whatever has built up.
        sampleXml = "";
        // Try to sample the indicator and fill all result fields (value,alert,table..)
        if (false == sampleIndicator())
            returnValue = 201;

        // Try to send the Indicator sample xml to Alerts FocalPoint through the reporter.
        if (false == sendSampleXml())
        {
            // Overrides a 201 set above, so a sample that both failed and could not be sent
            // reports only the send problem.
            returnValue = 200;
            // error message
            m_logger.log(2, "3520114", new Object[] {samplerName},
                    parentNode.nodeInstance , parentNode.nodeTechnologyId, null);
        }
        return returnValue;
    }
    /**

     * Return the Error message text according to the errorCode.
     */
    private String getErrorCode(int code)
    {
        // Maps the numeric codes returned by the sampling methods to names used only in log
        // messages. Codes without a case, such as 204 and 209, are logged as "Unknown".
        switch (code)
        {
            case 5001:
                return "NODE_ISNT_IN_NODELIST";

            case 21200:
                return "FOCAL_DB_CONN_ERROR";

            case 5002:
                return "FOCAL_DB_CONN_ERROR_1";

            case 0:
                return "SUCCESS_ERROR_CODE";

            case 201:
                return "COMMUNICATION_PROBLEM_TO_PRODUCT_ERROR_CODE";

            case 200:
                return "COMMUNICATION_PROBLEM_TO_INFORMFOCAL_ERROR_CODE";

            case 202:
                return "INDICATOR_NOT_SAMPLED_SUCCESS_CODE";

            case 208:
                return "PARSING_ERROR_ERROR_CODE";

            case 205:
                return "OPEN_FILES_FAILED_ERROR_CODE";

            case 206:
                return "GENERAL_ERROR_ERROR_CODE";

            case 207:
                return "CREATE_ERROR_FILE_ERROR_CODE";

            case 203:
                return "RESPONSE_ERROR_CODE";

            case 110:
                return "NO_DATA_FOUND_ERROR_CODE";

            default:
                return "Unknown";

        }
    }

    /**
     * Sample the indicator to retrieve all data and updates all result fields (alert,value,table,...)
     */
    private boolean sampleIndicator()
    {
        boolean sampleResult = true;

        // Rolls the previous results aside and resets the outputs, so a failed or avoided sample
        // never reports numbers left over from the last run.
        lastAlert = alert;
        // The table just fetched becomes the previous table here; the oldRT references in formulas
        // read it during this sample's processing.
        prevResultTable = currResultTable;
        currResultTable = null;                    //Results table
        alert = 0;                        //Alert level
        value = -9999.0;                              //The sampled value of indicator
        monitorAlert=0;                  //The monitored alert

        if (m_logger.finerActive())
        {
            m_logger.finer("3520115:" + samplerName + ":Preparing to sample.");
        }

        // Returns DO_SAMPLE (0) when sampling may go ahead, or a negative alert code (-3, -4 or
        // -5) naming the reason to skip it. Any nonzero code skips the fetch and marks the sample
        // as not successful.
        int checkAvoidSampleResult = checkAvoidSampling();
        if(checkAvoidSampleResult == DO_SAMPLE) {
            sampleResult =  sampleIndicatorByDataSource();
        } else {
            sampleResult =  false;
        }

        // Avoided and failed fetches go to one handler that sets alert, value and sons. A fetch
        // that succeeds but fails in processing is still a failed sample, but the processing
        // methods set their own failure values instead.
        if (false == sampleResult) {
            handleAvoidedOrFailedSampling(checkAvoidSampleResult);
        } else {
            // calculate the value and compare with thresholds.
            if (false == processResults()) //failed to process result, sample considered as failed
                sampleResult=false;
        }

        // Both flags are passed so that the products control and ADT updates can tell an avoided
        // sample from one that ran and failed.
        notifySampleResult(sampleResult, checkAvoidSampleResult);

        return sampleResult;
    }

    /**
     * Send the Indicator & Item  sample xml to Alerts FocalPoint.
     *
     */
    private boolean sendSampleXml()
    {
        //Termination check
        if (isTaskTerminated()){
            // A terminated task counts as sent, so checkAndSampleIndicator does not log a send
            // failure for it.
            if (m_logger.finerActive())
                m_logger.finer("3520116:" + samplerName + ":Sample will not be send since the task has terminated");
            return true;
        }

        // For example, with onlyExcption true, lastAlert 0 and alert 0, nothing is sent. An alert
        // of 1 is always sent, and a change from 2 to 0 is sent because the alert differs from the
        // last one.
        if (true == onlyExcption
                && (alert == lastAlert && alert != 2
                && alert != 1))
        {
            if (m_logger.finerActive())
                m_logger.finer("3520117:" + samplerName + ":Sample will not be send since only exception has to be send");
            return true;
        }

        // Send sample to Alerts FocalPoint through the reporter

        boolean isUrgent;
        // Resample (RSP) and on-demand (RBD) samples are reported as urgent. sampleReason must
        // already be set, which execute does before sampling.
        if (sampleReason.equals("RSP") || sampleReason.equals("RBD"))
            isUrgent = true;
        else
            isUrgent = false;

        //build the sample message according to the indicator type
        if (indicatorType.equals("PARENT_SAMPLE")){
            // build message with parent sample message type.
            sampleXml = XmlMessage.getParentSampleXml(sampleXml, this);

        }
        else  if (indicatorType.equals("PARENT_SON_SAMPLE")){
            // build parent sample header and footer
            sampleXml = XmlMessage.getParentSampleXml(sampleXml, this);

        }
        else {
            // build with regular sample header and footer
            sampleXml = XmlMessage.buildSendSampleXml(this);
        }
        // The full message is logged at finer level without a finerActive() guard.
        m_logger.finer(samplerName + " sending sample to Alerts FocalPoint by putting message in the reporter. xml:"
                + sampleXml);
        try {
            // A successful hand-off clears the outage flag, so the next reporter failure is logged
            // again.
            reporterManager.report(sampleXml, isUrgent);
            isReporterNotActiveWasReported = false;
            return true;
        }
        catch (IllegalReporterOperationException rExcp) {
            // With finer logging on, every failure is logged together with the message.
            if (m_logger.finerActive()) {
                m_logger.log(2, "3520119", new Object[] {samplerName, sampleXml},
                        parentNode.nodeInstance , parentNode.nodeTechnologyId, rExcp);
            }
            else {
                // Without finer logging, a reporter outage is logged once until a send succeeds,
                // except that resample samples always log.
                if (isReporterNotActiveWasReported == false || getSampleReason().equals("RSP")) {
                    m_logger.log(2, "3520120", new Object[] {samplerName, sampleXml},
                            parentNode.nodeInstance , parentNode.nodeTechnologyId, rExcp);
                    isReporterNotActiveWasReported = true;
                }
            }
        }
        // Reached only when the reporter refused the message.
        return false;
    }

    /**
     *Sample the indicator using Performance Warehouse.
     */
    private int sampleIndicatorByPerformanceWarehouse()
    {

        // Runs a warehouse query described by the converted API text, which must be an XML
        // document. Its root may carry single-connection="true" and must have a predefined-request
        // child, which QueriesBuilder runs. The reply rows become currResultTable, and paramHash
        // too for COMBINED processing. Returns 0, 203 on an empty or error reply, or 204 on any
        // exception.
        Document xmlDoc                   = null;
        try
        {
            String query = getConvertedApi();
            if (m_logger.finerActive())
                m_logger.finer("3520121" + samplerName + ":Sampling by peformance warehouse query:" + query);

            Document doc = null;
            // this creates the parser
            SAXBuilder sb = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
            // do not resolve external entities
            sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // build the jdom Document
            Reader stringReader = new StringReader(query);
            doc = sb.build(stringReader);

            // A missing single-connection attribute, or any value other than exactly "true", means
            // multiple connections.
            Element root = doc.getRootElement();
            // check if the query should be run in a single connection, or multiple connections
            String singleConnStr = root.getAttributeValue("single-connection");
            boolean singleConn = false;
            if ("true".equals(singleConnStr))
                singleConn = true;
            // get the pre-defined request, an remove it from the root
            Element requestElem = root.getChild("predefined-request");
            // JDOM will not attach an element that still has a parent, so the request is detached
            // from the parsed document before addPreDefinedRequest receives it.
            requestElem.detach();
            QueriesBuilder qb = new QueriesBuilder("pf", singleConn);
            MetaDataBuilder mtbd = new MetaDataBuilder();
            mtbd.setTimeout ((int)getLoadConfig().getTimeout());
            qb.addPreDefinedRequest(requestElem);
            // A null reply is handled next as a response error.
            xmlDoc = qb.runRequestInFocal();
            String xmlIn = null;
            if (null == xmlDoc) {
                if (m_logger.finerActive())
                    m_logger.finer("3520122:" + samplerName + ":Recieved no xml as reply from sample to Performance Warehouse");
                return 203;
            }

            // get the reply in a single string
            xmlIn=new XMLOutputter().outputString(xmlDoc);
            // log the reply from the Performance Warehouse
            if (m_logger.finerActive())
                m_logger.finer("3520123:" + samplerName + ":Recieved xml reply from sample Performance Warehouse :" + xmlIn);
            // get the root element
            Element xmlRootElement = xmlDoc.getRootElement();

            // check for Response's ParsingError and Response's Exception.

            Vector<String> stringVec        = new Vector<> ();
            Vector<String[]> linesVec       = new Vector<> ();

            // Index of the rowset holding the result table; COMBINED processing moves it past the
            // totals rowset.
            int rowsetCounter = 0;
            Element xmlRowElement;
            List<?> xmlItemsList;
            //Add the row attributs to the resultTable
            when:
            {
                //check for parsing or exception errors
                if (true == checkForXmlErrors(xmlRootElement,xmlIn)) {
                    // checkForXmlErrors sets noDataFound only when a no-data code came back and
                    // the metric allows it. That counts as success with currResultTable still
                    // null, which processing reads as a zero or empty result.
                    if (noDataFound)
                        return 0;
                    else
                        return 203;
                }

                //get all the 'rowset' elements
                List<?> xmlRowsetList = xmlRootElement.getChildren("rowset");

                // In case of one row, insert the data into param hash
                if (processingType.equals("COMBINED")) {
                    // get the first rowset
                    Element xmlRowsetElement = (org.jdom.Element) xmlRowsetList.get(rowsetCounter);
                    //check for parsing or exception errors
                    if (true == checkForXmlErrors(xmlRowsetElement,xmlIn)) {
                        if (noDataFound)
                            return 0;
                        else
                            return 203;
                    }
                    //Go through all the rows in the rowset
                    List<?> xmlRowList = xmlRowsetElement.getChildren("row");
                    //Map for adding parameters to be used in formula
                    paramHash = new Hashtable<> ();
                    // get the 1st row
                    xmlRowElement = (org.jdom.Element) xmlRowList.get(rowsetCounter);
                    //Add the row items and their name to the xml line
                    //Get all column in each row
                    xmlItemsList = xmlRowElement.getChildren();
                    //get all the elements in the row and insert them into the vector
                    for ( int j=0; j < xmlItemsList.size(); j++ ) {
                        String textValue;
                        Element xmlItemElement = (org.jdom.Element) xmlItemsList.get(j);
                        //get column value
                        textValue = xmlItemElement.getText();
                        // Only the first row of the first rowset is read for COMBINED processing.
                        // Each child element becomes one formula parameter, with '-' changed to
                        // '_' so that the name can be matched as plain text in the formula. The
                        // counter then moves to the next rowset, which holds the table.
                        paramHash.put(xmlItemElement.getName().replace('-','_'), textValue);
                    }
                    //prepare for table rows
                    rowsetCounter++;
                }

                // get the next rowset
                Element xmlRowsetElement = (org.jdom.Element) xmlRowsetList.get(rowsetCounter);
                //check for parsing or exception errors
                if (true == checkForXmlErrors(xmlRowsetElement,xmlIn)) {
                    // A rowset index past the end of the list throws earlier, which the outer
                    // catch turns into 204.
                    if (noDataFound)
                        return 0;
                    else
                        return 203;
                }
                //Go through all the rows in the rowset
                List<?> xmlRowList = xmlRowsetElement.getChildren("row");
                //loop through the rows
                for ( int i=0; i < xmlRowList.size(); i++ )
                {
                    // Each row becomes an array of its child element texts in document order, so
                    // formula column numbers depend on the order of elements in the reply.
                    String textValue;
                    // The same vector is reused for every row, which is why it is emptied here and
                    // copied into a fresh array below.
                    stringVec.removeAllElements();
                    //Get the current row
                    xmlRowElement = (org.jdom.Element) xmlRowList.get(i);
                    //Get all column in each row
                    xmlItemsList = xmlRowElement.getChildren();

                    //get all the elements in the row and insert them into the vector
                    for ( int j=0; j < xmlItemsList.size(); j++ ) {
                        Element xmlItemElement = (org.jdom.Element) xmlItemsList.get(j);
                        //get column value
                        textValue = xmlItemElement.getText();
                        stringVec.addElement(textValue);
                    }
                    //Vector to 2d string array
                    int elements = stringVec.size();
                    String[] line = new String[elements];
                    //add the columns only
                    for ( int j = 0; j < elements; j++)
                    {
                        line[j] = stringVec.elementAt(j);
                    }
                    linesVec.addElement(line);
                }//2D Table

                //turn results vector into 2D array
                //build a 2D array of Strings (currResultTable) from the vector
                int elements = linesVec.size();

                // A rowset without rows leaves the table null, which processing treats as no data
                // instead of an error.
                if (elements > 0)
                {
                    currResultTable = new String[elements][];

                    for(int i=0;i<elements;i++){
                        currResultTable[i] = linesVec.elementAt(i);
                    }
                }
                else
                    currResultTable= null;
            }
        }
        catch (Exception e)
        {
            // Any exception, including a missing predefined-request child or a malformed API text,
            // ends the fetch with 204.
            m_logger.log(2, "3520124", new Object[] {samplerName},
                    parentNode.nodeInstance , parentNode.nodeTechnologyId, e);
            return 204;
        }
        return 0;
    }

    /**
     * Every change of failure state goes through this method, which passes the outgoing object to
     * SamplingFailure.release before replacing it.
     */
    private void setSamplingFailure(SamplingFailure newSamplingFailure) {
        SamplingFailure.release(samplingFailure);
        samplingFailure = newSamplingFailure;
    }

    public SamplingFailure getSamplingFailure() {
        return samplingFailure;
    }


    public SamplingDelay getSamplingDelay() {
        return samplingDelay;
    }


    public static final String TIMEOUT_REGISTRY = "/registry/products/alerts/pulsefocal/pulsepoint/command-timeout";
    private ArrayList<Integer> itemColumnsArrayList = new ArrayList<>();
    private boolean allowNoDataFound = false;
    private boolean noDataFound = false;
    private String excludeDelimiter = Util.multipleExcludeDelimiter;
    public  boolean isNodeInNodeList = true;
    Vector<?> dynamicIndParam = new Vector<>();
    RandomAccessFile alertLogFile = null;
    RandomAccessFile tmpLogFile = null;
    RandomAccessFile  alertsFile = null;
    Vector<?> tmpalertsDates = new Vector<>();
    /**
     * One logger shared by all indicators; finerActive() guards the costly message building
     * throughout.
     */
    private static LogServices m_logger = LogWizard.getLogger("com.sydalia.alerts.informpoint.sampler", "PU", "PUPNT",
            true);
    /**
     * Shared by all indicators and set through the package-private static setters below. They must
     * be set before any sampling, scheduling or reporting call, since the methods use them without
     * null checks.
     */
    private static ProductsControlServices productsControlManager;
    private static MTSServices mtsManager;
    private static ReporterServices reporterManager;
    private boolean sampleOnStartup = false;
    private long availabilityDelta = 0;
    private long baseOffset = 0;
    private int timeTypeDepency = 3;
    /**
     * Built by buildIndicatorKey from node id and indicator id; it identifies this task to the MTS
     * manager for adding, rescheduling, resampling and termination.
     */
    private IndicatorKey indicatorKey;
    /**
     * Source of the timeout used for product and query requests.
     */
    private LoadConfig indicatorLoad = Util.getLoadConfig("default");
    /**
     * -1 means not sampled yet. setRunningReason reads it before execute updates it, to detect the
     * first sample, and nextScheduleTime uses it to choose a first or a following slot.
     */
    private long actualSampleTime = -1;
    /**
     * Recorded by nextScheduleTime along with the rate it used, and passed to SamplingDelay by
     * execute for scheduled and first samples.
     */
    private long calculatedNextScheduleTime = -1;
    private long samplingRateUsedForNextScheduleTime = -1;
    /**
     * One of STR (first sample), SCH (scheduled), RSP (resample), RBD (resample on demand) or RAS
     * (resample as startup), as set by setRunningReason. Parents copy it into their sons.
     */
    private String sampleReason = null;
    private String convertedApi;
    /**
     * Guards settings updates, reason and range setup in execute, and nextScheduleTime, so a
     * sample never sees half-applied settings.
     */
    private Object indicatorSettingsLock = new Object();
    /**
     * Start and end of the sampled time range in milliseconds, set by setSamplingRange and
     * inserted into API text as time tokens. Parents copy them into their sons.
     */
    private long sampleRangeStartTime = -1;
    /**
     * Start used only for the planned downtime query; for time type 3 it is the actual sample
     * time, not the range start.
     */
    private long pdtSampleRangeStartTime = -1;
    private long sampleRangeEndTime = -1;
    /**
     * Outcome of the last checkForXmlErrors call: 0 for none, 110 for no data, 209 when the entity
     * is not collected, and 204 otherwise. A failure with 209 is not reported to the products
     * control.
     */
    private int xmlErrorCode = 0;
    /**
     * Cleared by the 3100 and 6113 reply codes. While false, isIndicatorToBeSampled and isActive
     * both return false, so the indicator is neither sampled nor scheduled until
     * setIsEntityCollected(true) is called.
     */
    private boolean isEntityCollected = true;
    private boolean isResampleOnStartupRequested = false;
    /**
     * Limits reporter-outage logging to once per outage, in both execute and sendSampleXml.
     */
    private boolean isReporterNotActiveWasReported = false;

    private static final long DEFAULT_SAMPLE_RATE=900000L;    // 15 minutes
    private static ADTServices adtManager;

    /**
     * checkAvoidSampling returns this when the sample may go ahead; every other return is a
     * negative alert code.
     */
    private static final int DO_SAMPLE = 0;
    /**
     * Selects the fetch method in sampleIndicatorByDataSource; compared case-insensitively except
     * for the exact value "SELF".
     */
    private String           dataSource = "NONE";     // The indicator data source
    /**
     * Selects the processing method in processResults: FORMULA, COMBINED, PARENT_SAMPLE,
     * PARENT_SON_SAMPLE, or NONE for direct values.
     */
    private String           processingType = "NONE";     // The indicator processing type
    /**
     * Formula text whose newRT and oldRT references are replaced with table cells before
     * KmMath.solve evaluates it.
     */
    private String           formula = "NONE";
    /**
     * Request template holding @ or $ tokens; prepareApis expands it into convertedApi for each
     * sample.
     */
    private String           api = "SELF";                  // The indicator collecting API
    private double           minValueToSample;              // the minimum value required to sample indicator
    /**
     * Column name used in every include or exclude condition. For the as-is exclude token it may
     * list several columns separated by excludeDelimiter.
     */
    private String includeExcludeColumn;            // the column number to be used for include/exclude implementation
    private String connectionId;
    private String           sampleXml = "";
    /**
     * Sent with each product request and included in failure texts.
     */
    private String messageCode;                     // the unique message code
    protected static final String           IGNORE_ACTUAL_DOWNTIME = "Y";
    protected static final String           DONT_IGNORE_ACTUAL_DOWNTIME = "N";
    protected static final String           PARTIAL_IGNORE_ACTUAL_DOWNTIME = "P";
    private boolean isAvailabilityMetric = false;
    /**
     * "N" lets both ADT status 2 and status 1 skip a sample; any other value except "Y" lets only
     * status 2 skip it; "Y" skips the ADT check altogether. An empty setting resets to "N".
     */
    private String ignoreActualDownTime = DONT_IGNORE_ACTUAL_DOWNTIME; 	
    private static PDTServices pdtManager;
    protected static final String           IGNORE_PLANNED_DOWNTIME = "Y";
    protected static final String           DONT_IGNORE_PLANNED_DOWNTIME = "N";
    private String ignorePlannedDownTime = DONT_IGNORE_PLANNED_DOWNTIME; 
    /**
     * Starts as a no-data failure; execute resets it the same way before each run, and failure
     * paths replace it.
     */
    private SamplingFailure samplingFailure = SamplingFailure.createSamplingFailureWithNoData(this);
    private SamplingDelay samplingDelay = new SamplingDelay(this);
    /**
     * volatile because other threads read it through getIsInExecuteProcessFlag while execute runs.
     */
    private volatile boolean isInExecuteProcessFlag = false;

    public boolean getIsInExecuteProcessFlag() {
        return isInExecuteProcessFlag;
    }

    /**
     * Command timeout read once from the registry and then shared by every indicator.
     */
    private static Long m_commandTimeout;


	/**
	 * Multiple XML list of columns i.e.
	 *  <predicate>
	 *   <first-arg arg-type="column">
	 *    <column name="OBJECT_NAME"/>
	 *   </first-arg>
	 *   <operator>like</operator>
	 *   <second-arg arg-type="value">
	 *    <data>SYSTEM%</data>
	 *   </second-arg>
	 *  </predicate>
	 */
	private String replaceMultipleXmlLists(String srcStr) {

		// Every @MULTIPLE_XML_INCLUDE_LIST token becomes one predicate element per include entry,
		// and every @MULTIPLE_XML_EXCLUDE_LIST token one per exclude entry. Empty lists make a
		// token disappear. For example, include {"SYS%","APP%"} with column OBJECT_NAME gives two
		// LIKE predicates on OBJECT_NAME, one after the other.
		String resultStr = "";
		int result;

		//{@MULTIPLE_XML_INCLUDE_LIST}
		result = srcStr.indexOf("@MULTIPLE_XML_INCLUDE_LIST");
		while (-1 != result) {

			resultStr += srcStr.substring(0, result);

			// The operator spelling depends on the node product: "OR", in any case, gets like and
			// not-like, and all other products get LIKE and NOTLIKE.
			if (parentNode.nodeProduct.equalsIgnoreCase("OR")) {
				for (int i=0; i<includeList.length; i++) {

					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""+includeExcludeColumn+"\"/></first-arg>";
					resultStr += "<operator>like</operator><second-arg arg-type=\"value\">";
					resultStr += "<data>"+includeList[i]+"</data></second-arg></predicate>";
				}
			} else {
				for (int i=0; i<includeList.length; i++) {

					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""+includeExcludeColumn+"\"/></first-arg>";
					resultStr += "<operator>LIKE</operator><second-arg arg-type=\"value\">";
					resultStr += "<data>"+includeList[i]+"</data></second-arg></predicate>";
				}
			}
			// The search goes on in the text after the token, so text inserted for one token is
			// never scanned again.
			srcStr = srcStr.substring(result+"@MULTIPLE_XML_INCLUDE_LIST".length());
			result = srcStr.indexOf("@MULTIPLE_XML_INCLUDE_LIST");
		}
		resultStr += srcStr;
		srcStr = resultStr;

		//{@MULTIPLE_XML_EXCLUDE_LIST}
		result = srcStr.indexOf("@MULTIPLE_XML_EXCLUDE_LIST");
		// The exclude pass runs on the output of the include pass, using a fresh accumulator.
		resultStr = "";
		while (-1 != result) {

			resultStr += srcStr.substring(0, result);

			if (parentNode.nodeProduct.equalsIgnoreCase("OR")) {
				for (int i=0; i<excludeList.length; i++) {
					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""+includeExcludeColumn+"\"/></first-arg>";
					resultStr += "<operator>not-like</operator><second-arg arg-type=\"value\">";
					resultStr += "<data>"+excludeList[i]+"</data></second-arg></predicate>";
				}
			} else {
				for (int i=0; i<excludeList.length; i++) {
					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""+includeExcludeColumn+"\"/></first-arg>";
					resultStr += "<operator>NOTLIKE</operator><second-arg arg-type=\"value\">";
					resultStr += "<data>"+excludeList[i]+"</data></second-arg></predicate>";
				}
			}
			srcStr = srcStr.substring(result+"@MULTIPLE_XML_EXCLUDE_LIST".length());
			result = srcStr.indexOf("@MULTIPLE_XML_EXCLUDE_LIST");
		}
		resultStr += srcStr;
		srcStr = resultStr;

		return srcStr;
	}

	


	/**
	 * Sample the indicator by running a user defined stored procedure
	 * (MSSQL instances are sampled by a script)
	 */
	private int sampleIndicatorByStoredProcedure()  {

		// Nodes of technology SQ are sampled by an external command instead of a product request.
		// An exception there is logged at finer level only and returns 204.
		try {
			if (parentNode.nodeTechnologyId.equals("SQ")) {
				return sampleMSSQLIndicatorStoredProcedureByScript();
			}
		} catch (Exception e) {
			m_logger.finer("3520125: "+samplerName+": Error sampling The MSSQL stored procedure indicator by running a script", e);
			return 204;
		}

		MetaDataBuilder mtbd = null;
		QueriesBuilder qb = null;
		Hashtable<String, String> ht = null;
		Document xmlDoc = null;
		String xmlIn = null;

		try {
			String query = getConvertedApi();
			// The QueriesBuilder is keyed by instance and server, and the converted API is passed
			// as the function name through the ~FUNCTION_NAME~ replacement of the predefined
			// UdfStoredProcedure request.
			qb = new QueriesBuilder(parentNode.nodeInstance+"-"+parentNode.nodeServer, false);
			mtbd = new MetaDataBuilder();
			mtbd.setTimeout((int) getLoadConfig().getTimeout());
			ht = new Hashtable<String, String>();
			ht.put("~FUNCTION_NAME~", query);
			qb.addPreDefinedRequest("500", "UdfStoredProcedure", null, null, "or_pulse.xml", mtbd, ht, null);
			xmlDoc = qb.runRequestInFocal();
		} catch (Exception e) {
			// Failing to build or run the request counts as a communication problem with the
			// product (201), not a processing error.
			m_logger.log(2, "3520126", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			return 201;
		}

		// An empty reply also gives 201.
		if (null == xmlDoc) {
			m_logger.log(2, "3520127", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
			return 201;
		}

		xmlIn = new XMLOutputter().outputString(xmlDoc);
		if (m_logger.finerActive()) {
			m_logger.finer("3520128:"+samplerName+":Recieved xml reply from run user define stored procedure (UdfStoredProcedure):"+xmlIn);
		}

		try {
			Element xmlRootElement = xmlDoc.getRootElement();
			Vector<String> stringVec = new Vector<String>();
			Vector<String[]> linesVec = new Vector<String[]>();
			int rowsetCounter = 0;

			// From here, parsing follows the warehouse method: error check, optional totals
			// rowset, then the table rowset. Any exception gives 204.
			if (true == checkForXmlErrors(xmlRootElement, xmlIn)) {
				if (noDataFound) {
					return 0;
				}
				return 203;
			}

			List<?> xmlRowsetList = xmlRootElement.getChildren("rowset");

			//The first rowset holds the parameters
			if (processingType.equals("COMBINED")) {
				// For COMBINED, the first row of the first rowset fills paramHash and the table is
				// read from the second rowset.
				Element xmlRowsetElement = (Element) xmlRowsetList.get(rowsetCounter);
				if (true == checkForXmlErrors(xmlRowsetElement, xmlIn)) {
					if (noDataFound) {
						return 0;
					}
					return 203;
				}
				List<?> xmlRowList = xmlRowsetElement.getChildren("row");
				paramHash = new Hashtable<String, String>();
				Element xmlRowElement = (Element) xmlRowList.get(rowsetCounter);
				List<?> xmlItemsList = xmlRowElement.getChildren();
				for (int j=0; j<xmlItemsList.size(); j++) {
					Element xmlItemElement = (Element) xmlItemsList.get(j);
					String textValue = xmlItemElement.getText();
					paramHash.put(xmlItemElement.getName().replace('-', '_'), textValue);
				}
				rowsetCounter++;
			}

			Element xmlRowsetElement = (Element) xmlRowsetList.get(rowsetCounter);
			if (true == checkForXmlErrors(xmlRowsetElement, xmlIn)) {
				if (noDataFound) {
					return 0;
				}
				return 203;
			}

			List<?> xmlRowList = xmlRowsetElement.getChildren("row");
			for (int i=0; i<xmlRowList.size(); i++) {
				stringVec.removeAllElements();
				Element xmlRowElement = (Element) xmlRowList.get(i);
				List<?> xmlItemsList = xmlRowElement.getChildren();
				for (int j=0; j<xmlItemsList.size(); j++) {
					Element xmlItemElement = (Element) xmlItemsList.get(j);
					String textValue = xmlItemElement.getText();
					stringVec.addElement(textValue);
				}
				int elements = stringVec.size();
				String line[] = new String[elements];
				for (int j=0; j<elements; j++) {
					line[j] = stringVec.elementAt(j);
				}
				linesVec.addElement(line);
			}

			int elements = linesVec.size();
			// An empty table rowset leaves currResultTable null, which processing reads as no
			// data.
			if (elements > 0) {
				currResultTable = new String[elements][];
				for (int i=0; i<elements; i++) {
					currResultTable[i] = linesVec.elementAt(i);
				}
			} else {
				currResultTable = (String[][]) null;
			}
			return 0;
		} catch (Exception e) {
			m_logger.log(2, "3520129", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			return 204;
		}
	}


	/**
	 * Sample the indicator by running an OS script from the user program path
	 */
	private int sampleIndicatorByScript()  {

		// Runs an operating system command and turns each output line into a row, splitting cells
		// on tabs. Returns 204 when the command cannot be run.
		String xmlOut = "";
		try {
			xmlOut = getConvertedApi();
			// The converted API passes through Util.securityCheck before it is prefixed and run.
			xmlOut = Util.securityCheck(xmlOut);
			// The command text is appended to Util.USER_PROGRAM_PATH with no separator, so the API
			// text must start with the program's path relative to it.
			xmlOut = Util.USER_PROGRAM_PATH + xmlOut;
			if (m_logger.finerActive()) {
				m_logger.finer("3520130:"+samplerName+":Sample os srcipt type by running:"+xmlOut);
			}
			// executeFile returns null only when running the command threw.
			Vector<String[]> outputLines = executeFile(xmlOut);
			if (null == outputLines) {
				m_logger.log(2, "3520131", new Object[]{samplerName, xmlOut}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
				return 204;
			}
			// Unlike the XML paths, empty output gives a zero-row table, not null.
			int linesNo = outputLines.size();
			currResultTable = new String[linesNo][];
			for (int i=0; i<linesNo; i++) {
				currResultTable[i] = outputLines.elementAt(i);
			}
			return 0;
		} catch (Exception e) {
			m_logger.log(2, "3520132", new Object[]{samplerName, indicatorName, indicatorId, xmlOut, xmlOut}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			return 204;
		}
	}


	
	
	/**
	 * Replace the @ and $ dynamic parameters
	 */
	protected String convertDynamicIndParameters(String srcStr)   {

		// @ tokens are expanded before $ tokens, each by its own method over the whole text.
		srcStr = convertDynamicIndStrudelParameters(srcStr);
		srcStr = convertDynamicIndDollarParameters(srcStr);

		return srcStr;
	}


	/**
	 * Replace the @ dynamic parameters
	 */
	private String convertDynamicIndStrudelParameters(String srcStr)   {

		//Check @
		int result = srcStr.indexOf("@");
		// The whole @ set is skipped when the text contains no '@'. Period and rate are converted
		// from milliseconds to minutes by integer division, so a 90000 ms period becomes "1".
		// Single-value tokens are replaced first, then the list, item-count and next-condition
		// tokens, then the filter tokens.
		if (-1 != result) {
			//Sampling period
			srcStr = replace(srcStr, "@SAMPLING_PERIOD",Long.toString(samplePeriod/60000));
			//Sampling rate
			srcStr = replace(srcStr, "@SAMPLING_RATE",Long.toString(sampleRate/60000));
			//The warning threshold
			srcStr = replace(srcStr, "@WARNING_THRESHOLD",Double.toString(warning));
			//The critical threshold
			srcStr = replace(srcStr, "@CRITICAL_THRESHOLD",Double.toString(critical));
			//min_value
			srcStr = replace(srcStr, "@MIN_VALUE",Double.toString(minValueToSample));
			//Include list
			srcStr = replace(srcStr, "@INCLUDE_LIST",getString(includeList));
			//Exclude list
			srcStr = replace(srcStr, "@EXCLUDE_LIST",getString(excludeList));

			//instance_id
			srcStr = replace(srcStr, "@INSTANCE_ID",parentNode.nodeInstanceId);
			//instance_name
			srcStr = replace(srcStr, "@INSTANCE_NAME",parentNode.nodeInstance);
			//instance_server_machine_name
			srcStr = replace(srcStr, "@SERVER_MACHINE_NAME",parentNode.nodeServer);
			//The TopN parameter
			srcStr = replace(srcStr, "@FETCH_ROWS", String.valueOf(topN));
			//MetricId
			srcStr = replace(srcStr, "@METRIC_ID", indicatorId);
			//MetricName
			srcStr = replace(srcStr, "@METRIC_NAME", indicatorName);
			//instance_server_machine_name
			srcStr = replace(srcStr, "@INSTANCE_SERVER_MACHINE_NAME", parentNode.nodeServer);
			//Instance Technology type
			srcStr = replace(srcStr, "@TECHNOLOGY_CODE", parentNode.nodeTechnologyId);

			//Time range start/end
			srcStr = replace(srcStr, "@ANSI_TIME_SLICE_END_TIME", getAnsiFormat(new Date(sampleRangeEndTime)));
			// The slice, non-slice and sampling-period variants all use the same range fields, and
			// CURRENT_TIME uses the range end, not the clock. Dates are formatted in GMT by
			// getAnsiFormat.
			srcStr = replace(srcStr, "@ANSI_TIME_SLICE_START_TIME", getAnsiFormat(new Date(sampleRangeStartTime)));
			srcStr = replace(srcStr, "@ANSI_NONE_TIME_SLICE_END_TIME", getAnsiFormat(new Date(sampleRangeEndTime)));
			srcStr = replace(srcStr, "@ANSI_NONE_TIME_SLICE_START_TIME", getAnsiFormat(new Date(sampleRangeStartTime)));
			srcStr = replace(srcStr, "@ANSI_SAMPLING_PERIOD_START_TIME", getAnsiFormat(new Date(sampleRangeStartTime)));
			srcStr = replace(srcStr, "@ANSI_CURRENT_TIME", getAnsiFormat(new Date(sampleRangeEndTime)));

			// The MILLISECONDS_ variants insert the raw epoch millisecond values of the same
			// range.
			srcStr = replace(srcStr, "@MILLISECONDS_TIME_SLICE_END_TIME", Long.toString(sampleRangeEndTime));
			srcStr = replace(srcStr, "@MILLISECONDS_TIME_SLICE_START_TIME", Long.toString(sampleRangeStartTime));
			srcStr = replace(srcStr, "@MILLISECONDS_NONE_TIME_SLICE_END_TIME", Long.toString(sampleRangeEndTime));
			srcStr = replace(srcStr, "@MILLISECONDS_NONE_TIME_SLICE_START_TIME", Long.toString(sampleRangeStartTime));
			srcStr = replace(srcStr, "@MILLISECONDS_SAMPLING_PERIOD_START_TIME", Long.toString(sampleRangeStartTime));
			srcStr = replace(srcStr, "@MILLISECONDS_CURRENT_TIME", Long.toString(sampleRangeEndTime));


			//List of each column <|value1<|value2<|value3
			srcStr = replaceMultipleLists(srcStr);
			//Multiple XML list of columns
			srcStr = replaceMultipleXmlLists(srcStr);
			//max_items
			srcStr = getMaxItems(srcStr);

			//Check and enable replace columns
			srcStr = replaceNextConditionXmlLists(srcStr);

			// By now the multiple-list, XML-list, @MAX_ITEMS and next-condition tokens are already
			// expanded. The filter tokens insert predicates built from the include and exclude
			// lists, and the as-is token inserts per-column exclude lists.
			srcStr = replace(srcStr, "@FILTER_EXCLUDE_LIST",builtFilterXmlExcludePredicates());
			srcStr = replace(srcStr, "@FILTER_INCLUDE_LIST",builtFilterXmlIncludePredicates());
			srcStr = replace(srcStr, "@FILTER_INCLUDE_EXCLUDE_LIST",builtFilterXmlIncludeExcludePredicates());
			srcStr = replace(srcStr, "@MULTIPLE_COLUMN_AS_IS_EXCLUDE_LIST",buildMultipleExcludeAsIsPredicates());
		}

		// Text without tokens comes back unchanged.
		return srcStr;
	}


	/**
	 * Replace the $ dynamic parameters
	 */
	private String convertDynamicIndDollarParameters(String srcStr)   {

		//Check For Dollars
		int result = srcStr.indexOf("$");
		// Same expansion as the @ set, driven by '$'. Here the warning threshold is inserted for
		// $NEAR_CRITICAL_THRESHOLD.
		if (-1 != result) {
			//Sampling period
			srcStr = replace(srcStr, "$SAMPLING_PERIOD",Long.toString(samplePeriod/60000));
			//Sampling rate
			srcStr = replace(srcStr, "$SAMPLING_RATE",Long.toString(sampleRate/60000));
			//The warning threshold
			srcStr = replace(srcStr, "$NEAR_CRITICAL_THRESHOLD",Double.toString(warning));
			//The critical threshold
			srcStr = replace(srcStr, "$CRITICAL_THRESHOLD",Double.toString(critical));
			//min_value
			srcStr = replace(srcStr, "$MIN_VALUE",Double.toString(minValueToSample));
			//Include list
			srcStr = replace(srcStr, "$INCLUDE_LIST",getString(includeList));
			//Exclude list
			srcStr = replace(srcStr, "$EXCLUDE_LIST",getString(excludeList));

			//instance_id
			srcStr = replace(srcStr, "$INSTANCE_ID",parentNode.nodeInstanceId);
			//instance_name
			srcStr = replace(srcStr, "$INSTANCE_NAME",parentNode.nodeInstance);
			//instance_server_machine_name
			srcStr = replace(srcStr, "$SERVER_MACHINE_NAME",parentNode.nodeServer);
			//The TopN parameter
			srcStr = replace(srcStr, "$FETCH_ROWS", String.valueOf(topN));
			//MetricId
			srcStr = replace(srcStr, "$METRIC_ID", indicatorId);
			//MetricName
			srcStr = replace(srcStr, "$METRIC_NAME", indicatorName);
			//instance_server_machine_name
			srcStr = replace(srcStr, "$INSTANCE_SERVER_MACHINE_NAME", parentNode.nodeServer);
			//Instance Technology type
			srcStr = replace(srcStr, "$TECHNOLOGY_CODE", parentNode.nodeTechnologyId);

			//Time range start/end
			srcStr = replace(srcStr, "$ANSI_TIME_SLICE_END_TIME", getAnsiFormat(new Date(sampleRangeEndTime)));
			// As with @, every time-slice variant and CURRENT_TIME take the same range fields,
			// formatted in GMT.
			srcStr = replace(srcStr, "$ANSI_TIME_SLICE_START_TIME", getAnsiFormat(new Date(sampleRangeStartTime)));
			srcStr = replace(srcStr, "$ANSI_NONE_TIME_SLICE_END_TIME", getAnsiFormat(new Date(sampleRangeEndTime)));
			srcStr = replace(srcStr, "$ANSI_NONE_TIME_SLICE_START_TIME", getAnsiFormat(new Date(sampleRangeStartTime)));
			srcStr = replace(srcStr, "$ANSI_SAMPLING_PERIOD_START_TIME", getAnsiFormat(new Date(sampleRangeStartTime)));
			srcStr = replace(srcStr, "$ANSI_CURRENT_TIME", getAnsiFormat(new Date(sampleRangeEndTime)));

			// Raw epoch milliseconds of the range bounds.
			srcStr = replace(srcStr, "$MILLISECONDS_TIME_SLICE_END_TIME", Long.toString(sampleRangeEndTime));
			srcStr = replace(srcStr, "$MILLISECONDS_TIME_SLICE_START_TIME", Long.toString(sampleRangeStartTime));
			srcStr = replace(srcStr, "$MILLISECONDS_NONE_TIME_SLICE_END_TIME", Long.toString(sampleRangeEndTime));
			srcStr = replace(srcStr, "$MILLISECONDS_NONE_TIME_SLICE_START_TIME", Long.toString(sampleRangeStartTime));
			srcStr = replace(srcStr, "$MILLISECONDS_SAMPLING_PERIOD_START_TIME", Long.toString(sampleRangeStartTime));
			srcStr = replace(srcStr, "$MILLISECONDS_CURRENT_TIME", Long.toString(sampleRangeEndTime));

			//List of each column <|value1<|value2<|value3
			srcStr = replaceMultipleDollarLists(srcStr);
			//Multiple XML list of columns
			srcStr = replaceMultipleDollarXmlLists(srcStr);
			//max_items
			srcStr = getMaxDollarItems(srcStr);

			//Check and enable replace columns
			srcStr = replaceNextConditionXmlListsDollar(srcStr);

			// Filter tokens use the same builders as the @ set, so both forms give the same
			// predicates.
			srcStr = replace(srcStr, "$FILTER_EXCLUDE_LIST",builtFilterXmlExcludePredicates());
			srcStr = replace(srcStr, "$FILTER_INCLUDE_LIST",builtFilterXmlIncludePredicates());
			srcStr = replace(srcStr, "$FILTER_INCLUDE_EXCLUDE_LIST",builtFilterXmlIncludeExcludePredicates());
		}

		return srcStr;
	}


	
	/**
	 * $ form of replaceMultipleXmlLists: one predicate per list entry, with operator spelling
	 * chosen by whether the node product is "OR", and nothing inserted for an empty list.
	 */
	private String replaceMultipleDollarXmlLists(String srcStr)
	{
		// Parse string for occurances of the include list process parameter
		// replace with list of xml predicates
		int result = srcStr.indexOf("$MULTIPLE_XML_INCLUDE_LIST");
		String resultStr = "";
		while (-1 != result) // while find('$MULTIPLE_XML_INCLUDE_LIST',resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			if (parentNode.nodeProduct.equalsIgnoreCase("OR")) // the operator spelling depends on the product
			{
				for (int i = 0; i < includeList.length; i++)
				{
					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""
							+ includeExcludeColumn
							+ "\"/></first-arg>"
							+ "<operator>like</operator><second-arg arg-type=\"value\">"
							+ "<data>"
							+ includeList[i]
							+ "</data></second-arg></predicate>";
				}
			}
			else
			{
				for (int i = 0; i < includeList.length; i++)
				{
					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""
							+ includeExcludeColumn
							+ "\"/></first-arg>"
							+ "<operator>LIKE</operator><second-arg arg-type=\"value\">"
							+ "<data>"
							+ includeList[i]
							+ "</data></second-arg></predicate>";
				}
			}
			srcStr = srcStr.substring(result
					+ "$MULTIPLE_XML_INCLUDE_LIST"
							.length()); // continue after '$MULTIPLE_XML_INCLUDE_LIST'
			result = srcStr
					.indexOf("$MULTIPLE_XML_INCLUDE_LIST");
		}
		
		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;

		result = srcStr.indexOf("$MULTIPLE_XML_EXCLUDE_LIST");
		resultStr = "";
		while (-1 != result) // while find('$MULTIPLE_XML_EXCLUDE_LIST',resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			if (parentNode.nodeProduct.equalsIgnoreCase("OR")) // the operator spelling depends on the product
			{
				for (int i = 0; i < excludeList.length; i++)
				{
					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""
							+ includeExcludeColumn
							+ "\"/></first-arg>"
							+ "<operator>not-like</operator><second-arg arg-type=\"value\">"
							+ "<data>"
							+ excludeList[i]
							+ "</data></second-arg></predicate>";
				}
			}
			else
			{
				for (int i = 0; i < excludeList.length; i++)
				{
					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""
							+ includeExcludeColumn
							+ "\"/></first-arg>"
							+ "<operator>NOTLIKE</operator><second-arg arg-type=\"value\">"
							+ "<data>"
							+ excludeList[i]
							+ "</data></second-arg></predicate>";
				}
			}
			srcStr = srcStr.substring(result
					+ "$MULTIPLE_XML_EXCLUDE_LIST"
							.length()); // continue after '$MULTIPLE_XML_EXCLUDE_LIST'
			result = srcStr
					.indexOf("$MULTIPLE_XML_EXCLUDE_LIST");
		}
		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;

		return srcStr;
	}

 // replaceMultipleDollarXmlLists Function

	public String getAnsiFormat(Date date)
	{

		// Formats the date in GMT through PsDateFormat.formatGMT; range fields still at -1 would
		// be formatted as a date just before the epoch.
		return PsDateFormat.formatGMT(date);
	}


	private String getMaxItems(String srcStr)
	{
		// Parse string for occurances of the topN process parameter
		// replace with its value
		int result = srcStr.indexOf("@MAX_ITEMS");
		// Each @MAX_ITEMS occurrence becomes topN; for example "TOP @MAX_ITEMS" with topN 50
		// becomes "TOP 50".
		String resultStr = "";
		while (-1 != result) // while find(node,resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			int fetchRows = topN;
			resultStr += Integer.toString(fetchRows);

			srcStr = srcStr.substring(result
					+ ("@MAX_ITEMS").length());
			result = srcStr.indexOf("@MAX_ITEMS");
		}
		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;
		return srcStr;
	}

 // getMaxItems

	private String getMaxDollarItems(String srcStr)
	{
		// Parse string for occurances of the topN process parameter
		// replace with its value
		int result = srcStr.indexOf("$MAX_ITEMS");
		String resultStr = "";
		while (-1 != result) // while find(node,resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			int fetchRows = topN;
			resultStr += Integer.toString(fetchRows);
			srcStr = srcStr.substring(result
					+ ("$MAX_ITEMS").length());
			result = srcStr.indexOf("$MAX_ITEMS");
		}
		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;
		return srcStr;
	}

 // getMaxDollarItems

	private String replaceMultipleLists(String srcStr)
	{
		// Parse string for occurances of the include list process parameter
		// replace with list of attribute according to the predefined convention
		int result = srcStr.indexOf("@MULTIPLE_INCLUDE_LIST");
		// Expands the SQL list tokens. With include {"A%","B%"} and column NAME,
		// @MULTIPLE_INCLUDE_LIST becomes " 1=1  AND (1=0  OR NAME LIKE 'A%' OR NAME LIKE 'B%') ",
		// and @MULTIPLE_EXCLUDE_LIST with {"X%"} becomes " 1=1  AND NAME NOT LIKE 'X%'".
		String resultStr = "";
		while (-1 != result) // while find('@MULTIPLE_INCLUDE_LIST',resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			// " 1=1 " keeps the expansion a valid condition even when the list is empty, so the
			// surrounding WHERE text never breaks.
			resultStr += " 1=1 "; // temporary to avoid continous 'or' clauses

			if (0 < includeList.length)
			{
				// The group opens with 1=0 so that each OR adds an alternative and only rows
				// matching at least one pattern pass.
				resultStr += " AND (1=0 ";
				for (int i = 0; i < includeList.length; i++)
				{
					resultStr += " OR " + includeExcludeColumn + " LIKE '"
							+ quoteSqlLiteral(includeList[i]) + "'";
				}
				resultStr += ") ";
			}
			srcStr = srcStr.substring(result
					+ "@MULTIPLE_INCLUDE_LIST".length()); // continue after '@MULTIPLE_INCLUDE_LIST'
			result = srcStr
					.indexOf("@MULTIPLE_INCLUDE_LIST");
		}

		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;

		result = srcStr.indexOf("@MULTIPLE_EXCLUDE_LIST");
		resultStr = "";
		while (-1 != result) // while find('@MULTIPLE_EXCLUDE_LIST',resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			// Excludes need no group: each entry adds one AND NOT LIKE condition after the
			// always-true start.
			resultStr += " 1=1 "; // temporary to ease following ands
			for (int i = 0; i < excludeList.length; i++)
			{
				resultStr += " AND " + includeExcludeColumn + " NOT LIKE '"
						+ quoteSqlLiteral(excludeList[i]) + "'";
			}
			srcStr = srcStr.substring(result
					+ "@MULTIPLE_EXCLUDE_LIST".length()); // continue after '@MULTIPLE_EXCLUDE_LIST'

			result = srcStr
					.indexOf("@MULTIPLE_EXCLUDE_LIST");
		}
		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;

		return srcStr;
	}

 // replaceMultipleLists Function

	private String replaceMultipleDollarLists(String srcStr)
	{
		// Parse string for occurances of the include list process parameter
		// replace with list of attribute according to the predefined convention
		int result = srcStr.indexOf("$MULTIPLE_INCLUDE_LIST");
		// $ form of replaceMultipleLists, with the same 1=1 and 1=0 framing and quoting.
		String resultStr = "";
		while (-1 != result) // while find('$MULTIPLE_INCLUDE_LIST',resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			resultStr += " 1=1 "; // temporary to avoid continous 'or' clauses

			if (0 < includeList.length)
			{
				resultStr += " AND (1=0 ";
				for (int i = 0; i < includeList.length; i++)
				{
					resultStr += " OR " + includeExcludeColumn + " LIKE '"
							+ quoteSqlLiteral(includeList[i]) + "'";
				}
				resultStr += ") ";
			}
			srcStr = srcStr.substring(result
					+ "$MULTIPLE_INCLUDE_LIST"
							.length()); // continue after '$MULTIPLE_INCLUDE_LIST'
			result = srcStr
					.indexOf("$MULTIPLE_INCLUDE_LIST");
		}

		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;

		result = srcStr.indexOf("$MULTIPLE_EXCLUDE_LIST");
		resultStr = "";
		while (-1 != result) // while find('$MULTIPLE_EXCLUDE_LIST',resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			resultStr += " 1=1 "; // temporary to ease following ands
			for (int i = 0; i < excludeList.length; i++)
			{
				resultStr += " AND " + includeExcludeColumn + " NOT LIKE '"
						+ quoteSqlLiteral(excludeList[i]) + "'";
			}
			srcStr = srcStr.substring(result
					+ "$MULTIPLE_EXCLUDE_LIST".length()); // continue after '$MULTIPLE_EXCLUDE_LIST'

			result = srcStr.indexOf("$MULTIPLE_EXCLUDE_LIST");
		}
		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;
		return srcStr;
	}

 // replaceMultipleDollarLists Function

	private static String quoteSqlLiteral(String value)
	{
		// Doubles each single quote so the pattern stays inside its SQL literal; for example
		// O'Neil becomes O''Neil. A null value stays null.
		return (value == null) ? null : value.replace("'", "''");
	}


	private String getString(String[] srcStr)
	{
		// Joins the entries with ';', the same separator GetMaskList splits on; for example
		// {"a","b"} becomes "a;b" and an empty array becomes "".
		String result = "";
		for (int i = 0; i < srcStr.length; i++)
		{
			if (0 == i)
				result = result + srcStr[i];
			else
				result = result + ";" + srcStr[i];
		}
		return result;
	}


	public String sampleIndicatorByApiForAgentStats()
	{
		// Sets the time, range and converted API itself, because this entry point does not go
		// through execute; sampleReason is left unchanged.
		setActualSampleTime(Util.getI3CommonTime());
		setSamplingRange();
		prepareApis();

		// The return code is ignored; only the contents of currResultTable after the call decide
		// the result.
		sampleIndicatorByApi();

		// Returns the first cell of the first row that has cells, or "1" when there is no such
		// row.
		if (currResultTable != null && currResultTable.length > 0)
		{
			for (int i = 0; i < currResultTable.length; i++)
			{
				if (currResultTable[i].length > 0)
					return currResultTable[i][0];
			}
		}
		return "1";
	}


	/**
	 * Sample endpoints according to api
	 * 
	 * @return the result flag (ok,failure,timeout etc..)
	 */
	private int sampleIndicatorByApi()
	{
		// /////////////////////////////////////////////////////
		// converts the api to the correct xml
		// /////////////////////////////////////////////////////
		String xmlOut = getConvertedApi();
		System.out.println("--in sampleindicatorbyapi xmlout is " + xmlOut);
		Document xmlDoc;
		// One-element array passed to the send call, which leaves a status in element 0;
		// raiseCommSamplingFailure reads that status to choose the failure kind.
		int[] sendRecieveFlags = new int[]
		{ 0 };

		if (m_logger.finerActive())
		{
			m_logger.finer("3520133:" + samplerName
					+ ":Sending sample api xml:" + xmlOut);
		}

		/*
		 * We first try to communicate with the product if the product port is
		 * zero we get the port from the controller
		 */
		if (0 == parentNode.nodeProductPort)
		{
			// A product port of 0 is first looked up from the product name. If the lookup fails it
			// is only logged, and the send below still goes ahead with port 0.
			try
			{
				if (m_logger.finerActive())
				{
					m_logger.finer("3520134:" + samplerName
							+ ":product port is 0. Get new port data ");
				}
				// The port found is stored on the shared node, so every indicator of that node
				// uses it from now on.
				parentNode.nodeProductPort = Util
						.getProductPort(parentNode.nodeProduct);
				if (m_logger.finerActive())
				{
					m_logger.finer("3520135:" + samplerName
							+ ":new port recieved for product-"
							+ parentNode.nodeProduct + " is-"
							+ parentNode.nodeProductPort);
				}
			} catch (CommunicationException e)
			{
				m_logger.log(2, "3520136", new Object[]{samplerName, parentNode.nodeProduct}, 
						parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			}
		}

		/* Send the xml to the product in order to get the metric*/
		xmlDoc = Util.sendAndRecieveXml(messageCode, parentNode.pulsePointServer,
				parentNode.nodeProductPort, xmlOut, getLoadConfig()
						.getTimeout(), parentNode.nodeProduct, sendRecieveFlags);
		// Port used for the first attempt, kept to tell whether the lookup after a failure found a
		// different port.
		int sentPort=parentNode.nodeProductPort;
        /*If we did not receive xml doc from the sendAndReceive --- Meaning failure 
         * get the product port again and, if it changed, try to perform the operation again.
         * If the port did not change, or the second attempt fails too,
         * raise a sampling failure and stop sampling*/
		if (xmlDoc == null)
		{
			
			try
			{
				if (m_logger.finerActive())
				{
					m_logger.finer("3520137:" + samplerName
							+ ":Received no xml as reply.Getting new port data after failed attempt");
				}
				// After a failed exchange the port is looked up again, since the product may now
				// listen somewhere else.
				parentNode.nodeProductPort = Util
						.getProductPort(parentNode.nodeProduct);
				if (m_logger.finerActive())
				{
					m_logger.finer("3520138:" + samplerName
							+ ":new port recieved for product-("
							+ parentNode.nodeProduct + ") is-("
							+ parentNode.nodeProductPort + ")");
				}
			}
			catch (CommunicationException e)
			{
				m_logger.log(4, "3520139", new Object[]{samplerName, parentNode.nodeProduct}, 
						parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			}
			// A retry is worth doing only if the port changed. For example, a send to 7000 that
			// fails, followed by a lookup returning 7000, ends here with 201; a lookup returning
			// 7001 leads to one retry on 7001.
			if(sentPort==parentNode.nodeProductPort)
			{
				m_logger.log(4, "3520141", new Object[]{samplerName, messageCode, parentNode.nodeProduct,
						Util.getProductName(parentNode.nodeProduct),Util.getProductName(parentNode.nodeProduct)}, 
						parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
				
				raiseCommSamplingFailure(sendRecieveFlags[0]);
				return 201;
				
			}         
			// Only one retry is made; a second empty reply also ends with 201 and a communication
			// failure.
			xmlDoc = Util.sendAndRecieveXml(messageCode, parentNode.pulsePointServer,
					parentNode.nodeProductPort, xmlOut, getLoadConfig()
							.getTimeout(), parentNode.nodeProduct, sendRecieveFlags);
			if (xmlDoc == null)
			{
				m_logger.log(4, "3520140", new Object[]{samplerName,
						parentNode.nodeProduct, messageCode}, parentNode.nodeInstance,
						parentNode.nodeTechnologyId, null);
				raiseCommSamplingFailure(sendRecieveFlags[0]);
				return 201;
			}
		}


		// If no error has occured process the returned XML
		return processXMLIntoRT(xmlDoc);
	}


	/**
	 * @param errorCode
	 *            the communication flag returned by the send and receive
	 */
	private void raiseCommSamplingFailure(int errorCode)
	{
		// Turns the send status into a failure record: 1 gives TIMEOUT_ERROR, 3 gives
		// XML_DOCUMENT_ERROR, and any other value gives COMMUNICATION_ERROR. execute also passes 1
		// when the reporter is not active.
		switch (errorCode)
		{
		case 1:

			// Create the failure value
			setSamplingFailure(SamplingFailure.createSamplingFailure(this,
					"TIMEOUT_ERROR",
					"Metric sampling has failed (interuppted) "
							+ "due to a communication timeout to the sampled product "
							+ ", after sending request to " + "message-code:("
							+ messageCode + "), " + "server:("
							+ parentNode.pulsePointServer + "), "
							+ "timeout:(" + getLoadConfig().getTimeout() + "), " + "product:("
							+ parentNode.nodeProduct + ")"));

			break;
		case 3:

			// Create the failure value
			setSamplingFailure(SamplingFailure
					.createSamplingFailure(
							this,
							"XML_DOCUMENT_ERROR",
							"Unable to build returned response "
									+ "from sampled product after sending request to "
									+ "message-code:(" + messageCode + "), "
									+ "server:(" + parentNode.pulsePointServer
									+ "), "
									+ "timeout:(" + getLoadConfig().getTimeout() + "), "
									+ "product:(" + parentNode.nodeProduct + ")"
									+ ".\nRefer to the log file to see the "
									+ "incomming XML from the product"));

			break;
		default:

			// Create the failure value
			setSamplingFailure(SamplingFailure.createSamplingFailure(this,
					"COMMUNICATION_ERROR",
					"No Input was returned from the communication "
							+ "because of an unknown error, after sending request "
							+ "to message-code:(" + messageCode + "), "
							+ "server:(" + parentNode.pulsePointServer + "), "
							+ "timeout:(" + getLoadConfig().getTimeout() + "), " + "product:("
							+ parentNode.nodeProduct + ")"));
			break;
		}
	}


	/**
	 * @param xmlDoc
	 */
	private int processXMLIntoRT(Document xmlDoc)
	{
		// Convert to xml in order to initiate parsing
		String xmlIn = null;
		// Converts a product reply into currResultTable and, for COMBINED processing, paramHash.
		// Returns 0 on success or allowed no-data, 203 on a reported error, 110 on an empty cell
		// the metric may not have, or 204 on an exception.
		xmlIn = (new XMLOutputter()).outputString(xmlDoc);

		// Log the debug info if needed
		if (m_logger.finerActive())
		{
			m_logger.finer("3520142:" + samplerName
					+ ":Recieved xml reply from sample by api :" + xmlIn);
		}
		try
		{
			// Get the root element in order to iterate
			Element xmlRootElement = xmlDoc.getRootElement();

			// Holds the current string
			Vector<String> stringVec = new Vector<String>();

			// Holds the current line
			Vector<String[]> linesVec = new Vector<String[]>();

			// Hold the value of the rowset counter
			int rowsetCounter = 0;

			// check the reply for errors reported by the product
			if (true == checkForXmlErrors(xmlRootElement,
					xmlIn))
			{
				// An allowed no-data reply is a success that leaves the table null.
				if (noDataFound)
					return 0;
				return 203;
			}

			Element xmlRowsetsElement = xmlRootElement;

			// Create the list of rowsets
			List<?> xmlRowsetList = xmlRowsetsElement
					.getChildren("rowset");
			// A reply without rowsets is also treated as no data.
			if (xmlRowsetList.size() == 0)
			{
				// No Parameters was returned. Terminate the function
				currResultTable = (String[][]) null;
				return 0;
			}

			// In COMBINED replies, the id of the first rowset decides where the totals are. An id
			// starting with PU-ROWSET means the table comes first and the totals are at index 1.
			// PU-TOTAL or any other id means the totals are at index 0 and the table at index 1.
			if (processingType.equals("COMBINED")) // handle Totals at the beginning
			{
				// get pu-totals rowset
				Element xmlRowsetElement = (Element) xmlRowsetList.get(0);
				String pulseTag = xmlRowsetElement
						.getAttributeValue("id");
				if (EnhancedString.upper(pulseTag).startsWith(
						"PU-TOTAL"))
				{
					rowsetCounter = 0;
				}
				else if (EnhancedString.upper(pulseTag).startsWith(
						"PU-ROWSET"))
				{
					rowsetCounter = 1;
				}
				else
				{
					rowsetCounter = 0;
				}

				xmlRowsetElement = (Element) xmlRowsetList.get(rowsetCounter);
				if (true == checkForXmlErrors(xmlRowsetElement,
						xmlIn))
				{
					if (noDataFound)
						return 0;
					return 203;
				}

				// Extract the value list
				List<?> xmlRowList = xmlRowsetElement.getChildren("row");

				// read the total values
				paramHash = new Hashtable<String, String>();

				// iterate on all the lines returend as result
				for (int i = 0; i < xmlRowList.size(); i++)
				{
					// Get the current line into a vector
					Element xmlRowElement = (Element) xmlRowList.get(i);
					// All rows of the totals rowset are read, so a name that appears in a later
					// row overwrites the earlier value.
					List<?> xmlItemsList = xmlRowElement.getChildren();

					// iterate on all the items in the current line
					for (int j = 0; j < xmlItemsList.size(); j++)
					{
						Element xmlItemElement = (Element) xmlItemsList.get(j);
						String textValue;
						// Extract the current line item
						textValue = xmlItemElement.getText();
						// put into hashtable
						paramHash.put(xmlItemElement.getName().replace('-','_'), textValue);
					}
				}
				// The table is read from whichever of the first two rowsets did not hold the
				// totals.
				if (0 == rowsetCounter)
					rowsetCounter = 1;
				else
					rowsetCounter = 0;
			}

			Element xmlRowsetElement = (Element) xmlRowsetList.get(rowsetCounter);
			if (xmlRowsetElement == null)
			{
				// Create a null parameter list
				currResultTable = (String[][]) null;

				return 0;
			}
			if (true == checkForXmlErrors(xmlRowsetElement,
					xmlIn))
			{
				if (noDataFound)
					return 0;
				return 203;
			}
			// Extract the value list, iterate on all the lines returend as
			// result
			List<?> xmlRowList = xmlRowsetElement.getChildren("row");
			// Rowsets past the end throw, which the catch turns into 204.
			for (int i = 0; i < xmlRowList.size(); i++)
			{
				// Init the string vector
				stringVec.removeAllElements();
				// Get the current line into a vector
				Element xmlRowElement = (Element) xmlRowList.get(i);
				List<?> xmlItemsList = xmlRowElement.getChildren();

				// iterate on all the items in the current line
				for (int j = 0; j < xmlItemsList.size(); j++)
				{
					// Extract the current line item
					Element xmlItemElement = (Element) xmlItemsList.get(j);
					String textValue;

					textValue = xmlItemElement.getText();
					// Empty cells are checked only in the table rows, not in the totals rows.
					if (textValue.equals(""))
					{
						if (allowNoDataFound == false)
						{
							return 110;
						}
						else
						{
							// When no-data is allowed, an empty cell counts as zero instead of
							// failing the sample with 110.
							textValue = "0";
						}
					} // if (textValue.equals("")))

					// Add the current value
					stringVec.addElement(textValue);
				}// for (j=0; j<xmlItemsList.size(); j++)

				// Fill the line in its dimensions
				int elements = stringVec.size();
				String[] line = new String[elements];
				for (int j = 0; j < elements; j++)
				{
					line[j] = stringVec.elementAt(j);
				}

				// Add this line to the lines vector
				linesVec.addElement(line);
			} // for (i=0; i<xmlRowList.size(); i++)

			// >>> Build the result table <<<
			int elements = linesVec.size();
			// Zero rows leave the table null, which processing treats as no data.
			if (0 < elements)
			{
				currResultTable = new String[elements][];
				// Build the current array
				for (int i = 0; i < elements; i++)
				{
					currResultTable[i] = linesVec.elementAt(i);
					System.out.println("current tresult table currResultTable[" + i + "] = " + currResultTable[i][0].toString());
				}
			}
			else
			{
				currResultTable = (String[][]) null;
			}

			// Processing of the table happens later in processResults; this method only stores it.
			return 0;
		} catch (Exception e)
		{
			m_logger.log(2, 
					"3520143", new Object[]{samplerName}, parentNode.nodeInstance,
					parentNode.nodeTechnologyId , e);
			return 204;
		} // catch (Exception e)
	}

 
    
    /**
     * Checks the given element for an error child, sets xmlErrorCode and noDataFound, and records
     * a SamplingFailure for real errors. Returns true when an error child is present, even if it
     * is an allowed no-data code. Callers then return 0 if noDataFound is set, and 203 otherwise.
     * The reply is passed as text only for logging.
     */
    public boolean checkForXmlErrors(Element parentElement, String xmlIn) {
		// Both outputs are reset first, so a value left from an earlier rowset or sample cannot
		// leak into this check.
		noDataFound = false;// It might be only to return no data, but was set
		// to nodata previously
		xmlErrorCode = 0; // 0 is no error
		Element xmlErrorElement = null;
		// Only a direct child named error is examined.
		xmlErrorElement = parentElement.getChild("error");
		if (null == xmlErrorElement) {
			if (m_logger.finerActive()) {
				m_logger
				.finer("3520144"
						+ ":" + samplerName+
						":"
						+"Info - not mandatory tag \"error\" was not found when reading xml coming from product. Received " + " xml:"
						+ xmlIn);
			}
			xmlErrorCode = 0; // No error
			return false;
		}
		try {
			Element xmlCodeElement = xmlErrorElement.getChild("code");
			// An error without a code child is counted as unknown (204) and recorded as an
			// XML_RESPOND failure.
			if (null == xmlCodeElement) {
				// Log msg "3520145: in <metric name>: xml don't contain
				// mandatory tag \"code\" inside \" error\" tag. Received xml is:
				// <received xml string>"
				m_logger.log(4, "3520145", new Object[] {
						 samplerName, xmlIn }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
				noDataFound = false;
				xmlErrorCode = 204; // unknown error
				setSamplingFailure( SamplingFailure.createSamplingFailure(this, "XML_RESPOND", 
						new StringBuffer()
						.append("XML 'error' tag has return without a child 'code' XML tag.")
						.append("\nIncoming XML:").append(xmlIn)
						.append("\nSent XML to product:").append(convertedApi).toString()));
				return true;
			}
			// A code that is not a number throws, and the catch below treats it as unknown (204).
			int errorCode = Integer.parseInt(xmlCodeElement.getText());
			switch (errorCode) {
			case 0: // No error
				xmlErrorCode = 0;
				return false;
			// 110, 1591 and 2010 all count as no data and set xmlErrorCode 110. If the metric
			// allows no data, only noDataFound is set and no failure is recorded; otherwise it is
			// logged and recorded as a failure.
			case 110: // One of
			case 1591: // the "NO DATA" codes
			case 2010:
				if (true == allowNoDataFound) {
					// Do nothing, it is allowed. Just return true
					// to indicate that the are errors.
					noDataFound = true;
				} else {
					// not allowed to return this error. Log it
					if (m_logger.finerActive()) {
						m_logger
						.log(4, "3520146",new Object[] {
								samplerName, xmlIn }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
						
					} else {
						m_logger.log(4, "3520254",new Object[] {
								samplerName  }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
						
					}
					noDataFound = false;
					
					// build SamplingFalure object
					setSamplingFailure( SamplingFailure.createSamplingFailure(this, "XML_RESPOND", 
							new StringBuffer()
							.append("No Data Found error code has return from " +
									"product while it isn't allowed to return no data for that metric.")
							.append("\nIncoming XML:").append(xmlIn)
							.append("\nSent XML to product:").append(convertedApi).toString()));
				}
				// The result is true either way, so callers rely on noDataFound to tell an allowed
				// case from a failure.
				xmlErrorCode = 110; // No data found error
				return true;
			case 3100: // 3100 means the entity is not collected,
			case 6113: // 6113 means "Replication not installed"
				if (errorCode == 3100)
					m_logger.log(4, "3520246",new Object[] { samplerName  }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
				else
					m_logger.log(4, "3520247",new Object[] { samplerName  }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
				// Codes 3100 and 6113 clear isEntityCollected, which stops all later sampling and
				// scheduling of this indicator until it is set again.
				setIsEntityCollected(false) ;
				// Code 209 keeps this failure from marking the product as unavailable in
				// notifySampleResult.
				xmlErrorCode = 209;
				Element xmlDescriptionElement = xmlErrorElement.getChild("description");

				if (null == xmlDescriptionElement) {
					//                  "3520148: Error to report from <Sampler name>. \nNo error code's description avalilbe in this note to report from product for error:\n<error code number> 
					// received xml is:\n <Received xml string>"
					if (m_logger.finerActive()) {
						m_logger.log(4, "3520148",new Object[] {
								samplerName, xmlCodeElement.getText(),
								xmlIn }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					} else {
						m_logger.log(4, "3520255",new Object[] {
							samplerName, xmlCodeElement.getText() }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					}
				} else {
					// 3520149: * Error from product (try to replicate by
					//  MTTEST, the value to use is the product error code and
					//  not the description): \"<description>\" for <Sampler name>. Error code is <errorCode>. Received error xml:<Received XML String>"
					//  getText method will return the description content
					if (m_logger.finerActive()) {
						m_logger.log(4, "3520149",new Object[] {
								samplerName, xmlDescriptionElement.getText(),
								xmlCodeElement.getText(), xmlIn }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					} else {
						m_logger.log(4, "3520256",new Object[] {
								samplerName, xmlDescriptionElement.getText(),
								xmlCodeElement.getText() }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					}
				}
				noDataFound = false;
				
				// set sampling failure Exception object
				if (errorCode == 3100) {
					setSamplingFailure( SamplingFailure.createSamplingFailure(this, "XML_RESPOND", 
							new StringBuffer()
							.append("Entity is not collected for this metric.")
							.append("\nIncoming XML:").append(xmlIn)
							.append("\nSent XML to product:").append(convertedApi).toString()));
				} else { // it is 6113
					setSamplingFailure( SamplingFailure.createSamplingFailure(this, "XML_RESPOND", 
							new StringBuffer()
							.append("Replication not installed.")
							.append("\nIncoming XML:").append(xmlIn)
							.append("\nSent XML to product:").append(convertedApi).toString()));
				}
				return true;
			// Any other code is logged together with the name=value pairs of its parameters
			// element and recorded as an unknown error (204).
			default: // not handled XML error. Log it.
				String parametersString = new String("Parameters:\n"); // holds the parameters elements. It is used in case of error.
				// expected format:
				// <error>
				// <code>1379></code>
				// <description>Validate SSH connectivity error</description>
				// <parameters>
				// <parameter name="Refno" value=""/>
				// </parameters>
				// </error>
				Element xmlParametersElement = xmlErrorElement.getChild("parameters");
				// A missing parameters element is normal and adds a "No parameters" line.
				if (null == xmlParametersElement) {
					// This is OK. There is no parameters element.
					parametersString = new StringBuffer().append(parametersString).append("\tNo parameters.\n").toString();
				} else {
					List<?> parameters = xmlParametersElement.getChildren("parameter");
					Iterator<?> it = parameters.iterator();
					while (it.hasNext()) {
						Element parameterElement = (Element) it.next();
						Attribute nameAttribute = parameterElement.getAttribute("name");
						Attribute valueAttribute = parameterElement.getAttribute("value");
						// A parameter lacking its name or value attribute is left out of the text.
						if (nameAttribute != null && valueAttribute != null) {
							parametersString = new StringBuffer().append(parametersString).append("\t").append(nameAttribute.getValue()).append("=")
							.append(valueAttribute.getValue()).append("\n").toString();
						}
					}
				}

				Element xmlDescriptionElement2 = xmlErrorElement.getChild("description");
				if (null == xmlDescriptionElement2) {
					// 3520150: Error to report from <Sampler name>. \nNo error
					// code's description available in this note to report from
					// product for error:\n<error code number>.\nAdditional
					// information: \n<paramtere strings>.\nError was received for incoming XML:\n <Received xml string>
					if (m_logger.finerActive()) {
						m_logger.log(4, "3520150",new Object[] {
								samplerName, xmlCodeElement.getText(),
								parametersString, xmlIn }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					} else {
						m_logger.log(4, "3520257",new Object[] {
								samplerName, xmlCodeElement.getText(),
								parametersString }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					}
				} else {
				// 3520151: * Error from product (try to replicate by MTTEST,
				// the value to use is the product error code and not the
				// description): \'<Error description\' for <Sampler name>.
				// Error code is <error code number>.\nAdditional information:
				// \n<paramtere strings>.\nError was received for incoming
				// XML:\n <Received xml string>
					if (m_logger.finerActive()) {
						m_logger.log(4, "3520151",new Object[] {
								samplerName, xmlDescriptionElement2.getText(),
								xmlCodeElement.getText(), parametersString,
								xmlIn }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					} else {
						m_logger.log(4, "3520253",new Object[] {
								samplerName, xmlDescriptionElement2.getText(),
								xmlCodeElement.getText(), parametersString }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					}
				}
				// A failure is recorded for every unhandled code, including its text and the
				// request sent.
				noDataFound = false;
				
				xmlErrorCode = 204; // unknown error
				// build SamplingFailure object
				setSamplingFailure( SamplingFailure.createSamplingFailure(this, "XML_RESPOND", 
						new StringBuffer()
						.append("Unknown error code-").append(xmlCodeElement.getText())
						.append(" has returned from product.")
						.append("\nIncoming XML:").append(xmlIn)
						.append("\nSent XML to product:").append(convertedApi).toString()));
				return true;
			}
		} catch (Exception e) {
			// catch exception since if the above operations fail on xml,
			// such as parsing, it is better to try and continue the extent
			// it is possible.
			m_logger.log(4, "3520152",new Object[] {samplerName
				 }, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			// Any exception while reading the error is treated as an unknown error so that
			// sampling can go on.
			xmlErrorCode = 204; // unknown error
			noDataFound = false;
			
			// build SamplingFailure object
			setSamplingFailure( SamplingFailure.createSamplingFailure(this, "XML_RESPOND", 
					new StringBuffer()
					.append("Unknown error received while trying to check for errors.")
					.append("\nError:").append(e.getMessage())
					.append("\nSent XML to product:").append(convertedApi).toString()));
			return true;
		}
	}

    
    // 2 = red, 1 = yellow, 0 = green
    private int alertStatus(double ValueToCheck, double Warning, double Critical) {
    	// Normal thresholds: with warning 70 and critical 90, a value of 95 gives 2, 85 gives 1
    	// and 50 gives 0. Reversed thresholds: with warning 20 and critical 10, a value of 5 gives
    	// 2, 15 gives 1 and 30 gives 0. Values equal to a threshold count as reaching it.
    	int alertColor; 
		if (true == isReversedThreshold) {
			if (ValueToCheck <= Critical)
				alertColor = 2;
			else if (ValueToCheck <= Warning)
				alertColor = 1;
			else
				alertColor = 0;
		} else { // Not reversed threshold
			if (ValueToCheck >= Critical)
				alertColor = 2;
			else if (ValueToCheck >= Warning)
				alertColor = 1;
			else
				alertColor = 0;
		}
		return alertColor;
	}

    
    /*
	 * The method will look for error tag in the xml. If the error is found it
	 * will log it.
	 * @param xmlRootElement the root element that holds the response for the message.
	 * return - true if the error tag found in the xml.
	 */
	public boolean checkRecievedErrorInXml(Element xmlRootElement) {
		// Reads the error from an error child's id attribute and logs it, using a separate message
		// for 5001 and for 5002 or 21200. Returns true whenever an error child exists, and also
		// when reading it throws.
		try {
			Element xmlResponseElement = xmlRootElement.getChild("error");
			if (null == xmlResponseElement) {
				return false;
			}
			// A missing id attribute throws here and ends in the catch, which still reports an
			// error.
			int errorId = xmlResponseElement.getAttribute("id").getIntValue();
			String errorStr = xmlResponseElement.getText();
			
			
			switch (errorId) {
				case 5001: // Meaning the specified object is wrong - Parent node is gone?
					m_logger.log(2, "3520153", new Object[] {samplerName,
					new Integer(5001), errorStr }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					// Code 5001 marks the node as missing from the node list, and that flag stays
					// false.
					isNodeInNodeList = false;
					break;
				case 5002:
				case 21200:// Meaning the specified applet server is inactive;
					m_logger.log(2, "3520154", new Object[] {samplerName,
					errorStr }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					break;
				default:
					m_logger.log(2, "3520155", new Object[] {samplerName,
					new Integer(errorId), errorStr }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					break;
			}
			return true;
		} catch (Exception e) {
			// Fail to check for error
			// Log it
			m_logger.log(2, "3520156", new Object[] {samplerName
			}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			// A failure to read the error is reported as an error, never as a clean reply.
			return true;
		}
	}

    
    /**
	 * @return false in case of failure, true if success
	 */
	private boolean processResults() {
		// Chooses the processing by processingType. NONE reads values straight from the table. An
		// unrecognised type does nothing and returns true, leaving the values reset by
		// sampleIndicator: value -9999 and alert 0.
		if (!(processingType.equals("NONE")) && (processingType != null)) {
    		if (processingType.equals("FORMULA")) {
    			if (false == getFormulaProcessItemsFromRT(getFormula()))
    				return false;
    		} else if (processingType.equals("COMBINED")) {
    			if (false == getCombinedProcessItemsFromRT())
    				return false;
    		} else if (processingType.equals("PARENT_SAMPLE")) { 
    			if (false == getParentSampleProcessItemsFromRT())
    				return false;
    		} else if (processingType.equals("PARENT_SON_SAMPLE")) {
    			if (false == getParentSonSampleProcessItemsFromRT())
    				return false;
    		}
    	} else {
    		// "The indicator will be sampled as is"
    		if (false == getNoProcessItemsFromRT())
    			return false;
    	}
		// Reached only when the chosen processing succeeded.
		return true;
	}


    /**
	 * This method samples each son indicator and sets the parent's alert from
	 * the alerts of the sons.
	 * 
	 * @return true if success, false in case of failure.
	 */
	private boolean getParentSonSampleProcessItemsFromRT() {
        // Samples every son through its own fetch and processing, appends a fragment for each
        // sampled son to sampleXml, and derives the parent alert from the sons. Returns false when
        // no son sampled successfully, which includes the case where every son was skipped.
        int i = 0; // indicatorSons specific loop counter
        // Becomes false as soon as one son samples successfully; sons that are missing, skipped or
        // not collected leave it true.
        boolean allSonsFailed = true; // true as long as all sons wasn't sampled successfully.
        boolean isRedAlertFound = false;
		boolean isGreenAlertFound = false;
		boolean isYellowAlertFound = false;
		boolean isGrayAlertFound = false;
		boolean isPDTAlertFound = false;
		boolean isADTAlertFound = false;
		boolean isPCAlertFound = false;
        
        value = -9999.;
        alert = -1;
        // The parent keeps no items of its own; all detail is carried in the son fragments.
        itemListVec.removeAllElements();// remove all old items from previous sample
        sampleXml = ""; // reset xml
    	try {
    		// A son id missing from the node's list is logged and skipped, so it contributes
    		// neither a fragment nor an alert.
    		for (i = 0; i < indicatorSons.length; i++) {// Loop on the son indicator list 
    			if (parentNode.indList.containsKey(indicatorSons[i]) == false) {
    				// the son indicator is not among the list of indicators. Log it and skip
    				// to the next indicator.
    				// 3520157-in <metric name> : Son indicator <indicator Id of xpath indicator> was not found on the list of indicators of the node
    				m_logger.log(4, "3520157",new Object[] {samplerName, indicatorSons[i]}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
    			} else { // the son metric was found on the node
    				Indicator ind = parentNode.indList.get(indicatorSons[i]);
    				// Each son's failure record is reset before its sample, so an old failure does
    				// not survive a successful run.
    				ind.setSamplingFailure(SamplingFailure.createSamplingFailureWithNoData(ind));
    				
    				// A disabled son of list type is skipped entirely. A disabled son of another
    				// type is still sampled but reported green below.
    				if (ind.isEnabled() == false) {
    					if (ind.isList) {// disabled sons of list type are not sampled
    						if (m_logger.finerActive()) {
    							m_logger.finer("3520158"+":"+ samplerName +":"+"Son indicator-("+ind.indicatorId+") name-("+ind.indicatorName+") of parent indicator-("+this.indicatorId+") will NOT be sampled since it is disabled (list type).");  
    						}
    						continue; // don't send this indicator
    					} else {// not List type
    						if (m_logger.finerActive()) {
    							m_logger.finer("3520159"+":"+ samplerName +":"+"Son indicator-("+ind.indicatorId+") name-("+ind.indicatorName+") of parent indicator-("+this.indicatorId+") will be sampled despite it is disabled (NON list type)."); 
    						}
    					}
    				} // end if (Son is disabled)
										
					// If we arrived here then we can sample son
					if( false == ind.isEntityCollected) {
						if (m_logger.finerActive()) {
							m_logger.finer("3520160"+":"+ samplerName +":"+"Entity is not collected/replication not installed. Son indicator-("+ind.indicatorId+"). it will not be sampled");
						} 
					} else {
						// The son runs the full sampleIndicator, including its own avoid check,
						// fetch from its API prepared by prepareSonsApis, processing and
						// notification. A son that fails still gets a fragment, carrying alert -1.
						if (false == ind.sampleIndicator()) {
							// An error occurred, and got logged in the sampling of the individual node.
							// Logging it once more.
	    					m_logger.log(4, "3520161", new Object[] {samplerName, ind.indicatorName,ind.indicatorId, ind.indicatorName, ind.indicatorId}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
						
						} else {
							allSonsFailed = false;
						}
						// The forced green comes after sampling, so the fragment shows 0 even
						// though the son's real result was computed.
						if (ind.isEnabled() == false) {
							// Set the son's alert to 0 - Green.
		    				if (m_logger.finerActive()) {
		    					m_logger.finer("3520162"+":"+ samplerName +"The Alert of son indicator-("+ind.indicatorId+") name-("+ind.indicatorName+") of parent indicator-("+this.indicatorId+") will be set to Green (0) since the metric is disabled.\nThe real alert is "+ind.alert+".\nIt was sampled despite it is disabled (NON list type).");
		    				}
		    				ind.alert = 0;
    					}
						// The fragment is appended whether the son succeeded or not.
						sampleXml = sampleXml + XmlMessage.buildSendSampleWithoutHeaderXml(ind);
						
						// Alerts status range from -5 to 2
						if (!Util.supportGrayReson)
						{
							// Without gray support, the parent takes the highest son alert.
							// Starting from -1, sons with alerts 0, 2 and -1 give 2.
							if (ind.alert > alert)
								alert =  ind.alert; // pick highest alert
						}
						else
						{
							// With gray support, each kind of son alert is only noted here, and
							// the priority order below picks the parent alert.
							switch(ind.alert){
							case 2: // red
								isRedAlertFound = true;
								break;
							case 1: // yellow
								isYellowAlertFound = true;
								break;	
							case 0: // green
								isGreenAlertFound = true;
								break;	
							case -1: // gray
								isGrayAlertFound = true;
								break;	
							case -3: // PDT
								isPDTAlertFound = true;
								break;	
							case -4: // ADT
								isADTAlertFound = true;
								break;
							case -5: // PC
								isPCAlertFound = true;
								break;	
							default: // Unknown alert
								// 3520243: The son metric of the parent son sample metric '<instancename>' (uniqueID ): <sample name> returned with alert value <Alert number>. PULSE only handles alert 2,1, 0,-1,-3,-4,-5.
								m_logger.log(4, "3520243", new Object[] {
				    				samplerName, ind.samplerName }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
								break;
							}
							
						}
					} // end else of if(ind.isEntityCollected)
				} // end if son instance exists in the node's indicator list
			} // end for loop of sons
			
			// Order of priority: 2, then 1, 0, -1, -5, -4, -3. For example, sons at -3 and -1 give
			// -1, and sons at -5 and -4 give -5. If no son alert was noted, the alert stays -1 and
			// an ALL_SONS_DISABLED_ERROR failure is recorded.
			if (Util.supportGrayReson) {
				if( true == isRedAlertFound ) {
    				alert = 2;
    			} else if (true == isYellowAlertFound) {
    				alert = 1;
    			} else if( true == isGreenAlertFound ) {
    				alert = 0;
    			} else if (true == isGrayAlertFound) {
    				alert = -1;
    			} else if (true == isPCAlertFound) {
    				alert = -5; 
    			} else if (true == isADTAlertFound) {
    				alert = -4; 
    			} else if (true == isPDTAlertFound) {
    				alert = -3; 
    			} else { // No son reported an alert.
    				// This failure record is what explains the gray parent alert in the message.
    				setSamplingFailure(
    						SamplingFailure.createSamplingFailure(this, "ALL_SONS_DISABLED_ERROR", 
    								"All the son metrics of parent son sample are disabled. setting gray alert"));
    				m_logger.log(4, "3520244", new Object[] { samplerName  }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
    			}
    		}
    	} catch (Exception e) {
			// Log the exception error & return that the getting the data from
			// RT has failed
			m_logger.log(2, "3520163", new Object[] { samplerName }, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			return false;
		}
		// Even with fragments appended, the parent sample fails when no son succeeded, so
		// sampleIndicator reports failure.
		if(true == allSonsFailed) 
			return false;
		
		return true;
	}

    
    /**
	 * This method processes the parent's latest results for each son indicator.
	 * The parent's Alert is set to the highest alert of the sons.
	 * 
	 * @return true
	 */
	private boolean getParentSampleProcessItemsFromRT() {
		// Sons fetch nothing here. The parent's own table and paramHash are handed to each son, so
		// every son's formula or direct processing reads the same data. Processing errors are only
		// logged, and the method always returns true.
		int i = 0; // indicatorSons specific loop counter
		boolean allSonDisabled = true;
		
		value = -9999.;
		alert = -1;
		itemListVec.removeAllElements();// remove all old items from previous sample
    	sampleXml = "";// reset xml
    	
    	try {
			// Missing and disabled list-type sons are skipped. allSonDisabled stays true only when
			// no son reaches processing.
			for (i = 0; i < indicatorSons.length; i++) {
				if (parentNode.indList.containsKey(indicatorSons[i]) == false) {
					// the son indicator is not among the list of indicators. Log it and skip
					// to the next indicator.
					// 3520164- <metric name> : Son indicator <indicator Id of xpath indicator> was not found on the list of indicators of the node 
					m_logger.log(4, "3520164", new Object[] {
							samplerName, indicatorSons[i] }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
				} else { // the son metric was found on the node
					Indicator ind = parentNode.indList
							.get(indicatorSons[i]);
					ind.setSamplingFailure(
							SamplingFailure.createSamplingFailureWithNoData(ind));
					// check if the son metric needs to be sampled
					if (ind.isEnabled() == false) {
						if (ind.isList) {
							if (m_logger.finerActive()) {
								m_logger
								.finer("3520165"
										+ ":" + samplerName
										+"Son indicator-("
										+ ind.indicatorId
										+ ") name-("
										+ ind.indicatorName
										+ ") of parent indicator-("
										+ this.indicatorId
										+ ") will NOT be sampled since it is disabled (list type).");
							}
							continue; // don't send this indicator
						} else {// not List
							if (m_logger.finerActive()) {
								m_logger
								.finer("3520166"
										+ ":" + samplerName
										+ "Son indicator-("
										+ ind.indicatorId
										+ ") name-("
										+ ind.indicatorName
										+ ") of parent indicator-("
										+ this.indicatorId
										+ ") will be sampled despite it is disabled (NON list type).");
							}
						}
					}

					// If we arrived here then we can sample son
					allSonDisabled = false;
					// Clearing the son's previous table means a son formula with oldRT gets value
					// -9999 and alert -1 from the parent's data, instead of a delta.
					ind.prevResultTable = (String[][]) null;// do not calculate
															// deltas
					ind.currResultTable = currResultTable;// take latest results
															// to decode FS NMS
															// tables
					ind.paramHash = paramHash;// take latest results to decode FS
												// NMS tables
					ind.processResults();
					// disabled sons are reported as green
					if (ind.isEnabled() == false) {
							if (m_logger.finerActive()) {
								m_logger
										.finer("3520167"
												+ ":" + samplerName
												+ " The Alert of son indicator-("
												+ ind.indicatorId
												+ ") name-("
												+ ind.indicatorName
												+ ") of parent indicator-("
												+ this.indicatorId
												+ ") will be set to Green (0) since the metric is disabled.\nThe real alert is "
												+ ind.alert
												+ ".\nIt was sampled despite it is disabled (NON list type).");
							}
						// Set after processing, so the fragment for a disabled non-list son always
						// shows green.
						ind.alert = 0;
					}
					
					// Each processed son adds one fragment, and sendSampleXml later wraps them
					// with the parent header.
					sampleXml = sampleXml
							+ XmlMessage.buildSendSampleWithoutHeaderXml(ind);

					// The comparison includes equal values, and the alert starts at -1, so a
					// single son at -1 keeps the parent at -1.
					if (ind.alert >= alert)
						alert = ind.alert; // pick highest alert
				}
			} //end for
		} catch (Exception e) {
			// Log the exception error
			m_logger.log(4, "3520168", new Object[] { samplerName },
					parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
		}
		// Only when every son was skipped is an ALL_SONS_DISABLED_ERROR failure recorded for the
		// gray parent alert.
		if ((alert == -1) && (true == allSonDisabled) ) { // all metrics are disabled. Gray alert.
			setSamplingFailure(
					SamplingFailure.createSamplingFailure(this, "ALL_SONS_DISABLED_ERROR", 
							"All the son metrics of parent son sample are disabled. setting gray alert"));
		}
		// The parent sample never fails at this stage, even when a son's processing failed.
		return true;
    }


    /**
     * Resolves the formula against the result tables and sets the item list, value and alert.
     * For a list indicator every row of the current result table is solved with the same
     * formula and added as an item; the overall alert is the highest item alert.
     *
     * @param originalFormula the formula to work with
     * @return false on failure, true otherwise
     */
    private boolean getFormulaProcessItemsFromRT(String originalFormula) {
        String newFormula;
        int currentRowIndex, resultTableItemIndex, openBraketIndex, itemValueIndex, closeBraketIndex;
        double solveValue;
        int solveAlert;

        // Every failure path below sets value -9999, alert -1 and an empty item list before
        // returning false. A missing previous table is the only exit that returns true with those
        // values.
        try {
            value = -9999;
            alert = -1;

            // check for null results
            if (currResultTable == null) {
                // No data is not a failure. A list then reports no items with alert 0, and a
                // single value reports 0 with alert 0, whether or not thresholds are reversed.
                itemListVec.removeAllElements();

                // For a list, value stays at -9999, since only the items carry values.
                if (isList)
                    alert = 0;
                else {
                    // Both branches give the same result; the reversed case only adds a finer log
                    // line.
                    if (isReversedThreshold) {
                        alert = 0;
                        value = 0;
                        if (m_logger.finerActive()) {
                            m_logger.finer("3520241:" + samplerName + " metric is with reversed threhsolds and the" +
                                    " value is set to 0 by default.");
                        }
                    } else {
                        alert = 0;
                        value = 0;
                    }
                }
                return true;
            } else {

                // In list mode one formula is solved per row, and each row becomes an Item named
                // by the columns in itemColumnsArrayList.
                if (true == isTypeList()) {
                    // this is a list Indicator and the result table is not null
                    itemListVec.removeAllElements();

                    Iterator<Integer> itemsIterator;
                    int itemColumn;
                    ArrayList<String> itemNames = new ArrayList<String>();

                    // for every row in the result table do the algebra
                    // with the same formula
                    final String copyOriginalFormula = originalFormula;
                    // Each row starts again from the unchanged formula, because the substitution
                    // below uses up originalFormula as it goes.
                    for (currentRowIndex = 0; currentRowIndex < currResultTable.length; currentRowIndex++) {
                        // bring it up all over again as this might be a change
                        itemsIterator = itemColumnsArrayList.iterator();
                        itemNames.clear();
                        // The item name parts are read from the column positions set by
                        // setItemColumnsArrayList, in that order.
                        while (itemsIterator.hasNext()) {
                            itemColumn = itemsIterator.next();
                            itemNames.add(currResultTable[currentRowIndex][itemColumn]);
                        }
                        newFormula = "";
                        originalFormula = copyOriginalFormula;
                        // In list mode the row index of newRT is ignored and the current row is
                        // used. With the formula "newRT[0][1]*100/newRT[0][2]" and the row
                        // {"disk","30","60"}, the text becomes "30*100/60".
                        resultTableItemIndex = originalFormula.indexOf("newRT");
                        while (resultTableItemIndex != -1) {
                            // we found a newRT in the executed formula
                            // so lets copy the original formula to the new
                            newFormula = newFormula + originalFormula.substring(0, resultTableItemIndex);
                            // drop the table name and the row index
                            originalFormula = originalFormula.substring(resultTableItemIndex + "newRT".length());
                            // This finds the ']' that closes the row index, which is skipped
                            // without being read.
                            openBraketIndex = originalFormula.indexOf("]");
                            if (openBraketIndex == -1) {
                                m_logger.log(2, "3520169", new Object[]{samplerName},
                                        parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                                alert = -1;
                                value = -9999;
                                itemListVec.removeAllElements();
                                return false;
                            }
                            // The column index is read by getBraketsNumber from the next [n]
                            // group, and the matching ']' is consumed after it.
                            originalFormula = originalFormula.substring(openBraketIndex + "]".length());

                            // get the column index of the value
                            itemValueIndex = getBraketsNumber(originalFormula);
                            // A column reference without a closing ']' makes the whole sample
                            // fail, leaving no items at all.
                            closeBraketIndex = originalFormula.indexOf("]");
                            if (closeBraketIndex == -1) {
                                m_logger.log(2, "3520170", new Object[]{samplerName}, parentNode.nodeInstance,
                                        parentNode.nodeTechnologyId, null);
                                alert = -1;
                                value = -9999;
                                itemListVec.removeAllElements();
                                return false;
                            }
                            originalFormula = originalFormula.substring(closeBraketIndex + "]".length());
                            // replace the reference with the cell value of the current row
                            newFormula = newFormula + currResultTable[currentRowIndex][itemValueIndex];
                            // before the old result table do the new one
                            resultTableItemIndex = originalFormula.indexOf("newRT");
                        }
                        // no more newRT so append the rest of the formula
                        newFormula = newFormula + originalFormula;
                        originalFormula = newFormula;
                        newFormula = "";
                        // next the old result table
                        // check that there is a previous result table in the first place!!!
                        resultTableItemIndex = originalFormula.indexOf("oldRT");
                        // A formula that refers to oldRT before any previous table exists, such as
                        // on the first sample, gives value -9999 and alert -1 with no items, and
                        // returns true, not failure. A formula without oldRT clears
                        // prevResultTable in the else branch below.
                        if (resultTableItemIndex != -1) {
                            if (null == prevResultTable && resultTableItemIndex != -1) {
                                value = -9999;
                                alert = -1;
                                itemListVec.removeAllElements();
                                return true;
                            }

                            // Each oldRT reference is replaced with a cell of the previous table,
                            // using the same bracket parsing as newRT.
                            while (resultTableItemIndex != -1) {
                                // we have an old result table
                                newFormula = newFormula + originalFormula.substring(0, resultTableItemIndex);

                                // drop the table name and the row index
                                originalFormula = originalFormula.substring(resultTableItemIndex + "oldRT".length());
                                openBraketIndex = originalFormula.indexOf("]");
                                if (openBraketIndex == -1) {
                                    m_logger.log(2, "3520171", new Object[]{samplerName}, parentNode.nodeInstance,
                                            parentNode.nodeTechnologyId, null);
                                    alert = -1;
                                    value = -9999;
                                    itemListVec.removeAllElements();
                                    return false;
                                }
                                originalFormula = originalFormula.substring(openBraketIndex + "]".length());
                                itemValueIndex = getBraketsNumber(originalFormula);
                                closeBraketIndex = originalFormula.indexOf("]");
                                if (closeBraketIndex == -1) {
                                    m_logger.log(2, "3520172", new Object[]{samplerName}, parentNode.nodeInstance,
                                            parentNode.nodeTechnologyId, null);
                                    alert = -1;
                                    value = -9999;
                                    itemListVec.removeAllElements();
                                    return false;
                                }
                                originalFormula = originalFormula.substring(closeBraketIndex + "]".length());
                                if (null != prevResultTable) {
                                    // In list mode, oldRT always reads row 0 of the previous
                                    // table. A column beyond that row's length is replaced with
                                    // "0" instead of failing.
                                    if (prevResultTable[0].length > itemValueIndex) {
                                        newFormula = newFormula + prevResultTable[0][itemValueIndex];
                                    } else {
                                        newFormula = newFormula + Integer.toString(0);
                                    }
                                }
                                resultTableItemIndex = originalFormula.indexOf("oldRT");
                            }
                        } else {
                            // there is no oldRT in the formula
                            // so set the previous resultTable to null
                            prevResultTable = null;
                        }
                        // concatenating  the finish of the original formula
                        newFormula = newFormula + originalFormula;

                        // now calculate the item Value and Alert
                        solveValue = KmMath.solve(newFormula);

                        // The substituted text is evaluated by KmMath.solve just above, and the
                        // result is classified with the indicator's thresholds, so every row uses
                        // the same warning and critical values.
                        solveAlert = alertStatus(solveValue, warning, critical);

                        // add the item to the item vector
                        final Item item = new Item(itemNames, solveValue, solveAlert);
                        // Items are added in result-table row order.
                        itemListVec.addElement(item);

                        // now set the overall alert to the higest item alert
                        if (solveAlert > alert)
                            alert = solveAlert;
                    }
                    // With Util.alertByAlgorithm set, item alerts are adjusted by
                    // caculateAlertsByAlgorithm. Its result does not change the return value.
                    if (Util.alertByAlgorithm) {
                        if (false == caculateAlertsByAlgorithm())
                            return true;
                    }
                    // The overall alert is the highest item alert, or -1 when the table had no
                    // rows.
                    return true;
                } // END IF LIST
                else {
                    newFormula = "";
                    // replace every newRT[row][column] reference with the current value
                    resultTableItemIndex = originalFormula.indexOf("newRT");
                    // In single-value mode both indices are read, so "newRT[0][0]-oldRT[0][0]"
                    // with a current cell of 120 and a previous cell of 100 becomes "120-100".
                    while (resultTableItemIndex != -1) {
                        newFormula = newFormula + originalFormula.substring(0, resultTableItemIndex);
                        originalFormula = originalFormula.substring(resultTableItemIndex + "newRT".length());
                        // The row index is read by getBraketsNumber. A reference without '[' gives
                        // null, which cannot be stored in an int, so the catch below fails the
                        // sample.
                        currentRowIndex = getBraketsNumber(originalFormula);
                        closeBraketIndex = originalFormula.indexOf("]");
                        if (closeBraketIndex == -1) {
                            m_logger.log(2, "3520173", new Object[]{samplerName}, parentNode.nodeInstance,
                                    parentNode.nodeTechnologyId, null);
                            alert = -1;
                            value = -9999;
                            itemListVec.removeAllElements();
                            return false;
                        }
                        originalFormula = originalFormula.substring(closeBraketIndex + "]".length());
                        itemValueIndex = getBraketsNumber(originalFormula);
                        closeBraketIndex = originalFormula.indexOf("]");
                        if (closeBraketIndex == -1) {
                            m_logger.log(2, "3520174", new Object[]{samplerName}, parentNode.nodeInstance,
                                    parentNode.nodeTechnologyId, null);
                            alert = -1;
                            value = -9999;
                            itemListVec.removeAllElements();
                            return false;
                        }
                        originalFormula = originalFormula.substring(closeBraketIndex + "]".length());
                        // now replace with the item value
                        newFormula = newFormula + currResultTable[currentRowIndex][itemValueIndex];
                        resultTableItemIndex = originalFormula.indexOf("newRT");
                    }// end of replacing item value

                    // no more newRT so append the rest of the formula
                    newFormula = newFormula + originalFormula;

                    originalFormula = newFormula;
                    newFormula = "";
                    // next the old result table
                    // check that there is a previous result table in the first place!!!
                    resultTableItemIndex = originalFormula.indexOf("oldRT");
                    // As in list mode, a missing previous table gives -9999 and alert -1 with a
                    // return of true, which is what happens on the first sample of a delta
                    // formula.
                    if (resultTableItemIndex != -1) {
                        // The second test repeats the enclosing condition and is always true here,
                        // so only the null table decides this branch.
                        if ((null == prevResultTable) && (resultTableItemIndex != -1)) {
                            value = -9999;
                            alert = -1;
                            itemListVec.removeAllElements();
                            return true;
                        }

                        while (resultTableItemIndex != -1) {
                            // we have an old result table
                            newFormula = newFormula + originalFormula.substring(0, resultTableItemIndex);

                            // drop the table name
                            originalFormula = originalFormula.substring(resultTableItemIndex + "oldRT".length());
                            currentRowIndex = getBraketsNumber(originalFormula);
                            closeBraketIndex = originalFormula.indexOf("]");
                            if (closeBraketIndex == -1) {
                                m_logger.log(2, "3520175", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                                alert = -1;
                                value = -9999;
                                itemListVec.removeAllElements();
                                return false;
                            }
                            originalFormula = originalFormula.substring(closeBraketIndex + "]".length());
                            itemValueIndex = getBraketsNumber(originalFormula);
                            closeBraketIndex = originalFormula.indexOf("]");
                            if (closeBraketIndex == -1) {
                                m_logger.log(2, "3520176", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                                alert = -1;
                                value = -9999;
                                itemListVec.removeAllElements();
                                return false;
                            }
                            originalFormula = originalFormula.substring(closeBraketIndex + "]".length());
                            // Explicit row and column indices into the previous table; an index
                            // outside it throws and ends in the catch as a failure.
                            newFormula = newFormula + prevResultTable[currentRowIndex][itemValueIndex];

                            resultTableItemIndex = originalFormula.indexOf("oldRT");
                        }
                    } else {
                        // there is no oldRT in the formula
                        // so set the previous resultTable to null
                        prevResultTable = null;
                    }

                    newFormula = newFormula + originalFormula;

                    // The value comes only from solving the formula; no minimum-value check is
                    // made here.
                    value = KmMath.solve(newFormula);
                    // Reversed thresholds apply here as well through alertStatus.
                    alert = alertStatus(value, warning, critical);

                    return true;
                }
            } // end of else new RT is not null
        } // end of try
        catch (Exception e) {
            // Any exception, such as a bad index, a non-numeric bracket or a solve error, fails
            // the sample with the standard failure values.
            m_logger.log(2, "3520177", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
            alert = -1;
            value = -9999;
            itemListVec.removeAllElements();
            return false;
        }
    }


    /**
     * Loosens item alerts for COMBINED list indicators by comparing an even share of 100 per item
     * with the thresholds. For example, 4 items give a share of 25: with critical 20 every item
     * and the overall alert become 0; with warning 20 and critical 50, yellow items become 0 and
     * the overall alert is 2 only if some item is still red.
     */
    private boolean caculateAlertsByAlgorithm() {
        try {
            // Other processing types keep their alerts unchanged.
            if (!processingType.equalsIgnoreCase("COMBINED"))
                return true;int numberOfItems = 0;
            Enumeration<Item> items;
            Item item;
            numberOfItems = itemListVec.size();
            if (0 == numberOfItems)
                return true;
            // Integer division, so 3 items give 33. The zero-item return above keeps this from
            // dividing by zero.
            final int maxBound = 100 / numberOfItems;
            // When even the share reaches the critical threshold, every item and the overall alert
            // are set to green.
            if (maxBound >= this.critical) {
                // the bound reaches the critical threshold: every alert is OK
                items = itemListVec.elements();
                while (items.hasMoreElements()) {
                    item = items.nextElement();
                    item.alert = 0;
                }
                // When only the warning threshold is reached, the overall alert is reset to 0 and
                // raised to 2 only by a remaining red item. When neither is reached, nothing
                // changes.
                alert = 0;
            } else if (maxBound >= warning) {
                // run over all the items, and set warning to be OK
                alert = 0;
                // Warnings are cleared item by item, and any item still above 0 must be red, which
                // raises the overall alert to 2.
                items = itemListVec.elements();
                while (items.hasMoreElements()) {
                    item = items.nextElement();
                    if (item.alert == 1)
                        item.alert = 0;
                    if (item.alert > 0)
                        alert = 2;
                }
            }
            return true;
        } catch (Exception e) {
            m_logger.log(2, "3520178", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
            return false;
        }
    }


    /**
     * Reads the number between the first '[' and the first ']' of the text; for example "[3] + x"
     * gives 3. Without a '[' it logs and returns null. Callers store the result in an int, so
     * null, a missing ']' or non-numeric text all end in the caller's catch as a failed
     * processing.
     */
    private Integer getBraketsNumber(final String srcStr) {
        int bracketsIndex = 0;
        String strBuffer;
        // Only the first '[' counts, so the text must start at the index wanted.
        bracketsIndex = srcStr.indexOf("[");
        if (bracketsIndex == -1) {
            m_logger.log(2, "3520180", new Object[]{samplerName, srcStr}, parentNode.nodeInstance,
                    parentNode.nodeTechnologyId, null);
            return null;
        } else {
            int closeBraket = srcStr.indexOf("]");
            if (bracketsIndex == -1) {
                m_logger.log(2, "3520179", new Object[]{samplerName, srcStr}, parentNode.nodeInstance,
                        parentNode.nodeTechnologyId, null);
            }
            // Spaces inside the brackets make the number unreadable.
            strBuffer = srcStr.substring(bracketsIndex + 1, closeBraket);
            return new Integer(strBuffer);
        }
    }


    private boolean getCombinedProcessItemsFromRT() {
        // Replaces each totals parameter name in the formula with its value, then processes the
        // formula like FORMULA. For example, {TOTAL=200} turns "newRT[0][1]*100/TOTAL" into
        // "newRT[0][1]*100/200".
        String formula = getFormula();
        Enumeration<String> paramList = null;
        paramList = paramHash.keys();
        while (paramList.hasMoreElements()) {
            String param = paramList.nextElement();
            // Keys are replaced as plain text wherever they appear, in the Hashtable's enumeration
            // order, which the code does not control.
            formula = replace(formula, param, paramHash.get(param));
        }

        // newRT and oldRT references are resolved only after all parameter names have been
        // replaced.
        if (false == getFormulaProcessItemsFromRT(formula))
            return false;
        return true;
    }


    // replaces the substring with the replace string in the srcStr string
    private String replace(final String srcStr, final String substring, final String replace) {
        // Replaces every non-overlapping occurrence from left to right without rescanning inserted
        // text; "a-b-a" with "a" replaced by "x" gives "x-b-x". The arguments are not changed.
        String copy_srcStr;
        copy_srcStr = srcStr;
        String duplicStr = "";

        // replace paramname with paramValue
        int duplicIndex = copy_srcStr.indexOf(substring);

        // The search continues after each match, so a replacement containing the searched text is
        // never replaced again.
        while (duplicIndex != -1) {
            duplicStr = duplicStr + copy_srcStr.substring(0, duplicIndex) + replace;
            copy_srcStr = copy_srcStr.substring(duplicIndex + substring.length());
            duplicIndex = copy_srcStr.indexOf(substring);
        }
        // Text after the last match is appended unchanged.
        duplicStr = duplicStr + copy_srcStr;
        return duplicStr;
    }


    /**
     * Processes the result table values directly, without a formula.
     * return value is true if everything went alright
     */
    private boolean getNoProcessItemsFromRT() {
        // Uses table cells directly. A list reads the value in column 1 of each row and builds its
        // name from itemColumnsArrayList; a single value reads cell [0][0]. Failures set the
        // standard failure values and return false.
        try {
            value = -9999;
            alert = -1;

            // check for null results
            if (currResultTable == null) {
                // A missing table is treated the same way as in formula processing: alert 0, with
                // value 0 for single values.
                itemListVec.removeAllElements();

                // A list without data reports no items and value -9999.
                if (isList) {
                    alert = 0;
                } else {
                    if (isReversedThreshold) {
                        alert = 0;
                        value = 0;
                        if (m_logger.finerActive()) {
                            m_logger.finer("3520242:" + samplerName + " metric is with reversed threhsolds and the" +
                                    " value is set to 0 by default.");
                        }
                    } else {
                        alert = 0;
                        value = 0;
                    }
                }
                return true;
            } // RT was null
            else {
                // Each row must have a name column and a value in column 1.
                if (true == isTypeList()) {
                    // this is a list Indicator and the result table is not null
                    itemListVec.removeAllElements();
                    Iterator<Integer> itemsIterator;
                    int itemColumn;
                    ArrayList<String> itemNames = new ArrayList<String>();
                    // The name parts are read before the row length is checked, so a name column
                    // outside the row throws and ends in the catch.
                    for (int itemIndex = 0; itemIndex < currResultTable.length; itemIndex++) {
                        itemsIterator = itemColumnsArrayList.iterator();
                        itemNames.clear();
                        while (itemsIterator.hasNext()) {
                            itemColumn = itemsIterator.next();
                            itemNames.add(currResultTable[itemIndex][itemColumn]);
                        }
                        // A row with fewer than two cells fails the whole sample, not just that
                        // row.
                        if (currResultTable[itemIndex].length < 2) {
                            m_logger.log(2, "3520181", new Object[]{samplerName}, parentNode.nodeInstance,
                                    parentNode.nodeTechnologyId, null);
                            alert = -1;
                            value = -9999;
                            itemListVec.removeAllElements();
                            return false;
                        }

                        // A null value cell also fails the whole sample.
                        if (null == currResultTable[itemIndex][1]) {
                            m_logger.log(2, "3520182", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                            alert = -1;
                            value = -9999;
                            itemListVec.removeAllElements();
                            return false;
                        } else {
                            // Cells that are not numbers throw, and so do NaN and Infinity, which
                            // are rejected explicitly, so only finite numbers become item values.
                            double currValue = Double.parseDouble(currResultTable[itemIndex][1]);
                            // Double.parseDouble accepts "NaN" and "Infinity", so this check is
                            // what keeps them out of thresholds and messages.
                            if (Double.isNaN(currValue) || Double.isInfinite(currValue)) {
                                throw new NumberFormatException("Parsed invalid metric Double special value (" + currValue + ")");
                            }
                            // The overall alert follows the highest item alert, starting from -1.
                            final int currAlert = alertStatus(currValue, warning, critical);
                            if (currAlert > alert) {
                                alert = currAlert;
                            }
                            final Item item = new Item(itemNames, currValue, currAlert);
                            itemListVec.addElement(item);
                        }
                    } // for every row
                } // IS LIST
                else { // NOT A LIST -> only the first cell is used
                    // A single value uses only the first cell of the first row; any further cells
                    // and rows are ignored.
                    value = Double.parseDouble(currResultTable[0][0]);
                    if (Double.isNaN(value) || Double.isInfinite(value)) {
                        throw new NumberFormatException("Parsed invalid metric Double special value (" + value + ")");
                    }
                    // For example, a value of 85 with warning 70 and critical 90 gives alert 1.
                    alert = alertStatus(value, warning, critical);
                }
                return true;
            } // else not null
        } // try
        catch (Exception e) {
            m_logger.log(2, "3520183", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
            alert = -1;
            value = -9999;
            itemListVec.removeAllElements();
            return false;
        }
    }


    /**
     * Only isEntityCollected decides whether to sample. A non-taskable indicator is logged but
     * still sampled. An exception while checking is logged and sampling goes ahead.
     */
    private boolean isIndicatorToBeSampled() {
        try {
            // Son indicators are normally sampled through their parent, so reaching this check for
            // one is logged as an error.
            if (!isIndicatorTaskable()) {
                m_logger.log(2, "3520184", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
            }
            // An entity marked as not collected by an earlier reply (code 3100 or 6113) is not
            // sampled.
            if (isEntityCollected)
                return true;

            m_logger.log(3, "3520185", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
            return false;
        } catch (Exception e) {
            m_logger.log(2, "3520186", new Object[]{samplerName}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
        }
        return true;
    }

	// Get the element with all settings to update: Sampler Settings, Sampler
	// Method and Sampler Generic Settings
	@SuppressWarnings("unchecked")
	public int updateIndicatorSettings(Element xmlRequestElement) {

		// Applies the settings in the request's tab elements and returns 0, or 4 when the
		// rescheduling that follows a time change fails. Parse errors in most fields are not
		// caught and leave the settings partly updated.
		int errorCode = 0;

		// Set by changes to rate, period, timing base, time type or enabled state, and in the
		// activity tab; only these lead to a reschedule.
		boolean timeSettingsHaveChange = false;
		// Held while fields change, so execute and nextScheduleTime never see a half-applied
		// update.
		synchronized (indicatorSettingsLock) {
			String tabName = null;
			String tmpValue = "";
			List<Element> xmlTabList = xmlRequestElement.getChildren("tab");

			for (int j = 0; j < xmlTabList.size(); j++) {
				Element xmlTabElement = xmlTabList.get(j);
				// Tab names are lower-cased and compared without case, except thresholds and
				// metric, which must be written exactly that way.
				tabName = EnhancedString.lower(xmlTabElement.getAttribute("name").getValue());
				// The sampling tab carries timing, data source, enablement and downtime settings.
				if (tabName.equalsIgnoreCase("sampling")) {

					Element xmlItemElement = xmlTabElement.getChild("sample_rate");

					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")) {
							// Values are minutes; for example 5 becomes 300000 ms. Empty text
							// keeps the current value.
							sampleRate =  Long.parseLong(tmpValue);
							// Overflow of the multiplication is not checked.
							sampleRate = sampleRate * 60000L;
							timeSettingsHaveChange = true;
						}
					}

					// The period is in minutes as well, and sets the length of the sampled range.
					xmlItemElement = xmlTabElement.getChild("sample_period");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")) {
							samplePeriod = Long.parseLong(tmpValue);
							samplePeriod = samplePeriod * 60000L;
							timeSettingsHaveChange = true;
						}

					}
					xmlItemElement = xmlTabElement.getChild("timing_base");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")) {
							// The timing base moves every scheduled slot and time-slice range end
							// by this many minutes.
							long tempBaseOffset = Long.parseLong(tmpValue);
							tempBaseOffset = tempBaseOffset * 60000L;
							setBaseOffset(tempBaseOffset);
							timeSettingsHaveChange = true;
						}

					}

					// time_slice maps to 1, none_time_slice to 2, and none or any other text to 3.
					// setSamplingRange uses this number to choose how to build the range.
					xmlItemElement = xmlTabElement.getChild("time_slice_metric_type");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")) {
							// The match is case-sensitive, so "TIME_SLICE" falls through to type
							// 3.
							if (tmpValue.equals("time_slice")) {
								setTimeTypeDepency(1);
							} else if (tmpValue
									.equals("none_time_slice")) {
								setTimeTypeDepency(2);
							} else if (tmpValue.equals("none")) {
								setTimeTypeDepency(3);
							} else {
								setTimeTypeDepency(3);
							}
							timeSettingsHaveChange = true;
						}

					}
					xmlItemElement = xmlTabElement.getChild("sample_using");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")) {
							// Data source, program and list type are read only when sample_using
							// is program; otherwise these children are ignored.
							if (tmpValue.equalsIgnoreCase("program")) {
								xmlItemElement = xmlTabElement.getChild("data_source");
								if (null != xmlItemElement)
									dataSource = xmlItemElement.getText();

								xmlItemElement = xmlTabElement.getChild("program");
								if (null != xmlItemElement) {
									String newApi = xmlItemElement.getText();
									setApi(newApi);
								}

								// is list
								xmlItemElement = xmlTabElement.getChild("is_list");
								if (null != xmlItemElement)
									setTypeList(xmlItemElement.getText().equalsIgnoreCase("Y"));
							} 

						}
					}

					// is enabled
					xmlItemElement = xmlTabElement.getChild("is_enabled");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")){
							// Only "Y" in any case enables; any other non-empty text disables. The
							// schedule is recalculated because isActive depends on this flag.
							isEnabled = tmpValue.equalsIgnoreCase("Y");
							timeSettingsHaveChange = true;
						}
					}

					// ignore_actual_downtime
					xmlItemElement = xmlTabElement.getChild("ignore_actual_downtime");
					if (null != xmlItemElement) {
						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						// An empty element resets the downtime handling to the default "N"; a
						// missing element keeps the current value.
						if (!tmpValue.equalsIgnoreCase(""))
							ignoreActualDownTime = tmpValue;
						else
							ignoreActualDownTime = "N";  //default
					}

					// ignore_planned_downtime
					xmlItemElement = xmlTabElement.getChild("ignore_planned_downtime");
					if (null != xmlItemElement) {
						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						// Planned downtime follows the same rule: empty text means "N".
						if (!tmpValue.equalsIgnoreCase(""))
							ignorePlannedDownTime = tmpValue;
						else
							ignorePlannedDownTime = "N"; //default
					}

					// Parents pass their downtime settings on to every son found in the node list,
					// so sons are avoided in the same way as their parent.
					if (EnhancedString.upper(indicatorType).startsWith("PARENT")) {// a parent passes its downtime settings on to all sons
						Indicator UpdInd;
						for (int i = 0; i < indicatorSons.length; i++) {
							if (!parentNode.indList.containsKey(indicatorSons[i])) {
								m_logger.log(2, "3520258", new Object[] { samplerName,
										indicatorSons[i] }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
							} else {// get the son indicator object
								UpdInd = parentNode.indList.get(indicatorSons[i]);

								// The values are copied as strings; later changes to a son's own
								// settings are overwritten by the next parent update.
								UpdInd.ignoreActualDownTime = ignoreActualDownTime;
								UpdInd.ignorePlannedDownTime = ignorePlannedDownTime;
							}
						}
					}
				}				
				// The activity tab can only change the enabled state. It is tested separately, not
				// as part of the else chain that follows.
				if (tabName.equalsIgnoreCase("activity")) {

					// is enabled
					Element xmlItemElement = null;
					xmlItemElement = xmlTabElement.getChild("is_enabled");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")) {
							isEnabled = tmpValue.equalsIgnoreCase("Y");
							timeSettingsHaveChange = true;
						}
					}
				}

				else if (tabName.equals("thresholds")) {
					// include list
					Element xmlItemElement = xmlTabElement.getChild("include_list");
					// Include patterns are split by ';' and trimmed; empty text clears the list,
					// and a missing element keeps it.
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase(""))
							includeList = GetMaskList(tmpValue);
						else
							includeList = new String[0];
					}

					// exclude list
					xmlItemElement = xmlTabElement.getChild("exclude_list");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase("")) {
							// The raw text is kept as well, for the as-is exclude token.
							excludeList = GetMaskList(tmpValue);
							origExcludeList = tmpValue;
						} else {
							excludeList = new String[0];
							origExcludeList = "";
						}

					}

					// minimum value to sample
					xmlItemElement = xmlTabElement.getChild("min_value_to_sample");
					// Empty text resets the minimum to 0.
					if (null != xmlItemElement) {
						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (!tmpValue.equalsIgnoreCase(""))
							minValueToSample = Double.parseDouble(tmpValue);
						else
							minValueToSample = 0;
					}

					// if parent item update all thresholds , similar to saving
					// a metric in the admin console.
					if (EnhancedString.upper(indicatorType).startsWith("PARENT")) {
						// Parents update their sons' thresholds from a table: the first rows
						// element, then each of its row children, matched to a son by
						// INDICATOR_ID.
						xmlItemElement = xmlTabElement.getChild("parent_metric_table");
						if (null != xmlItemElement) {
							List<Element> xmlUpdateIndicatorsList = xmlItemElement.getChildren("rows");
							// A table without a rows element throws here, and this is not caught
							// inside the method.
							Element rowList = xmlUpdateIndicatorsList.get(0);
							List<Element> rows = rowList.getChildren("row");
							Element xmlUpdateIndicatorElement;
							String id = "";
							Indicator UpdInd = null;
							for (int i = 0; i < rows.size(); i++) {
								xmlUpdateIndicatorElement = rows.get(i);
								try {
									id = xmlUpdateIndicatorElement.getChildTextTrim("INDICATOR_ID");
								} catch (Exception e) {// never expected
									m_logger.log(2, "3520187", new Object[] { samplerName }, parentNode.nodeInstance,
											parentNode.nodeTechnologyId, e);
								}
								// Rows whose id is not in the node's list are ignored without a
								// log line.
								UpdInd = parentNode.indList.get(id);
								if (null != UpdInd) {
									try {
										// Missing or non-numeric thresholds throw and are logged;
										// the fields after the failing one keep their old values
										// for that son.
										String CRITICAL_THRESHOLD = xmlUpdateIndicatorElement.getChildTextTrim("CRITICAL_THRESHOLD");
										UpdInd.critical = Double.parseDouble(CRITICAL_THRESHOLD);

										String WARNING_THRESHOLD = xmlUpdateIndicatorElement.getChildTextTrim("WARNING_THRESHOLD");
										UpdInd.warning = Double.parseDouble(WARNING_THRESHOLD);

										String IS_ENABLED = xmlUpdateIndicatorElement.getChildTextTrim("IS_ENABLED");
										// A non-null IS_ENABLED enables the son only when it
										// equals the exact text "11" and disables it otherwise; a
										// missing value leaves it unchanged.
										if (IS_ENABLED != null) {
											if (IS_ENABLED.equals("11"))
												UpdInd.isEnabled = true;
											else
												UpdInd.isEnabled = false;
										}
										// A row without INCLUDE_LIST clears the son's include list
										// instead of keeping it; the exclude list below works the
										// same way.
										String[] tmpIncludeList = new String[0];
										Element includeElement = xmlUpdateIndicatorElement.getChild("INCLUDE_LIST");
										if (null != includeElement) {

											tmpValue = "";
											tmpValue = includeElement.getText();
											if (!tmpValue.equalsIgnoreCase(""))
												tmpIncludeList = GetMaskList(tmpValue);
											else
												tmpIncludeList = new String[0];
										}
										// Each son's exclude list is replaced, but its raw exclude
										// text is not, so the as-is exclude token for a son keeps
										// its old text.
										UpdInd.includeList = tmpIncludeList;

										String[] tmpExcludeList = new String[0];
										Element excludeElement = xmlUpdateIndicatorElement.getChild("EXCLUDE_LIST");
										if (null != excludeElement) {

											tmpValue = "";
											tmpValue = excludeElement.getText();
											if (!tmpValue.equalsIgnoreCase(""))
												tmpExcludeList = GetMaskList(tmpValue);
											else
												tmpExcludeList = new String[0];
										}

										// The son also takes the parent's minimum value to sample.
										UpdInd.excludeList = tmpExcludeList;

										// min value to sample
										UpdInd.minValueToSample = minValueToSample;

									} catch (Exception e) {// never expected

										m_logger.log(2, "3520188", new Object[] { samplerName }, parentNode.nodeInstance,
												parentNode.nodeTechnologyId, e);
									}
								}
							}
						}
					} // End of Parent Handling

					else {

						// Indicators that are not parents read their own warning and severe
						// thresholds; empty text keeps the current value.
						xmlItemElement = xmlTabElement.getChild("warning_threshold");
						if (null != xmlItemElement) {

							tmpValue = "";
							tmpValue = xmlItemElement.getText();
							if (!tmpValue.equalsIgnoreCase(""))
								warning = Double.parseDouble(tmpValue);
						}

						xmlItemElement = xmlTabElement.getChild("severe_threshold");
						if (null != xmlItemElement) {

							tmpValue = "";
							tmpValue = xmlItemElement.getText();
							if (!tmpValue.equalsIgnoreCase("")){
								critical = Double.parseDouble(tmpValue);
							}
						}

					}
				}

				else if (tabName.equals("metric")) {

					// The metric tab changes name, data source, program, list flag and threshold
					// direction. Empty values are logged and the current value is kept.
					Element xmlItemElement = xmlTabElement.getChild("indicator_name");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						// An empty name is rejected with a log line naming the current one.
						if (tmpValue.equalsIgnoreCase("")) {
							m_logger.log(2, "3520248", new Object[] { samplerName, indicatorName },
									parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
						} else {
							indicatorName = tmpValue;
						}
					}

					xmlItemElement = xmlTabElement.getChild("data_source");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (tmpValue.equalsIgnoreCase("")) {
							m_logger.log(2, "3520249", new Object[] { samplerName, dataSource }, parentNode.nodeInstance,
									parentNode.nodeTechnologyId, null);
						} else {
							dataSource = tmpValue;
						}
					}

					xmlItemElement = xmlTabElement.getChild("program");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (tmpValue.equalsIgnoreCase("")) {
							m_logger.log(2, "3520250", new Object[] { samplerName, api }, parentNode.nodeInstance,
									parentNode.nodeTechnologyId, null);
						} else {
							api = tmpValue;
						}
					}
					xmlItemElement = xmlTabElement.getChild("is_list");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (tmpValue.equalsIgnoreCase("")) {
							m_logger.log(2, "3520251", new Object[] { samplerName, new Boolean(isList) }, parentNode.nodeInstance,
									parentNode.nodeTechnologyId, null);
						} else {

							// Only "Y" in any case makes the indicator a list.
							isList = tmpValue.equalsIgnoreCase("Y");
						}
					}
					xmlItemElement = xmlTabElement.getChild("reversed_threshold");
					if (null != xmlItemElement) {

						tmpValue = "";
						tmpValue = xmlItemElement.getText();
						if (tmpValue.equalsIgnoreCase("")) {
							m_logger.log(2, "3520252", new Object[] { samplerName,
									new Boolean(isReversedThreshold) }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
						} else {
							// "Y" or "true" in any case reverses thresholds; any other non-empty
							// text restores the normal direction.
							if (tmpValue.equalsIgnoreCase("Y")
									|| tmpValue.equalsIgnoreCase("true"))
								isReversedThreshold = true;
							else
								isReversedThreshold = false;
						}
					}
				}

				else if (!tabName.equals("actions")) {
					// The actions tab is accepted without effect; any other unknown tab is only
					// logged at finer level.
					if (m_logger.finerActive())
						m_logger.finer(new StringBuffer().append("3520189").append(":")
								.append(samplerName).append(
										":Recieved an unknown element tag in update indicator request:").append(
										tabName).toString());
				}
			} // end of loop on all elements in the request
		}

		// Rescheduling happens after the lock is released, so the MTS manager can call
		// nextScheduleTime, which takes the same lock.
		if (timeSettingsHaveChange) {
			if (m_logger.finerActive())
				m_logger.finer(new StringBuffer().append("3520190")
						.append(":").append(samplerName)
						.append(
								":The time settings have been change. Rescheduling the indicator")
								.toString());
			try {
				// The MTS manager is asked to recalculate the schedule through this indicator's
				// key.
				mtsManager.reschedule(indicatorKey);
			} catch (IllegalMTSOperationException e) {
				m_logger.log(2, "3520191", new Object[] { samplerName }, parentNode.nodeInstance,
						parentNode.nodeTechnologyId, e);
				// Error 4 reports that the settings were applied but the schedule was not updated.
				errorCode = 4;
			}

		}

		return errorCode;
	}


	/**
	 * Splits by ';', trims each entry and drops empty ones: "a; b;;c" gives {"a","b","c"}. Null or
	 * empty input gives an empty array.
	 */
	public String[] GetMaskList(String sList) {
		if (sList == null || sList.equals(""))
			return new String[0];

		// StringTokenizer never returns empty tokens, so the array has no empty entries.
		StringTokenizer tok = new StringTokenizer(sList, ";");
		String[] list = new String[tok.countTokens()];

		int i = 0;
		while (tok.hasMoreTokens()) {
			list[i++] = tok.nextToken().trim();
		}

		return list;
	}


	/**
	 * This method give the current red + yellow items number for this indicator.
	 */
	public int getRedYellowItemsNumber(){
		// Counts the current items with alert 1 or 2.
		Enumeration<Item> items = itemListVec.elements();

		int counter = 0;

		while (items.hasMoreElements()) {
			Item item = items.nextElement();

			// Gray and downtime alerts are all 0 or below and are not counted.
			if (item.alert > 0) { // RED and YELLOW only
				counter++;
			}
		}

		return counter;

	}


	/**
	 * Same as GetMaskList, but with the caller's delimiter characters; each character of delimiter
	 * counts as a separator on its own.
	 */
	public String[] GetMaskList(String sList, String delimiter) {
		if (sList == null || sList.equals(""))
			return new String[0];

		StringTokenizer tok = new StringTokenizer(sList, delimiter);
		String[] list = new String[tok.countTokens()];

		int i = 0;
		while (tok.hasMoreTokens()) {
			list[i++] = tok.nextToken().trim();
		}

		return list;
	}

	
	// Joins tokens enclosed in double quotes back into single arguments
	private String[] joinApostrophes(String[] tokens) {
		// Rejoins command tokens that were split on whitespace inside double quotes. {run, "my,
		// file", x} gives {run, my file, x}, and "a" gives a. Words inside a quoted group are
		// joined with single spaces. An exception from malformed tokens, such as a lone quote,
		// returns the original tokens unchanged.
		int originalSize = tokens.length;
		int index = 0;
		String[] newTokens = new String[originalSize];
		String underConstruction = "";
		boolean joining = false;
		int i = 0;
		try {
			for (; i < originalSize; i++) {
				String current = tokens[i];
				int apostrophPos = current.indexOf("\"");
				int lastapostrophPos = current.lastIndexOf("\"");
				// A token that starts with a quote either is a whole quoted word or opens a group;
				// the quotes themselves are removed.
				if (apostrophPos == 0) {
					if (lastapostrophPos == (current.length() - 1)) {
						newTokens[index++] = current.substring(1,
								(current.length() - 1));
					} else {
						joining = true;
						underConstruction = underConstruction
								+ current.substring(1, current.length()) + " ";
					}
				} else if (apostrophPos == (current.length() - 1)) {
					// A quote as the last character closes the group and emits the joined text.
					joining = false;
					underConstruction = underConstruction
							+ current.substring(0, (current.length() - 1));
					newTokens[index++] = underConstruction;
					underConstruction = "";
				} else {
					// Tokens between the opening and closing quote are gathered; other tokens pass
					// through unchanged.
					if (joining) {
						underConstruction = underConstruction
								+ current.substring(0, current.length()) + " ";
					} else {
						newTokens[index++] = current;
					}
				}
			}
		} catch (RuntimeException e) {
			// A single token made of one quote character throws inside the loop and ends here.
			m_logger.log(2, "3520192",
					new Object[] { samplerName,tokens[0] }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
			if(m_logger.finerActive()){
				String outputTokens = samplerName + " Original Tokens:\n";
				for (int counter=0;counter<tokens.length;counter++){
					outputTokens = outputTokens + "\t" + tokens[counter] + ", ";
				}
				m_logger.finer(new StringBuffer().append("3520192").append(":").append(outputTokens).toString());
			}
			// The original tokens are returned, so the command still runs, split naively.
			return tokens;
		}


		// The output is trimmed to the number of tokens actually emitted, since joined groups use
		// fewer slots.
		String[] retVal = new String[index];
		for (int c= 0;c<retVal.length;c++)
			retVal[c]=newTokens[c];

		if(m_logger.finerActive()){
			String outputTokens = samplerName + " Reformated Tokens:\n";
			for (int counter=0;counter<retVal.length;counter++){
				outputTokens = outputTokens + "\t" + retVal[counter] + ", ";
			}
			m_logger.finer(new StringBuffer().append("3520192").append(":").append(outputTokens).toString());
		}
		return retVal;
	}


	/**
	 * Returns null instead of throwing, so each caller can map a run failure to its own error
	 * code.
	 */
	private Vector<String[]> executeFile(String execFile) {
		m_logger.finer(new StringBuffer().append(samplerName).append(" execute file: ")
				.append(execFile).toString());
		Vector<String[]> outputLines = null;
		try {
			// Any failure, including a timeout reported by the command wrapper, ends in the catch.
			outputLines = executeFileWrapped(execFile);
		} catch (Exception e) {
			// Log the file that was attempted to execute
			m_logger.log(2, "3520196",
					new Object[] { samplerName,execFile }, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
		}

		return outputLines;

	}


	private Vector<String[]> executeFileWrapped(String execFile) throws Exception {
		// The command line is split on whitespace first; quoted parts are rejoined below.
		StringTokenizer tok = new StringTokenizer(execFile);
		CommandDynamicBufferStdHandles command;
		LineNumberReader reader;
		String line;
		String[] arprm = new String[tok.countTokens()];

		int i = 0;
		while (tok.hasMoreTokens()) {
			arprm[i] = tok.nextToken();
			i++;
		}

		// Needed so that a quoted argument with spaces, such as the converted API in the SQ script
		// path, reaches the command as one argument.
		arprm = joinApostrophes(arprm);


		// The command wrapper receives the program and its arguments as separate strings.
		command = new CommandDynamicBufferStdHandles(arprm);

		command.run();
		// Waits no longer than the shared command timeout from getTimeout().
		command.waitForCompletion(getTimeout());


		// Outer whitespace is trimmed, so blank leading and trailing lines give no rows.
		String result = command.getAllResult().trim();
		m_logger.finer(new StringBuffer().append(samplerName).append(
		" output of the execution:\n").append(
				result).toString());
		// Each line of the output becomes one row of the result.
		reader = new EnhancedString(result).getLineNumberReader();

		Vector<String[]> outputLines = new Vector<String[]>();

		// Rows can differ in length, because each line keeps however many fields it has.
		while ((line = reader.readLine()) != null) {// each line holds tab separated fields
			// Consecutive tabs give no empty field, so an empty cell moves the following cells one
			// column to the left.
			tok = new StringTokenizer(line, "\t");
			String[] breakedLine = new String[tok.countTokens()];
			int i1 = 0;
			while (tok.hasMoreTokens()) {
				breakedLine[i1] = tok.nextToken();
				i1++;
			}

			outputLines.addElement(breakedLine);
		}
		return outputLines;
	}


    private long getTimeout() throws PssInternalException {
        // Read once and then cached for the process. The folders of the backup file path are
        // created first, since QuickRegistry.getValueLong is given that path.
        if (m_commandTimeout == null) {
            String backupPath = "products/pulse/pulsepoint/backup/timeout.txt";
            new EnhancedFile(backupPath).createFoldersForFile();
            // The registry path matches TIMEOUT_REGISTRY.
            m_commandTimeout = Long.valueOf(QuickRegistry.getValueLong("/registry/products/alerts/pulsefocal/pulsepoint/command-timeout", backupPath));
        }
        return m_commandTimeout.longValue();
    }


    private int sampleMSSQLIndicatorStoredProcedureByScript() {
        try {
            // The instance is padded with spaces so that it becomes its own argument when the
            // command line is split.
            String instance = " " + parentNode.nodeInstance + " ";
            // Backslashes in an instance name, as in HOST\INST, become '$', giving HOST$INST.
            instance = instance.replace('\\', '$');
            // The converted API is wrapped in double quotes, and joinApostrophes rejoins it into
            // one argument.
            String xmlOut = Tags.MSSQL_STORED_PROCEDURE_EXE + " " + "products\\sql-server" + instance + "execdirect"
                    + " \"" + getConvertedApi() + "\"";

            if (m_logger.finerActive()) {
                m_logger.finer("3520197:" + samplerName + ":Sample os srcipt type by running file:" + xmlOut);
            }

            Vector<String[]> outputLines = executeFile(xmlOut);
            if (null == outputLines) {
                m_logger.log(2, "3520198", new Object[] { samplerName, xmlOut }, parentNode.nodeInstance,
                        parentNode.nodeTechnologyId, null);
                return 209;
            }
            int linesNo = outputLines.size();
            currResultTable = new String[linesNo][];

            for (int i = 0; i < linesNo; i++) {
                currResultTable[i] = outputLines.elementAt(i);
            }

            // If the output starts with 'Error' it holds no result table.
            if (linesNo == 0 || !currResultTable[0][0].startsWith("Error")) {
                // Empty output, or a first cell that does not start with "Error", counts as
                // success. Empty output leaves a table with no rows.
                return 0;
            }

            // Error output is logged as tab-separated lines and returns 209, so it is not parsed
            // as data.
            StringBuffer str = new StringBuffer();
            for (int i = 0; i < currResultTable.length; i++) {
                for (int k = 0; k < currResultTable[i].length; k++) {
                    str.append(currResultTable[i][k]);
                    str.append("\t");
                }
                str.append("\n");
            }
            m_logger.log(2, "3520199", new Object[] { samplerName, xmlOut, str },
                    parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
            // 209 has no name in getErrorCode, so the data-source log shows it as "Unknown".
            return 209;
        } catch (Exception e) {
            m_logger.log(2, "3520200", new Object[] { samplerName }, parentNode.nodeInstance,
                    parentNode.nodeTechnologyId, e);
            // 204 covers an exception while building or running the command here; a null result
            // from executeFile gives 209 above.
            return 204;
        }
    }


    /**
     * Package-level setters for the services shared by all indicators; they must be called before
     * any indicator samples or schedules.
     */
    static void setProductsControlManager(ProductsControlServices pcm) {
        productsControlManager = pcm;
    }


    static void setMTSManager(MTSServices mts) {
        mtsManager = mts;
    }


    static void setReporterManager(ReporterServices reporter) {
        reporterManager = reporter;
    }


    /**
     * Adds the indicator to the MTS scheduler, retrying a limited number of times.
     */
    public int addMeToScheduler() {
        // Non-taskable indicators, which are sons, report success without being added, because
        // their parent samples them.
        if (!isIndicatorTaskable()) {
            return 0;
        }

        int attempts = 0;
        // Adds the task with up to Util.addToMTSAttempts attempts and a pause of
        // Util.addToMTSTimeoutInterval between them. A group error returns 650 at once; other MTS
        // errors are retried.
        while (attempts < Util.addToMTSAttempts) // preform all the retries
                                                 // limited times
        {
            attempts++;
            try {
                // Add the indicator instance to the group no matter what stage
                // the indicator is in.
                mtsManager.addTask(indicatorKey, this, parentNode.nodeProduct);

                // Success on any attempt returns 0.
                return 0;
            }

            catch (IllegalGroupOperationException ex) {
                // could not add criticality group. return with a suitable
                // error.
                m_logger.log(2, "3520201", new Object[] { samplerName }, parentNode.nodeInstance,
                        parentNode.nodeTechnologyId, ex);
                // A group error is not retried, since a new attempt would meet the same group.
                return 650;
            }

            catch (IllegalMTSOperationException ex) {
                // could not add task to MTS

                if (m_logger.finerActive()) {
                    m_logger.finer(
                            "3520202:Error adding the indicator the MTS scheduler. attempt no-(" + attempts + ") from max attempts-(" + Util.addToMTSAttempts + "):",
                            ex);
                }

                // After the last failed attempt, 650 is returned without a further pause.
                if (attempts >= Util.addToMTSAttempts) {
                    m_logger.log(1, "3520203", new Object[] { samplerName, new Integer(attempts),
                            new Integer(Util.addToMTSAttempts) }, parentNode.nodeInstance,
                            parentNode.nodeTechnologyId, ex);
                    return 650;
                }

                try {
                    // Pauses before the next attempt; an interrupted pause gives up with 650.
                    Thread.sleep(Util.addToMTSTimeoutInterval);
                } catch (Exception e) {
                    m_logger.log(1, "3520204", new Object[] { samplerName, new Integer(attempts),
                            new Integer(Util.addToMTSAttempts) }, parentNode.nodeInstance,
                            parentNode.nodeTechnologyId, e);
                    return 650;
                }

            }
        }

        // Reached only when the attempt limit is below 1, so the loop never ran.
        m_logger.log(1, "3520205", new Object[] { samplerName }, parentNode.nodeInstance,
                parentNode.nodeTechnologyId, null);
        return 650;
    }


    public void buildIndicatorKey() {
        // Must be called before any scheduler call, since those all use indicatorKey, and
        // resampleAsStartup locks on it.
        indicatorKey = new IndicatorKey(parentNode.nodeId, indicatorId);
    }


    public void setSamplerName() {
        // Builds the multi-line label used in logs. It needs indicatorName, indicatorId and
        // parentNode, so call it after they are set.
        samplerName = "Metric: " + indicatorName + " (" + indicatorId + ")" + "\n" + " - Instance:      "
                + parentNode.nodeInstance
                + "\n" + " - Technology:    " + Util.getTechnologyIdName(
                        parentNode.nodeTechnologyId)
                + " (" + parentNode.nodeTechnologyId
                + ")" + "\n" + " - Product:       " + Util.getProductName(
                        parentNode.nodeProduct) + " ("
                + parentNode.nodeProduct + ")" + "\n" + " - Installation:  "
                + Util.getInstallationTypeName(parentNode.nodeType) + " ("
                + parentNode.nodeType + ")" + "\n" + " - Node ID:       " + parentNode.nodeId + "\n";

    }


    /*
     * determine the running context of the indicator: it can be at start (first sample), regular schedule or resample
     */
    private void setRunningReason() {
        // In run mode 2 the reason is left as it is, so it keeps the last value set or one copied
        // in by a parent.
        if (SamplerManager.runMode == 2) {
            return;
        }

        // The task context tells a resample apart from a normal schedule.
        TaskContext context = getContext();
        // A resample is RAS when requested by resampleAsStartup, RBD when requested by
        // resampleByDemand, and RSP otherwise. The request flags are cleared here, so each one
        // applies to a single run.
        if (context.getScheduleReason().equals("RESAMPLE")) {
            // The startup request is checked first, so if both flags are set the startup one wins
            // and the on-demand flag stays set for the next resample.
            if (true == isResampleOnStartupRequested) {
                setSampleReason("RAS");
                isResampleOnStartupRequested = false;
            }
            else if (true == isResampleByDemandCalled) {
                // RBD makes the message urgent, like RSP, but unlike RSP it does not bypass the
                // downtime and product checks.
                setSampleReason("RBD");
                isResampleByDemandCalled = false;

            }
            else {
                // Only a plain resample (RSP) skips checkAvoidSampling.
                setSampleReason("RSP");
            }
        }
        else if (actualSampleTime == -1) {
            // execute calls this before setActualSampleTime, so -1 here still means no earlier
            // sample: the first run is STR.
            setSampleReason("STR");
        }
        else {
            // Any other normal run is a scheduled sample.
            setSampleReason("SCH");
        }
    }


    private boolean isTaskTerminated() {
        TaskContext context = getContext();
        return context.getTerminateFlag();
    }


    public void execute() {

        try {
            // Raised for the whole run and lowered in finally, so readers see false again on every
            // exit path.
            isInExecuteProcessFlag = true;
            // Each run starts with a no-data failure, so a failure reported later always comes
            // from this run.
            setSamplingFailure(SamplingFailure.createSamplingFailureWithNoData(this));

            // Reason, time, range and API are set together under the settings lock so they match
            // one set of settings.
            synchronized (indicatorSettingsLock) {
                setRunningReason();
                setActualSampleTime(Util.getI3CommonTime());
                setSamplingRange();
                prepareApis();
                // The delay record is built from schedule data only for scheduled and first
                // samples; resamples get an empty record.
                if (getSampleReason().equals("SCH") || getSampleReason().equals("STR")) {
                    // It uses the slot and rate last computed by nextScheduleTime together with
                    // the actual time, for the SamplingDelay record.
                    samplingDelay = new SamplingDelay(this, calculatedNextScheduleTime, actualSampleTime, samplingRateUsedForNextScheduleTime); // save
                    // schedule
                    // time
                    // info
                } else {
                    // Resamples were not scheduled, so no expected time is recorded for them.
                    samplingDelay = new SamplingDelay(this);
                }
            }

            // A terminated task neither samples nor reports.
            if (isTaskTerminated()) {
                m_logger.finer("3520206:" + samplerName + ":Task is Terminated. Task has finished the execute");
                return;
            }

            // When the reporter is inactive no sample is taken. With finer logging on, the run
            // simply ends after a finer line.
            if (!reporterManager.isActive()) {
                if (m_logger.finerActive()) {
                    m_logger.finer("3520207:" + samplerName
                            + ":Reporter is not active (disabled or full). Task has finished the execute");
                    return;
                }
                // Without finer logging, an outage that was already reported ends the run
                // silently, except for resamples.
                if (isReporterNotActiveWasReported && !getSampleReason().equals("RSP")) {
                    return;
                }
                m_logger.log(4, "3520208", new Object[] { samplerName }, parentNode.nodeInstance,
                        parentNode.nodeTechnologyId, null);
                isReporterNotActiveWasReported = true;
                // The skipped sample is recorded with the timeout failure text (status 1).
                raiseCommSamplingFailure(1);
                return;
            }

            // The status code is not used; the results stay in this object's fields.
            checkAndSampleIndicator();
        } finally {
            // Cleared even when sampling throws.
            isInExecuteProcessFlag = false;
        }
    }


    /**
     * Sample the indicator according to its data source.
     */
    private boolean sampleIndicatorByDataSource() {
        boolean sampleResult = true;
        int errorCode = 0;
        // Chooses the fetch by dataSource, ignoring case. A nonzero code from a fetch is logged
        // with its name from getErrorCode and turns into false.
        if (dataSource.equalsIgnoreCase("API"))
        {
            // For API sources a port lookup and one retry may happen inside this call.
            errorCode = sampleIndicatorByApi();
            if (errorCode != 0) {
                m_logger.log(4, "3520209", new Object[] { samplerName, getErrorCode(errorCode) },
                        parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                sampleResult = false;
            }
        } else if (dataSource.equalsIgnoreCase("STORED_PROCEDURE")) {
            errorCode = sampleIndicatorByStoredProcedure();
            if (errorCode != 0) {
                m_logger.log(4, "3520210", new Object[] { samplerName, getErrorCode(errorCode) },
                        parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                sampleResult = false;
            }
        } else if (dataSource.equalsIgnoreCase("PW"))
        {
            errorCode = sampleIndicatorByPerformanceWarehouse();
            if (errorCode != 0) {
                m_logger.log(4, "3520211", new Object[] { samplerName, getErrorCode(errorCode) },
                        parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                sampleResult = false;
            }
        } else if (dataSource.equalsIgnoreCase("FOCAL_API")) {
            errorCode = sampleIndicatorByProductFocalApi();
            if (errorCode != 0) {
                m_logger.log(4, "3520212", new Object[] { samplerName, getErrorCode(errorCode) },
                        parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                sampleResult = false;
            }
        } else if (dataSource.equalsIgnoreCase("OS_SCRIPT")) {
            // Script sources run only when Util.allowRunProgram is set; otherwise the sample fails
            // without an error log.
            if (false == Util.allowRunProgram) {
                if (m_logger.finerActive()) {
                    m_logger.finer(
                            "3520213:" + samplerName + ":User is not allowd to run programs as os_scripts");
                }
                sampleResult = false;
            } else {
                errorCode = sampleIndicatorByScript();
                if (errorCode != 0) {
                    m_logger.log(4, "3520214", new Object[] { samplerName, getErrorCode(errorCode) },
                            parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                    sampleResult = false;
                }
            }
        } else if (dataSource.equalsIgnoreCase("NONE") || dataSource.equals("SELF"))// indicators without a data
                                                                               // source get a fixed result
        {
            // NONE, in any case, or exactly SELF needs no fetch. A list gets one row {"Point is
            // up","0"} and a single value gets "0", so processing reports green.
            if (isList) // if it is a list_indicator.
            {
                // The value "0" is in column 1, where direct list processing reads item values.
                currResultTable = new String[1][2];
                currResultTable[0][0] = "Point is up";
                currResultTable[0][1] = "0";
            } else // normal is always 0..
            {
                currResultTable = new String[1][1];
                currResultTable[0][0] = "0";
            }

        } else {
            // Any other data source fails the sample and is logged with its name.
            m_logger.log(4, "3520215", new Object[] { samplerName, dataSource }, parentNode.nodeInstance,
                    parentNode.nodeTechnologyId, null);
            sampleResult = false;
        }

        // False leads sampleIndicator to set the failure values; true goes on to processResults.
        return sampleResult;
    }


    // The son indicators should always get the same dynamic parameters (e.g. start time and end time) as the
    // parent, so the dynamic parameters are converted for them as well as for the parent.
    private void prepareApis() {
        // A PARENT_SAMPLE parent copies its timing to the sons and expands only its own API, since
        // sons process the parent's data. A PARENT_SON_SAMPLE parent copies timing and expands
        // each son's API, since every son fetches for itself, while its own API stays unexpanded.
        if (indicatorType.equals("PARENT_SAMPLE")) {
            prepareSonsApis(false);
            convertedApi = convertDynamicIndParameters(getApi());
        } else if (indicatorType.equals("PARENT_SON_SAMPLE")) {
            // Sons get the parent's range before their own APIs are expanded, so their time tokens
            // match the parent's.
            prepareSonsApis(true);
        } else {
            // Every other type expands only its own API from its current settings.
            convertedApi = convertDynamicIndParameters(getApi());
        }
    }


    private void prepareSonsApis(boolean convertSonDynamicParam) {
        // Each son found in the node list receives the parent's period, actual time, range and
        // reason. A missing son id is logged and skipped.
        for (int i = 0; i < indicatorSons.length; i++) {
            if (parentNode.indList.containsKey(indicatorSons[i])) {
                Indicator ind = parentNode.indList.get(indicatorSons[i]);
                // Only the period is copied. The son's rate, time type and base offset stay its
                // own, and its range is overwritten directly.
                ind.samplePeriod = samplePeriod;
                ind.actualSampleTime = actualSampleTime;
                ind.sampleRangeStartTime = sampleRangeStartTime;
                ind.sampleRangeEndTime = sampleRangeEndTime;
                ind.sampleReason = sampleReason;
                if (convertSonDynamicParam) {
                    // The son expands its API through prepareApis, so a son that is itself a
                    // parent also passes values to its own sons.
                    ind.prepareApis();
                }
            } else {
                m_logger.log(2, "3520216", new Object[] { samplerName, indicatorSons[i] },
                        parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
            }
        }

    }


    /**
     * Returns the next due time in milliseconds, or Long.MAX_VALUE when the indicator is inactive.
     * It records the result and the rate used for SamplingDelay.
     */
    public long nextScheduleTime() {
        synchronized (indicatorSettingsLock) {

            // Long.MAX_VALUE stands for never being due.
            long nextScheduleTimeValue = Long.MAX_VALUE;

            if (isActive()) {
                // Before the first sample, sampleOnStartup makes the task due at once; otherwise
                // the first aligned slot after now is used.
                if (actualSampleTime == -1) {
                    if (sampleOnStartup) {
                        nextScheduleTimeValue = Util.getI3CommonTime();
                    } else
                    {
                        nextScheduleTimeValue = scheduleTime(Util.getI3CommonTime());
                    }
                } else {
                    // Later slots are counted from the last actual sample time, so a late sample
                    // moves on to the following slot instead of repeating one.
                    nextScheduleTimeValue = scheduleTime(actualSampleTime);
                }
            }

            if (m_logger.finerActive()) {
                String lastActualSampleTimeStr = "NONE";
                String nextScheduleTimeValueStr = "INFINITE_TIME";
                if (actualSampleTime != -1) {
                    lastActualSampleTimeStr = new Date(actualSampleTime).toString();
                }
                if (nextScheduleTimeValue != Long.MAX_VALUE) {
                    nextScheduleTimeValueStr = new Date(nextScheduleTimeValue).toString();
                }

                m_logger.finer("3520217:Indicator " + samplerName + "The last actual sample time was "
                        + lastActualSampleTimeStr + " (" + actualSampleTime + ")" + "\n"
                        + " next scheduled time is " + nextScheduleTimeValueStr + " (" + nextScheduleTimeValue
                        + ")");
            }

            // Stored under the lock so that execute reads the time and rate that belong together.
            calculatedNextScheduleTime = nextScheduleTimeValue;
            samplingRateUsedForNextScheduleTime = sampleRate;
            return nextScheduleTimeValue;
        }
    }


    long scheduleTime(long time) {
        // Slots are aligned to Util.getStartTime() plus the base offset and availability delta.
        // With start S, offset 0, delta 0 and rate 300000, a time of S+700000 gives iteration
        // 700000/300000+1 = 3 and the slot S+900000.
        long startTimeValue = Util.getStartTime();
        long iterationSerialNumber = iterationNumber(time, startTimeValue, sampleRate);
        // The slot is always strictly after the given time, since the iteration number rounds up.
        return startTimeValue + baseOffset + (sampleRate * iterationSerialNumber) + availabilityDelta;
    }


    /**
     * Sampling rate, entity collection and the enabled flag must all allow it. Scheduling,
     * resample as startup and resample on demand all check this first.
     */
    private boolean isActive() {
        // if sample rate= 0 then the indicator will not be sampled.
        return (sampleRate != 0) && isEntityCollected && isEnabled;
    }


    /**
     * Counts whole periods from the aligned start to the time, plus one. The period must be
     * nonzero: scheduleTime is reached only through isActive, and setSamplingRange falls back to a
     * nonzero period.
     */
    long iterationNumber(long time, long startTimeValue, long safePeriod) {
        // The offsets are removed so that slot boundaries fall on start + offset + delta + k ×
        // period.
        long timePassedFromStartTimeTillNow = time - availabilityDelta - baseOffset - startTimeValue;
        // number of the next period after the time passed since startup
        long iterationNumber = (timePassedFromStartTimeTillNow / safePeriod) + 1;
        // Times before the aligned start truncate toward zero in Java, so, for example, -100 ms
        // still gives iteration 1.
        return iterationNumber;
    }


    /**
     * Sets the sampled range from timeTypeDepency. Type 1 ends at the last full slot. Types 2 and
     * 3 end at the actual sample time. All types start samplePeriod earlier. Type 3 starts the
     * planned downtime query at the actual time.
     */
    void setSamplingRange() {
        long startTimeValue;
        long iterationNumberForSampling;
        long safePeriod;
        // actualSampleTime must be set first, as execute and sampleIndicatorByApiForAgentStats
        // both do.
        switch (timeTypeDepency) {
            // Time-slice ranges end on a slot boundary even when the sample runs late.
            case 1:
                startTimeValue = Util.getStartTime();
                safePeriod = sampleRate;
                // A resample may arrive with rate 0, so the period stands in for the slot length,
                // and 15 minutes is used when both are 0.
                if (safePeriod == 0) {
                    safePeriod = samplePeriod;
                    if (safePeriod == 0) {
                        // Neither sample rate nor sample period is set: fall back to 15 minutes.
                        safePeriod = 900000;
                        m_logger.log(2, "3520218",
                                new Object[] { samplerName, new Long(900000) }, parentNode.nodeInstance,
                                parentNode.nodeTechnologyId, null);
                    } else {
                        if (m_logger.finerActive()) {
                            m_logger.finer("3520219:" + samplerName
                                    + ": The sample rate is zero.\n"
                                    + "   Probably resample action took place.\n"
                                    + "   Its sample rate will be equals to sample period value (" + samplePeriod
                                    + ")\n"
                                    + "   for calculating the sampling range.");
                        }
                    }
                }
                // number of the last finished period
                iterationNumberForSampling = iterationNumber(actualSampleTime, startTimeValue, safePeriod) - 1;
                // With start S, offset 0, rate 300000 and actual time S+700000, the iteration
                // number is 3, so the last finished slot is 2, the end is S+600000, and the start
                // is that end minus the period.
                sampleRangeEndTime = startTimeValue + baseOffset + iterationNumberForSampling * safePeriod;
                // The range spans the period, not the slot, so a period longer than the rate makes
                // ranges overlap.
                sampleRangeStartTime = sampleRangeEndTime - samplePeriod;
                pdtSampleRangeStartTime = sampleRangeStartTime;
                break;
            // Non-slice ranges end at the moment of sampling.
            case 2:
                sampleRangeEndTime = actualSampleTime;
                sampleRangeStartTime = sampleRangeEndTime - samplePeriod;
                pdtSampleRangeStartTime = sampleRangeStartTime;
                break;
            // Type 3 gives the same range as type 2 for tokens, but only the actual moment is
            // checked for planned downtime.
            case 3:
                sampleRangeEndTime = actualSampleTime;
                sampleRangeStartTime = sampleRangeEndTime - samplePeriod;
                // the start time for PDT is the actual sample time.
                pdtSampleRangeStartTime = actualSampleTime;
                // Type 3 is also what unknown time types from settings map to.
                break;
            // An unknown type leaves every range field as it was and is logged at the most severe
            // level used here.
            default:
                m_logger.log(1, "3520220", new Object[] { samplerName, new Integer(timeTypeDepency) },
                        parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                break;
        }

    }


    public boolean isIndicatorTaskable() {
        // Only indicators of type SON are left out of scheduling; all other types are tasks.
        if (indicatorType.equals("SON")) {
            if (m_logger.finerActive()) {
                m_logger.finer("3520221:" + samplerName + ":Indicator isn't taskable since it is a son indicator");
            }
            return false;
        }

        return true;

    }


    /**
     * Asks the MTS manager for an immediate run marked as a startup resample. This applies only
     * when sampling on startup is configured and the indicator is taskable and active. Returns 6
     * when the request fails, otherwise 0.
     */
    public int resampleAsStartup() {
        int errorCode = 0;
        // When the conditions fail, nothing is requested and 0 is returned.
        if (sampleOnStartup && isIndicatorTaskable() && isActive()) {
            // The flag is set before the request, so setRunningReason sees it on the resample run;
            // this requires indicatorKey to be built.
            synchronized (indicatorKey) {
                isResampleOnStartupRequested = true;
            }
            if (m_logger.finerActive()) {
                m_logger.finer("3520222:" + samplerName + ":Going to be resampled as startup");
            }
            try {
                // After a failed request the flag stays set, so a later resample would still count
                // as RAS.
                mtsManager.resample(indicatorKey);
            } catch (Exception e) {
                m_logger.log(2, "3520223", new Object[] { samplerName }, parentNode.nodeInstance,
                        parentNode.nodeTechnologyId, e);
                // Error 6 tells the caller that the startup resample was not queued.
                errorCode = 6;
            }
        }
        return errorCode;
    }


    /**
     * Returns false when the MTS manager refuses to terminate the task; the failure is logged.
     */
    public boolean removeMeFromScheduler() {
        boolean returnCode;
        try {
            // The task is told to terminate by key, and execute and sendSampleXml check the
            // terminate flag.
            mtsManager.terminate(indicatorKey);
            returnCode = true;
        } catch (IllegalMTSOperationException ex) {
            m_logger.log(2, "3520224", new Object[] { samplerName }, parentNode.nodeInstance,
                    parentNode.nodeTechnologyId, ex);
            returnCode = false;
        }
        return returnCode;
    }


    /**
     * Any type starting with PARENT, in any case, counts as a parent, which covers PARENT_SAMPLE
     * and PARENT_SON_SAMPLE.
     */
    public boolean isParentInd() {
        boolean returnCode;
        if (EnhancedString.upper(indicatorType).startsWith("PARENT")) {
            returnCode = true;
        } else {
            returnCode = false;
        }
        return returnCode;
    }


    /**
     * This method replace the "@NEXT_CONDITION_XML_INCLUDE_LIST" string with the include list and the
     * "@NEXT_CONDITION_XML_EXCLUDE_LIST" string with the exclude list.
     */

    private String replaceNextConditionXmlLists(String srcStr) {

        // Expands the next-condition tokens into chained predicates. Includes are joined with OR,
        // excludes with AND, and the last predicate has no next-condition. For example, include
        // {"A%","B%"} gives a LIKE predicate on A% with next-condition OR, followed by one on B%
        // with none. Empty lists remove the token.
        String resultStr = "";

        // Unlike the other XML list helpers, the operator spelling here is LIKE and NOTLIKE for
        // every product.
        int result = srcStr.indexOf("@NEXT_CONDITION_XML_INCLUDE_LIST");

        while (-1 != result) {
            String tempStr = new String("");
            resultStr += srcStr.substring(0, result);

            // The i+1 test below adds the joining condition to every predicate except the last.
            for (int i = 0; i < includeList.length; i++) {

                tempStr = "<predicate><first-arg arg-type=\"column\"><column name=\"" + this.includeExcludeColumn
                        + "\"/></first-arg>";

                tempStr += "<operator>LIKE</operator>" + "<second-arg arg-type=\"value\">" + "<data>"
                        + includeList[i] + "</data></second-arg>";

                // OR between includes means a row passes when it matches any pattern.
                if ((i + 1) < includeList.length) {
                    tempStr += "<next-condition>OR</next-condition></predicate>";
                } else {
                    tempStr += "</predicate>";
                }
                // Set the tempStr to the result String
                resultStr += tempStr;
            }
            // The rest of the text after the token is scanned again, so repeated tokens each get
            // the full list.
            srcStr = srcStr.substring(result + "@NEXT_CONDITION_XML_INCLUDE_LIST".length());
            result = srcStr.indexOf("@NEXT_CONDITION_XML_INCLUDE_LIST");
        }
        srcStr = resultStr + srcStr;

        // --------------------------------
        // Excludes are handled here.
        // --------------------------------
        result = srcStr.indexOf("@NEXT_CONDITION_XML_EXCLUDE_LIST");
        // Excludes are expanded in the output of the include pass.
        resultStr = "";

        while (-1 != result) {
            String tempStr = new String("");
            resultStr += srcStr.substring(0, result);

            for (int i = 0; i < excludeList.length; i++) {

                tempStr = "<predicate><first-arg arg-type=\"column\"><column name=\"" + this.includeExcludeColumn
                        + "\"/></first-arg>";

                tempStr += "<operator>NOTLIKE</operator>" + "<second-arg arg-type=\"value\">" + "<data>"
                        + excludeList[i] + "</data></second-arg>";

                // AND between excludes means a row passes only when it matches none of the
                // patterns.
                if ((i + 1) < excludeList.length) {
                    tempStr += "<next-condition>AND</next-condition></predicate>";
                } else {
                    tempStr += "</predicate>";
                }
                // Set the tempStr to the result String
                resultStr += tempStr;
            }
            srcStr = srcStr.substring(result + "@NEXT_CONDITION_XML_EXCLUDE_LIST".length());
            result = srcStr.indexOf("@NEXT_CONDITION_XML_EXCLUDE_LIST");
        }
        srcStr = resultStr + srcStr;

        return srcStr;

    }


    /**
     * This method replace the "$NEXT_CONDITION_XML_INCLUDE_LIST" string with the include list and the
     * "$NEXT_CONDITION_XML_EXCLUDE_LIST" string with the exclude list.
     */
    private String replaceNextConditionXmlListsDollar(String srcStr) {
        // $ form of replaceNextConditionXmlLists, with the same operators and joining.
        String resultStr = "";

        int result = srcStr.indexOf("$NEXT_CONDITION_XML_INCLUDE_LIST");

        while (-1 != result) {
            String tempStr = new String("");
            resultStr += srcStr.substring(0, result);

            for (int i = 0; i < includeList.length; i++) {

                tempStr = "<predicate><first-arg arg-type=\"column\"><column name=\"" + this.includeExcludeColumn
                        + "\"/></first-arg>";

                tempStr += "<operator>LIKE</operator>" + "<second-arg arg-type=\"value\">" + "<data>"
                        + includeList[i] + "</data></second-arg>";

                // Every predicate except the last gets the OR link.
                if ((i + 1) < includeList.length) {
                    tempStr += "<next-condition>OR</next-condition></predicate>";
                } else {
                    tempStr += "</predicate>";
                }
                // include the tempStr to the result String
                resultStr += tempStr;
            }
            srcStr = srcStr.substring(result + "$NEXT_CONDITION_XML_INCLUDE_LIST".length());
            result = srcStr.indexOf("$NEXT_CONDITION_XML_INCLUDE_LIST");
        }
        // The rest of the srcStr should now go to the resultStr
        srcStr = resultStr + srcStr;

        // -----------------------------------------------------------------
        // Excludes are handled here.
        // -----------------------------------------------------------------
        result = srcStr.indexOf("$NEXT_CONDITION_XML_EXCLUDE_LIST");
        resultStr = "";
        while (-1 != result) {
            String tempStr = new String("");
            resultStr += srcStr.substring(0, result);

            for (int i = 0; i < excludeList.length; i++) {
                tempStr = "<predicate><first-arg arg-type=\"column\"><column name=\"" + this.includeExcludeColumn
                        + "\"/></first-arg>";

                tempStr += "<operator>NOTLIKE</operator>" + "<second-arg arg-type=\"value\">" + "<data>"
                        + excludeList[i] + "</data></second-arg>";

                if ((i + 1) < excludeList.length) {
                    tempStr += "<next-condition>AND</next-condition></predicate>";
                } else {
                    tempStr += "</predicate>";
                }
                // include the tempStr to the result String
                resultStr += tempStr;
            }
            srcStr = srcStr.substring(result + "$NEXT_CONDITION_XML_EXCLUDE_LIST".length());
            result = srcStr.indexOf("$NEXT_CONDITION_XML_EXCLUDE_LIST");
        }
        // The rest of the srcStr should now go to the resultStr
        srcStr = resultStr + srcStr;

        return srcStr;

    }


    /*
     * builds the filter if Include Predicates are availables
     * @return string The build filter soption with include predictes predicates
     */
    private String builtFilterXmlIncludePredicates() {
        // Builds a predicates element from includeList: empty gives "", one entry gives
        // op="single", and more entries give op="or", each as a predicate with op="lk" on
        // includeExcludeColumn.
        String filter = null;
        // The number of entries chooses the element's op attribute.
        switch (includeList.length) {
        case 0:
            return "";
        // For example, {"A%"} gives a single predicates element with one predicate whose value is
        // A%.
        case 1:
            filter = "<predicates op=\"single\">" + "<predicate key=\"" + this.includeExcludeColumn
                    + "\" op=\"lk\"><value>" + includeList[0] + "</value></predicate>" + "</predicates>";
            break;
        // Two or more entries give an or group, so a row needs to match just one pattern.
        default:
            filter = "<predicates op=\"or\">";
            for (int i = 0; i < includeList.length; i++) {
                filter = filter + "<predicate key=\"" + this.includeExcludeColumn + "\" op=\"lk\"><value>"
                        + includeList[i] + "</value></predicate>";
            }

            filter += "</predicates>";
        }
        return filter;
    }


    /*
     * Builds the filter if exclude Predicates are available
     * @return string The build filter soption with exclude predictes predicates
     */
    private String builtFilterXmlExcludePredicates() {
        // Same as the include builder, using op="nlk" predicates and op="and" when there are
        // several, so a row must match none of the patterns.
        String filter = null;

        // An empty exclude list gives no filter at all.
        switch (excludeList.length) {
        case 0:
            return "";

        case 1:
            filter = "<predicates op=\"single\">" + "<predicate key=\"" + this.includeExcludeColumn
                    + "\" op=\"nlk\"><value>" + excludeList[0] + "</value></predicate>" + "</predicates>";
            break;

        default:
            filter = "<predicates op=\"and\">";
            for (int i = 0; i < excludeList.length; i++) {
                filter = filter + "<predicate key=\"" + this.includeExcludeColumn + "\" op=\"nlk\"><value>"
                        + excludeList[i] + "</value></predicate>";
            }
            filter += "</predicates>";

        }
        return filter;
    }


    public String[] GetStringTokens(String sList, String delimiter, int numberOfExpectedStrings) {

        // Splits sList at each occurrence of the exact delimiter string into exactly
        // numberOfExpectedStrings parts. "a|b|c" with "|" and 3 gives {"a","b","c"}; expecting 2
        // instead gives {"",""}, because a wrong count blanks every part. A null input counts as
        // "".
        String[] result = new String[numberOfExpectedStrings];
        int numExpectedDelimiters = numberOfExpectedStrings - 1;

        if (sList == null) {
            sList = "";
        }

        int counter;
        int beg;
        int end;
        // countDelimiter counts occurrences of the whole delimiter string, not of single
        // characters.
        counter = countDelimiter(sList, delimiter);

        // Only a non-empty input with the wrong count is logged; an empty input gives blank parts
        // without a log line.
        if (counter != numExpectedDelimiters && sList.length() != 0) {
            m_logger.log(3, "3580069", new Object[]{"The list is not valid: " + sList});
        }

        // Any count mismatch gives all parts as empty strings; the first condition is included in
        // the second.
        if ((counter == 0 && numExpectedDelimiters != 0) || counter != numExpectedDelimiters) {
            for (int i = 0; i < numberOfExpectedStrings; i++) {
                result[i] = "";
            }

        } else {
            // Each part is cut between one occurrence and the next, and the last part takes the
            // remaining text.
            beg = 0;
            for (int i = 0; i < numExpectedDelimiters; i++) {
                end = sList.indexOf(delimiter, beg);
                result[i] = sList.substring(beg, end);
                beg = end + delimiter.length();
            }
            // Empty parts are kept, so "a||c" with "|" and 3 gives {"a","","c"}.
            result[numExpectedDelimiters] = sList.substring(beg, sList.length());
        }

        return result;
    }


    private int countDelimiter(String sList, String delimiter) {

        // -1 for null input; otherwise the number of occurrences of the whole delimiter, for
        // example 2 for "a,b,c" with ",".
        if (sList == null) {
            return -1;
        } else {
            // Starts at -1 because the loop also counts the final search that finds nothing.
            int counter = -1;
            int index = 0;
            int tempIndex = 0;

            // After each match the search resumes past the full delimiter, so matches never
            // overlap.
            while (index != -1) {
                index = sList.indexOf(delimiter, tempIndex);
                tempIndex = index + delimiter.length();
                counter++;
            }

            return counter;
        }
    }


    /**
     * Builds an exclude element with one child per column of includeExcludeColumn, each holding
     * that column's part of the raw exclude text. For columns A and B with raw parts x and y, the
     * result is <exclude><A><list>x</list></A><B><list>y</list></B></exclude>. An empty raw text
     * gives "".
     */
    private String buildMultipleExcludeAsIsPredicates() {
        StringBuffer result = new StringBuffer();
        int numDelimiters = 0; // number of delimiters in include/exclude column.
        String[] excludeLists; // list of exclude ( for each single column.)
        String[] columns; // list of columns

        // Only the raw text is checked; the parsed excludeList does not matter here.
        if (origExcludeList.length() == 0) {
            return "";
        }

        // get number of delimiters in include/exclude column.
        numDelimiters = countDelimiter(this.includeExcludeColumn, excludeDelimiter);

        // Both sides are split into the number of columns. If the exclude text has a different
        // number of parts, every list is empty.
        excludeLists = GetStringTokens(this.origExcludeList, excludeDelimiter, (numDelimiters + 1));
        columns = GetStringTokens(this.includeExcludeColumn, excludeDelimiter, (numDelimiters + 1));

        result.append("<exclude>");
        for (int i = 0; i <= numDelimiters; i++) {
            String columnName = columns[i];

            // An empty column name, as produced by a count mismatch, becomes the element name
            // "error" so that the XML still has a name.
            if (columnName == null || columnName.equals("")) {
                columnName = "error"; // column name should never be empty.
            }

            // The column names and list text are inserted as they are, so the names must be valid
            // XML element names.
            result.append("<" + columnName + ">");
            result.append("<list>" + excludeLists[i] + "</list>");
            result.append("</" + columnName + ">");
        }
        result.append("</exclude>");

        return result.toString();

    }


    /*
     * Builds the filter if Exclude/Include Predicates are available
     * @return string The build filter soption with include and exclude predictes predicates
     */
    private String builtFilterXmlIncludeExcludePredicates() {
        // Uses whichever of the include and exclude filters is defined. When both are, it wraps
        // the two predicates elements in an outer and group, so a row must match an include and no
        // exclude.
        String filter;
        if (this.includeList.length == 0 && this.excludeList.length == 0) {
            // No filter.
            filter = "";
        } else if (this.includeList.length == 0 || this.excludeList.length == 0) {
            // One of them was not defined.
            if (this.includeList.length != 0) {
                filter = this.builtFilterXmlIncludePredicates();
            } else {
                filter = this.builtFilterXmlExcludePredicates();
            }
        } else {
            // Two filters that were defined.
            String include = this.builtFilterXmlIncludePredicates();
            String exclude = this.builtFilterXmlExcludePredicates();
            // For example, include {"A%"} with exclude {"X%"} gives an and group holding a single
            // lk predicates element and a single nlk predicates element.
            filter = "<predicates op=\"and\">" + include + exclude + "</predicates>";
        }
        return filter;
    }


    /**
     * Activates the MTS resample method
     */
    public void resampleByDemand() throws RBDException {
        // Requests an immediate run through the MTS manager. Inactive indicators are not resampled
        // and only a finer message is logged. A failed request clears the flag and throws
        // RBDException with code 704.
        if (this.isActive()) {
            // A fresh key is built from node and indicator ids instead of using indicatorKey, so
            // this works even if buildIndicatorKey was never called.
            IndicatorKey key = new IndicatorKey(parentNode.nodeId, indicatorId);
            // Set before the request, so the run this triggers is labelled RBD by
            // setRunningReason.
            isResampleByDemandCalled = true;

            try {
                mtsManager.resample(key);
            } catch (IllegalMTSOperationException ex) {
                // Cleared on failure, so a later unrelated resample is not taken for an on-demand
                // one.
                isResampleByDemandCalled = false;
                m_logger.log(2, "3520225", new Object[]{key, indicatorId}, parentNode.nodeInstance,
                        parentNode.nodeTechnologyId, ex);

                throw new RBDException("704", "Resample by demand request failed. " + "MTS error:" + ex.getMessage()
                        + ". " + "Check that the requested indicator " + indicatorId + " is not a son indicator. "
                        + "Check the InformPoint log file for errors");
            }
        } else {
            // An inactive indicator returns quietly without throwing, so callers cannot tell it
            // apart from a queued request except through the log.
            if (m_logger.finerActive()) {
                StringBuffer logMessage = new StringBuffer();
                logMessage.append("3520226:Resample by demand request will not be activated ");
                logMessage.append("for node (" + parentNode.nodeId + ") ");
                logMessage.append("indicator (" + indicatorId + ") ");
                logMessage.append("metric since it is not active. ");
                logMessage.append("Check the entity is not collected or the sampling rate is 0");
                m_logger.finer(logMessage.toString());
            }
        }
        return;
    }


    public boolean isEnabled() {
        return this.isEnabled;
    }


    public void setIsEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }


    /*
     * Checks whether sampler this sampling should be avoided
     * @return int alert level to set.
     */
    private int checkAvoidSampling() {
        // Returns 0 to sample, -3 for planned downtime, -4 for ADT status, or -5 when the product
        // is unavailable, checked in that order. A resample, or a node without an instance id, is
        // never avoided. PDT and ADT errors are logged and treated as not down; a products control
        // error is treated as unavailable.
        boolean isPlannedDowntime;
        int instanceStatus;

        // Check first if resampling
        if (sampleReason.equals("RSP")) {
            // If resampling, no matter what, this sampling SHOULD NOT be avoided
            if (m_logger.finerActive()) {
                m_logger.finer("3520227:" + samplerName + ": Sample reason is \"resample\", "
                        + "the metric will not be avoided from being sampled");
            }
            // Plain resamples (RSP) skip every check, including product availability.
            return 0;
        }
        // Without an instance id no downtime can be looked up, so sampling goes ahead.
        if (this.parentNode.nodeInstanceId == null) {
            // No instance id - the downtimes cannot be checked, so the sampling is not avoided.
            m_logger.log(2, "3520228", new Object[]{samplerName, parentNode.nodeId}, parentNode.nodeInstance,
                    parentNode.nodeTechnologyId, null);

            // Product availability is not checked on this path either.
            return 0;
        }

        // Check if node is in maintenance period.
        if (this.ignorePlannedDownTime.equals("N") && this.parentNode.nodeInstanceId != null) {

            // Planned downtime is checked only when the setting is "N", over the range from
            // pdtSampleRangeStartTime to the range end.
            try {
                // For time type 3 the queried range starts at the actual sample time, so only
                // downtime covering the range end counts.
                isPlannedDowntime = pdtManager.isPlannedDowntime(this.parentNode.nodeInstanceId,
                        this.pdtSampleRangeStartTime, this.sampleRangeEndTime);

                if (isPlannedDowntime) {
                    if (m_logger.finerActive()) {
                        m_logger.finer("3520259:" + samplerName + ": The indicator will not be sampled."
                                + "According to the PDT the instance is planned to be down and the metric "
                                + "doesn't ignore the planned downtime");
                    }
                    // -3 becomes the alert through handleAvoidedSample.
                    return -3;
                }
            } catch (IllegalInstanceOperationException ie) {
                // A failed planned downtime query is logged and the next checks go ahead.
                m_logger.log(2, "3520229",
                        new Object[]{samplerName, parentNode.nodeInstance, parentNode.nodeInstance},
                        parentNode.nodeInstance, parentNode.nodeTechnologyId, ie);
            }
        }

        // if the metric not ignore the actual downtime
        if (!this.ignoreActualDownTime.equals("Y")) {

            // Chcek that the metric planned downtime and actual downtime aren't ignored
            if (this.ignorePlannedDownTime.equals("N") && this.parentNode.nodeInstanceId != null) {

                // The ADT status is checked only when actual downtime is not ignored ("Y") and
                // planned downtime is not ignored ("N").
                try {
                    // The log texts give status 2 as the instance being down and status 1 as the
                    // collector being down.
                    instanceStatus = adtManager.getInstanceStatus(this.parentNode.nodeInstanceId);

                    // Status 2 avoids the sample unless actual downtime is ignored.
                    if (instanceStatus == 2) {
                        if (m_logger.finerActive()) {
                            m_logger.finer("3520230:" + samplerName + ": The indicator will not be sampled."
                                    + "According to the ADT the instance is down and the metric "
                                    + "doesn't ignore the actual downtime");
                        }
                        // -4 marks an avoided sample due to ADT status.
                        return -4;
                    } else if (instanceStatus == 1
                            && this.ignoreActualDownTime.equalsIgnoreCase("N")) {
                        if (m_logger.finerActive()) {
                            m_logger.finer("3520231:" + samplerName + ": The indicator will not be sampled."
                                    + "According to the ADT the instance is not down but the collector is "
                                    + "down and the metric doesn't ignore the actual downtime");
                        }
                        // Status 1 avoids the sample only under the strict "N" setting, so "P"
                        // samples while only the collector is down.
                        return -4;
                    }
                } catch (IllegalInstanceOperationException e) {
                    // A failed status query is logged and the product check still runs.
                    m_logger.log(2, "3520232", new Object[]{samplerName}, parentNode.nodeInstance,
                            parentNode.nodeTechnologyId, e);
                }
            }
        }

        // The product check runs last, so downtime codes take priority over -5.
        boolean isProductAvailable;

        // Check if the product is available
        try {
            // The product is checked by the node's product code.
            isProductAvailable = productsControlManager.isAvailable(parentNode.nodeProduct);
        } catch (IllegalProductOperationException e) {
            // An error from the products control counts as unavailable, so the sample is skipped.
            m_logger.log(2, "3520233", new Object[]{samplerName, Util.getProductName(parentNode.nodeProduct)},
                    parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
            // On failure the product is treated as unavailable
            isProductAvailable = false;
        }

        // -5 marks a product that is not available.
        if (!isProductAvailable) {
            if (m_logger.finerActive()) {
                m_logger.finer("3520234:" + samplerName + ": The indicator will not be sampled. "
                        + "The product isn't available according to the products control");
            }
            // An unavailable product is reported as -5, not as a failure, so it does not count
            // against the product again.
            return -5;
        }

        // Every check passed.
        return 0;
    }


    /*
     * Informs the Products Control Broker about the indicator sampling result.
     * This method is also used to notify the ADT about the node success/failure
     * as well as the node alert set to the ADT repository
     */
    private void notifySampleResult(boolean sampleResult, int checkAvoidSampleResult) {
        // When the sample ran, its result is reported to the products control and, for
        // availability metrics, the alert or -1 to the ADT. When it was avoided, availability
        // metrics report -1.
        if (checkAvoidSampleResult == 0) {
            // Sampling executed

            if (!(this.indicatorType.equals("PARENT_SON_SAMPLE"))) {
                // Alone indicator sample (set pc)
                // If child sample failed due to 209, no need to set product as down.
                if (sampleResult || this.xmlErrorCode != 209) {
                    // PARENT_SON_SAMPLE parents do not report here, since each son ran
                    // sampleIndicator and reported its own result. A failure with xmlErrorCode 209
                    // is not reported, so a missing entity does not mark the product down.
                    try {
                        productsControlManager.sampleResult(parentNode.nodeProduct, sampleResult);
                    } catch (Exception e) {
                        m_logger.log(2, "3520235",
                                new Object[]{samplerName, parentNode.nodeProduct, new Boolean(sampleResult)},
                                parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
                    }
                }
            }

            // in case the metric is an availability metric notify the ADT regarding the
            // metric result
            if (this.isAvailabilityMetric) {
                // A successful availability sample passes its alert, 0 to 2, as the instance
                // status; a failed one passes -1.
                try {
                    if (!sampleResult) {
                        adtManager.setInstanceStatus(this.parentNode.nodeInstanceId, -1);
                    } else {
                        adtManager.setInstanceStatus(this.parentNode.nodeInstanceId, this.alert);
                    }
                } catch (IllegalInstanceOperationException e) {
                    m_logger.log(2, "3520236", new Object[]{samplerName}, parentNode.nodeInstance,
                            parentNode.nodeTechnologyId, e);
                }
            }
        } else { // In case the sampling was avoided, notify the ADT
            // An avoided sample of an availability metric sets the status to -1, whatever the
            // reason for avoiding it.
            if (this.isAvailabilityMetric) {
                try {
                    adtManager.setInstanceStatus(this.parentNode.nodeInstanceId, -1);
                } catch (IllegalInstanceOperationException e) {
                    m_logger.log(2, "3520237", new Object[]{samplerName}, parentNode.nodeInstance,
                            parentNode.nodeTechnologyId, e);
                }
            }
        }
    }


    private void handleAvoidedOrFailedSampling(int checkAvoidSampleResult) {

        // An avoided sample takes the avoid code as its alert; a failed one takes -1. Both clear
        // value, items and table and pass the result to the sons.
        if (checkAvoidSampleResult == 0) {
            handleFailedSample();
        } else {
            handleAvoidedSample(checkAvoidSampleResult);
        }

        // monitorAlert keeps the unclamped code, so without gray support a planned downtime skip
        // gives monitorAlert -3 and alert -1.
        this.monitorAlert = this.alert;
        // Without gray support, codes below -1 become -1 in the message.
        if (!Util.supportGrayReson) {
            if (this.alert < -1) {
                this.alert = -1;
            }
        }

    }


    private void handleAvoidedSample(int checkAvoidSampleResult) {
        // The avoid code (-3, -4 or -5) becomes the alert directly.
        alert = checkAvoidSampleResult;
        value = -9999.0;
        itemListVec.removeAllElements();
        currResultTable = null;
        setSonsValueAlertAndXml(alert, value);
    }


    private void handleFailedSample() {
        // A failed fetch gives gray: alert -1 and value -9999.
        alert = -1;
        value = -9999.0;
        itemListVec.removeAllElements();
        currResultTable = null;
        setSonsValueAlertAndXml(alert, value);
    }


    private void setSonsValueAlertAndXml(int newAlert, double newValue) {
        Indicator ind;
        // Only parents pass the result to their sons; for other indicators this does nothing.
        if (isParentInd()) {
            for (int i = 0; i < indicatorSons.length; i++) {
                if (!(parentNode.indList.containsKey(indicatorSons[i]))) {
                    m_logger.log(2, "3520238", new Object[]{samplerName, indicatorSons[i]},
                            parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                } else {
                    // Get the son indicator object
                    ind = parentNode.indList.get(indicatorSons[i]);
                    // Each son found in the node list gets the parent's value and alert, clamped
                    // as for the parent, and loses its items.
                    ind.value = newValue;
                    ind.alert = newAlert;
                    // Like the parent, the son keeps the unclamped code in monitorAlert.
                    ind.monitorAlert = ind.alert;
                    if (!Util.supportGrayReson) {
                        if (ind.alert < -1) {
                            ind.alert = -1;
                        }
                    }
                    // A son whose item list is null is skipped here, so it can still be reported.
                    if (ind.itemListVec != null) {
                        ind.itemListVec.removeAllElements();
                    }
                    // A gray fragment for each son is appended to sampleXml, which sendSampleXml
                    // wraps for parent types; missing sons are only logged.
                    sampleXml += XmlMessage.getGraySonSampleXml(ind);
                }

            }
        }
    }


    /*
     * sample indicator using by product focal api
     *
     * @return int collect error code
     */
    private int sampleIndicatorByProductFocalApi() {
        // Sends the converted API with the message code to the product's focal API and parses the
        // reply with processXMLIntoRT. An empty reply gives 201 and is logged with the request
        // text.
        String xmlOut = getConvertedApi();
        Document xmlDoc;

        if (m_logger.finerActive()) {
            m_logger.finer("3520239:" + this.samplerName + ":Sending sample to focal api xml:" + xmlOut + "\n product-("
                    + parentNode.nodeProduct + ")");
        }

        // Sending the API code (metric) to the Focal and waiting for response

        xmlDoc = Util.sendAndReceiveByProductFocal(this.parentNode.nodeProduct, messageCode, xmlOut, getLoadConfig()
                .getTimeout());
        // No retry or port lookup is done on this path.
        if (xmlDoc == null) {
            m_logger.log(4, "3520240",
                    new Object[]{samplerName, this.parentNode.nodeProduct, messageCode, xmlOut},
                    parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
            return 201;
        }

        // The reply goes through the same parsing as API sources, including the COMBINED totals
        // handling and the empty-cell check.
        return processXMLIntoRT(xmlDoc);
    }
}
