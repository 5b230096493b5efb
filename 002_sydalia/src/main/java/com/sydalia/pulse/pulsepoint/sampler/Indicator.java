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

/**
 * Sampler task for a single indicator.
 */
public class Indicator extends Task
{
    // Attributes
    public  String                indicatorId;
    public  String                samplerName = "sampler name not initialized";
    public  JKMNode               parentNode;				// Object of parent node
    public         int            groupId;				// Group Id
    /**
     * -123 means not yet sampled; sampleIndicator sets it to 0 before each sample.
     */
    public  int                   alert = -123 ;			// Alert level: 0:None, 1:Warning, 2:Critical
    public  int                   monitorAlert = -123;                 // The monitored alert level
    public  int                   lastAlert = -1;          // Last alert
    public         double         value;							// The sampled value of the indicator
    public         double         warning;						// The warning threshold
    public         double         critical;						// The Critical threshold

    /**
     * The reversed defaults put critical (0) below warning (1), since there a lower value is
     * worse; the normal defaults have critical (2) above warning (1).
     */
    protected static final double DEFAULT_UDF_WARNING_NOT_REVERSED  = 1d;
    protected static final double DEFAULT_UDF_CRITICAL_NOT_REVERSED = 2d;
    protected static final double DEFAULT_UDF_WARNING_REVERSED      = 1d;
    protected static final double DEFAULT_UDF_CRITICAL_REVERSED     = 0d;

    public boolean isReversedThreshold = false;
    public        long            sampleRate;						// Sample Rate
    public        long            samplePeriod;
    public int topN = 50;								// List length
    public String[] includeList = new String[0];					// List Include entries
    public String[] excludeList = new String[0];					// List Exclude entries
    private String origExcludeList = ""; // the excludeList before it was changed
    public String[] indicatorSons;						//Sons of a parent indicator
    boolean onlyExcption;								// Send only exceptions flag.
    public boolean isList = false;						// Indicates if the indicator is a list type
    private String indicatorType = ""; 					// The indicator type
    Hashtable<String, String> paramHash = new Hashtable<>(); // used in case of one row at a time recordset
    // Data fetching parameters
    public Vector<Item> itemListVec = new Vector<>();
    String[][] currResultTable = null;				// Results table
    String[][] prevResultTable = null;                // Results table of previous retrievals
    private String indicatorName;
    private boolean isResampleByDemandCalled = false;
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

    public void setItemColumnsArrayList(HashMap<?,?> itemNameColumnHashMap) {
        try {
            String valueItem = null;
            for (int i = 0; i < itemNameColumnHashMap.size(); i++) {
                // Keys must be Integer 0 to size-1; a missing index is logged and skipped, and the
                // values are parsed as integers into itemColumnsArrayList at that index.
                valueItem = (String) itemNameColumnHashMap.get(new Integer(i));
                if (null == valueItem) {
                    m_logger.log(2, "3520112", new Object[] {new Integer(i)},
                            parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                } else {
                    // add(i, ...) needs index i to be at most the current list size, so an index
                    // skipped above makes a later add throw; that lands in the catch and stops the
                    // fill.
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
        // Codes are ordered: 202 means not sampled because no sample was needed and nothing is
        // sent. A send failure (200) overwrites a sampling failure (201), so 200 wins when both
        // happen.
        int returnValue = 0; //assuming success
        //check if indicator should be sampled before trying to sample it.
        if (false == isIndicatorToBeSampled())
            // if indicator doesn't need to be sampled, return a code.
            return 202;

        // sampleXml is cleared before sampling, so a message built in an earlier cycle is never
        // sent again.
        sampleXml = "";
        // Try to sample the indicator and fill all result fields (value,alert,table..)
        if (false == sampleIndicator())
            returnValue = 201;

        // Try to send the Indicator sample xml to Alerts FocalPoint through the reporter.
        if (false == sendSampleXml())
        {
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

        // The previous alert is kept before the reset, so sendSampleXml can compare the new alert
        // with it when only exceptions are sent.
        lastAlert = alert;
        prevResultTable = null;
        currResultTable = null;                    //Results table
        alert = 0;                        //Alert level
        // -9999.0 marks a value that was not sampled; it stays when sampling is avoided or fails.
        value = -9999.0;                              //The sampled value of indicator
        monitorAlert=0;                  //The monitored alert

        if (m_logger.finerActive())
        {
            m_logger.finer("3520115:" + samplerName + ":Preparing to sample.");
        }

        // Any result other than DO_SAMPLE skips the data source, and handleAvoidedOrFailedSampling
        // receives that result so it can tell an avoided sample from a failed one.
        int checkAvoidSampleResult = checkAvoidSampling();
        if(checkAvoidSampleResult == DO_SAMPLE) {
            sampleResult =  sampleIndicatorByDataSource();
        } else {
            sampleResult =  false;
        }

        if (false == sampleResult) {
            handleAvoidedOrFailedSampling(checkAvoidSampleResult);
        } else {
            // calculate the value and compare with thresholds.
            if (false == processResults()) //failed to process result, sample considered as failed
                sampleResult=false;
        }

        // notifySampleResult runs on every path, success or failure, after alert and value are
        // final.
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
            if (m_logger.finerActive())
                m_logger.finer("3520116:" + samplerName + ":Sample will not be send since the task has terminated");
            // A terminated task returns true, so checkAndSampleIndicator does not log a send
            // failure for a sample it chose not to send.
            return true;
        }

        // With onlyExcption set, a sample is skipped only when the alert has not changed and is
        // neither 1 nor 2. So a change in either direction, or an alert still at Warning or
        // Critical, is always sent.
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
        // Samples with reason RSP or RBD are reported as urgent; sampleReason must be set before
        // this point, or equals throws on null.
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
        m_logger.finer(samplerName + " sending sample to Alerts FocalPoint by putting message in the reporter. xml:"
                + sampleXml);
        try {
            reporterManager.report(sampleXml, isUrgent);
            // A successful report clears the flag, so the next reporter outage is logged again.
            isReporterNotActiveWasReported = false;
            return true;
        }
        catch (IllegalReporterOperationException rExcp) {
            if (m_logger.finerActive()) {
                m_logger.log(2, "3520119", new Object[] {samplerName, sampleXml},
                        parentNode.nodeInstance , parentNode.nodeTechnologyId, rExcp);
            }
            else {
                // If finer logging is off, a reporter that is not active is logged once per
                // outage, plus on every RSP sample, so repeated failures do not flood the log.
                if (isReporterNotActiveWasReported == false || getSampleReason().equals("RSP")) {
                    m_logger.log(2, "3520120", new Object[] {samplerName, sampleXml},
                            parentNode.nodeInstance , parentNode.nodeTechnologyId, rExcp);
                    isReporterNotActiveWasReported = true;
                }
            }
        }
        return false;
    }

    /**
     *Sample the indicator using Performance Warehouse.
     */
    private int sampleIndicatorByPerformanceWarehouse()
    {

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
            // The query string is itself an XML request; external general and parameter entities
            // are switched off before it is parsed, so a query cannot pull in outside files or
            // URLs.
            doc = sb.build(stringReader);

            Element root = doc.getRootElement();
            // check if the query should be run in a single connection, or multiple connections
            String singleConnStr = root.getAttributeValue("single-connection");
            boolean singleConn = false;
            if ("true".equals(singleConnStr))
                singleConn = true;
            // get the pre-defined request, an remove it from the root
            Element requestElem = root.getChild("predefined-request");
            // The predefined request is detached from its parent before it goes to the builder,
            // since a JDOM element can only have one parent; a missing element gives a null here,
            // which lands in the catch and returns 204.
            requestElem.detach();
            QueriesBuilder qb = new QueriesBuilder("pf", singleConn);
            MetaDataBuilder mtbd = new MetaDataBuilder();
            mtbd.setTimeout ((int)getLoadConfig().getTimeout());
            qb.addPreDefinedRequest(requestElem);
            xmlDoc = qb.runRequestInFocal();
            String xmlIn = null;
            if (null == xmlDoc) {
                if (m_logger.finerActive())
                    m_logger.finer("3520122:" + samplerName + ":Recieved no xml as reply from sample to Performance Warehouse");
                // A null reply from the Performance Warehouse is a response error (203), not a
                // parse error.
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

            int rowsetCounter = 0;
            Element xmlRowElement;
            List<?> xmlItemsList;
            //Add the row attributs to the resultTable
            when:
            {
                //check for parsing or exception errors
                if (true == checkForXmlErrors(xmlRootElement,xmlIn)) {
                    // A reply that checkForXmlErrors rejects still counts as success (0) when it
                    // set noDataFound, so a legitimately empty reply is not reported as a response
                    // error.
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
                        // Dashes in column names become underscores, so a column named "cpu-load"
                        // is put into paramHash as "cpu_load".
                        paramHash.put(xmlItemElement.getName().replace('-','_'), textValue);
                    }
                    //prepare for table rows
                    rowsetCounter++;
                }

                // get the next rowset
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
                //loop through the rows
                for ( int i=0; i < xmlRowList.size(); i++ )
                {
                    String textValue;
                    // The vector is reused for each row and cleared first; every row gets its own
                    // String array, so rows may differ in length.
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

                // No rows leave currResultTable null rather than a zero-length array, so later
                // code must check for null.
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
            m_logger.log(2, "3520124", new Object[] {samplerName},
                    parentNode.nodeInstance , parentNode.nodeTechnologyId, e);
            // Any exception, including a missing rowset or a bad cast, is logged and returns 204,
            // keeping it apart from 203 (no reply, or an error inside the reply).
            return 204;
        }
        return 0;
    }

    private void setSamplingFailure(SamplingFailure newSamplingFailure) {
        // The old failure object is released before it is replaced, so each instance keeps at most
        // one SamplingFailure.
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
    private static LogServices m_logger = LogWizard.getLogger("com.sydalia.alerts.informpoint.sampler", "PU", "PUPNT",
            true);
    private static ProductsControlServices productsControlManager;
    private static MTSServices mtsManager;
    private static ReporterServices reporterManager;
    private boolean sampleOnStartup = false;
    private long availabilityDelta = 0;
    private long baseOffset = 0;
    private int timeTypeDepency = 3;
    private IndicatorKey indicatorKey;
    private LoadConfig indicatorLoad = Util.getLoadConfig("default");
    private long actualSampleTime = -1;
    private long calculatedNextScheduleTime = -1;
    private long samplingRateUsedForNextScheduleTime = -1;
    private String sampleReason = null;
    private String convertedApi;
    private Object indicatorSettingsLock = new Object();
    private long sampleRangeStartTime = -1;
    private long pdtSampleRangeStartTime = -1;
    private long sampleRangeEndTime = -1;
    private int xmlErrorCode = 0;
    private boolean isEntityCollected = true;
    private boolean isResampleOnStartupRequested = false;
    private boolean isReporterNotActiveWasReported = false;

    /**
     * 900000 ms is 15 minutes.
     */
    private static final long DEFAULT_SAMPLE_RATE=900000L;    // 15 minutes
    private static ADTServices adtManager;

    private static final int DO_SAMPLE = 0;
    private String           dataSource = "NONE";     // The indicator data source
    private String           processingType = "NONE";     // The indicator processing type
    private String           formula = "NONE";
    private String           api = "SELF";                  // The indicator collecting API
    private double           minValueToSample;              // the minimum value required to sample indicator
    private String includeExcludeColumn;            // the column number to be used for include/exclude implementation
    private String connectionId;
    private String           sampleXml = "";
    private String messageCode;                     // the unique message code
    protected static final String           IGNORE_ACTUAL_DOWNTIME = "Y";
    protected static final String           DONT_IGNORE_ACTUAL_DOWNTIME = "N";
    protected static final String           PARTIAL_IGNORE_ACTUAL_DOWNTIME = "P";
    private boolean isAvailabilityMetric = false;
    private String ignoreActualDownTime = DONT_IGNORE_ACTUAL_DOWNTIME; 	
    private static PDTServices pdtManager;
    protected static final String           IGNORE_PLANNED_DOWNTIME = "Y";
    protected static final String           DONT_IGNORE_PLANNED_DOWNTIME = "N";
    private String ignorePlannedDownTime = DONT_IGNORE_PLANNED_DOWNTIME; 
    private SamplingFailure samplingFailure = SamplingFailure.createSamplingFailureWithNoData(this);
    private SamplingDelay samplingDelay = new SamplingDelay(this);
    /**
     * volatile, because other threads read this flag through getIsInExecuteProcessFlag.
     */
    private volatile boolean isInExecuteProcessFlag = false;

    public boolean getIsInExecuteProcessFlag() {
        return isInExecuteProcessFlag;
    }

    private static Long m_commandTimeout;

}
