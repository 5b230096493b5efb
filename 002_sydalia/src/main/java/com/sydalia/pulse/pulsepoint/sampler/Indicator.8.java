package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulsepoint.RBDException;
import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.pulse.pulsepoint.XmlMessage;
import com.sydalia.pulse.pulsepoint.sampler.adt.ADTServices;
import com.sydalia.pulse.pulsepoint.sampler.pdt.PDTServices;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.IllegalProductOperationException;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.ProductsControlServices;
import com.sydalia.shared.multiThreads.mts.IllegalMTSOperationException;
import com.sydalia.shared.multiThreads.mts.MTSServices;
import com.sydalia.shared.multiThreads.mts.Task;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import java.util.Vector;
import org.jdom.Document;

public class Indicator extends Task {
    // The indicator id
    public String indicatorId;

    // The sampler name.
    public String samplerName = "sampler name not initialized";

    // The parent node of this indicator
    public JKMNode parentNode;

    // The node's alert level for this indicator
    public int alert = -123;

    // The node's alert level for this indicator, before gray reasons are reduced
    public int monitorAlert = -123;

    // The node's indicator value
    public double value;

    public String[] includeList = {}; // Items to include
    public String[] excludeList = {}; // Items to exclude

    private String origExcludeList = ""; // Original exclude list

    // Son indicators of this indicator
    public String[] indicatorSons;

    // The indicator type
    private String indicatorType = "";

    // The item list vector initialized as empty vector.
    public Vector<Item> itemListVec = new Vector<Item>();
    String[][] currResultTable = null;

    // The include/exclude column
    private String includeExcludeColumn;
    // The xml result message, including the sample value, and indicator son's value.
    private String sampleXml = "";

    // The Focal Server's Api code used to sample the indicator.
    private String messageCode;

    private String excludeDelimiter = Util.multipleExcludeDelimiter;

    // The logger
    private static LogServices m_logger = LogWizard.getLogger("com.sydalia.alerts.informpoint.sampler", "PU",
            "PUPNT", true);

    // The products control service
    private static ProductsControlServices productsControlManager;

    // Handler to the MTS Manager instance
    private static MTSServices mtsManager;

    // The reason for the current sample
    private String sampleReason = null;

    // holds the value of the planned downTime sample Range StartTime
    private long pdtSampleRangeStartTime = -1;

    // holds the value of the planned/actual downTime sample Range EndTime
    private long sampleRangeEndTime = -1;

    // Holds the error status of processing the XML.
    private int xmlErrorCode = 0;

    // Whether a resample by demand request was sent to the MTS.
    private boolean isResampleByDemandCalled = false;

    private boolean isEnabled = true;

    // Handler to the ADT Manager instance
    private static ADTServices adtManager;

    // Indicates wether the metric is a availability metric
    private boolean isAvailabilityMetric = false;

    // indicates whether to monitor the instance in case it the actual downtime
    private String ignoreActualDownTime = "N";

    // Handler to the PDT Manager instance
    private static PDTServices pdtManager;

    // indicates whether to monitor the instance in case of a planned downtime
    private String ignorePlannedDownTime = "N";

    /**
     * This method replace the "@NEXT_CONDITION_XML_INCLUDE_LIST" string with the include list and the
     * "@NEXT_CONDITION_XML_EXCLUDE_LIST" string with the exclude list.
     */

    private String replaceNextConditionXmlLists(String srcStr) {

        String resultStr = "";

        int result = srcStr.indexOf("@NEXT_CONDITION_XML_INCLUDE_LIST");

        while (-1 != result) {
            String tempStr = new String("");
            resultStr += srcStr.substring(0, result);

            for (int i = 0; i < includeList.length; i++) {

                tempStr = "<predicate><first-arg arg-type=\"column\"><column name=\"" + this.includeExcludeColumn
                        + "\"/></first-arg>";

                tempStr += "<operator>LIKE</operator>" + "<second-arg arg-type=\"value\">" + "<data>"
                        + includeList[i] + "</data></second-arg>";

                if ((i + 1) < includeList.length) {
                    tempStr += "<next-condition>OR</next-condition></predicate>";
                } else {
                    tempStr += "</predicate>";
                }
                // Set the tempStr to the result String
                resultStr += tempStr;
            }
            srcStr = srcStr.substring(result + "@NEXT_CONDITION_XML_INCLUDE_LIST".length());
            result = srcStr.indexOf("@NEXT_CONDITION_XML_INCLUDE_LIST");
        }
        srcStr = resultStr + srcStr;

        // --------------------------------
        // Excludes are handled here.
        // --------------------------------
        result = srcStr.indexOf("@NEXT_CONDITION_XML_EXCLUDE_LIST");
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
        String filter = null;
        switch (includeList.length) {
        case 0:
            return "";
        case 1:
            filter = "<predicates op=\"single\">" + "<predicate key=\"" + this.includeExcludeColumn
                    + "\" op=\"lk\"><value>" + includeList[0] + "</value></predicate>" + "</predicates>";
            break;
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
        String filter = null;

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

        String[] result = new String[numberOfExpectedStrings];
        int numExpectedDelimiters = numberOfExpectedStrings - 1;

        if (sList == null) {
            sList = "";
        }

        int counter;
        int beg;
        int end;
        counter = countDelimiter(sList, delimiter);

        if (counter != numExpectedDelimiters && sList.length() != 0) {
            m_logger.log(3, "3580069", new Object[]{"The list is not valid: " + sList});
        }

        if ((counter == 0 && numExpectedDelimiters != 0) || counter != numExpectedDelimiters) {
            for (int i = 0; i < numberOfExpectedStrings; i++) {
                result[i] = "";
            }

        } else {
            beg = 0;
            for (int i = 0; i < numExpectedDelimiters; i++) {
                end = sList.indexOf(delimiter, beg);
                result[i] = sList.substring(beg, end);
                beg = end + delimiter.length();
            }
            result[numExpectedDelimiters] = sList.substring(beg, sList.length());
        }

        return result;
    }

    private int countDelimiter(String sList, String delimiter) {

        if (sList == null) {
            return -1;
        } else {
            int counter = -1;
            int index = 0;
            int tempIndex = 0;

            while (index != -1) {
                index = sList.indexOf(delimiter, tempIndex);
                tempIndex = index + delimiter.length();
                counter++;
            }

            return counter;
        }
    }

    private String buildMultipleExcludeAsIsPredicates() {
        StringBuffer result = new StringBuffer();
        int numDelimiters = 0; // number of delimiters in include/exclude column.
        String[] excludeLists; // list of exclude ( for each single column.)
        String[] columns; // list of columns

        if (origExcludeList.length() == 0) {
            return "";
        }

        // get number of delimiters in include/exclude column.
        numDelimiters = countDelimiter(this.includeExcludeColumn, excludeDelimiter);

        excludeLists = GetStringTokens(this.origExcludeList, excludeDelimiter, (numDelimiters + 1));
        columns = GetStringTokens(this.includeExcludeColumn, excludeDelimiter, (numDelimiters + 1));

        result.append("<exclude>");
        for (int i = 0; i <= numDelimiters; i++) {
            String columnName = columns[i];

            if (columnName == null || columnName.equals("")) {
                columnName = "error"; // column name should never be empty.
            }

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
            filter = "<predicates op=\"and\">" + include + exclude + "</predicates>";
        }
        return filter;
    }

    /**
     * Activates the MTS resample method
     */
    public void resampleByDemand() throws RBDException {
        if (this.isActive()) {
            IndicatorKey key = new IndicatorKey(parentNode.nodeId, indicatorId);
            isResampleByDemandCalled = true;

            try {
                mtsManager.resample(key);
            } catch (IllegalMTSOperationException ex) {
                isResampleByDemandCalled = false;
                m_logger.log(2, "3520225", new Object[]{key, indicatorId}, parentNode.nodeInstance,
                        parentNode.nodeTechnologyId, ex);

                throw new RBDException("704", "Resample by demand request failed. " + "MTS error:" + ex.getMessage()
                        + ". " + "Check that the requested indicator " + indicatorId + " is not a son indicator. "
                        + "Check the InformPoint log file for errors");
            }
        } else {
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
        boolean isPlannedDowntime;
        int instanceStatus;

        // Check first if resampling
        if (sampleReason.equals("RSP")) {
            // If resampling, no matter what, this sampling SHOULD NOT be avoided
            if (m_logger.finerActive()) {
                m_logger.finer("3520227:" + samplerName + ": Sample reason is \"resample\", "
                        + "the metric will not be avoided from being sampled");
            }
            return 0;
        }
        if (this.parentNode.nodeInstanceId == null) {
            // No instance id - the downtimes cannot be checked, so the sampling is not avoided.
            m_logger.log(2, "3520228", new Object[]{samplerName, parentNode.nodeId}, parentNode.nodeInstance,
                    parentNode.nodeTechnologyId, null);

            return 0;
        }

        // Check if node is in maintenance period.
        if (this.ignorePlannedDownTime.equals("N") && this.parentNode.nodeInstanceId != null) {

            try {
                isPlannedDowntime = pdtManager.isPlannedDowntime(this.parentNode.nodeInstanceId,
                        this.pdtSampleRangeStartTime, this.sampleRangeEndTime);

                if (isPlannedDowntime) {
                    if (m_logger.finerActive()) {
                        m_logger.finer("3520259:" + samplerName + ": The indicator will not be sampled."
                                + "According to the PDT the instance is planned to be down and the metric "
                                + "doesn't ignore the planned downtime");
                    }
                    return -3;
                }
            } catch (IllegalInstanceOperationException ie) {
                m_logger.log(2, "3520229",
                        new Object[]{samplerName, parentNode.nodeInstance, parentNode.nodeInstance},
                        parentNode.nodeInstance, parentNode.nodeTechnologyId, ie);
            }
        }

        // if the metric not ignore the actual downtime
        if (!this.ignoreActualDownTime.equals("Y")) {

            // Chcek that the metric planned downtime and actual downtime aren't ignored
            if (this.ignorePlannedDownTime.equals("N") && this.parentNode.nodeInstanceId != null) {

                try {
                    instanceStatus = adtManager.getInstanceStatus(this.parentNode.nodeInstanceId);

                    if (instanceStatus == 2) {
                        if (m_logger.finerActive()) {
                            m_logger.finer("3520230:" + samplerName + ": The indicator will not be sampled."
                                    + "According to the ADT the instance is down and the metric "
                                    + "doesn't ignore the actual downtime");
                        }
                        return -4;
                    } else if (instanceStatus == 1
                            && this.ignoreActualDownTime.equalsIgnoreCase("N")) {
                        if (m_logger.finerActive()) {
                            m_logger.finer("3520231:" + samplerName + ": The indicator will not be sampled."
                                    + "According to the ADT the instance is not down but the collector is "
                                    + "down and the metric doesn't ignore the actual downtime");
                        }
                        return -4;
                    }
                } catch (IllegalInstanceOperationException e) {
                    m_logger.log(2, "3520232", new Object[]{samplerName}, parentNode.nodeInstance,
                            parentNode.nodeTechnologyId, e);
                }
            }
        }

        boolean isProductAvailable;

        // Check if the product is available
        try {
            isProductAvailable = productsControlManager.isAvailable(parentNode.nodeProduct);
        } catch (IllegalProductOperationException e) {
            m_logger.log(2, "3520233", new Object[]{samplerName, Util.getProductName(parentNode.nodeProduct)},
                    parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
            // On failure the product is treated as unavailable
            isProductAvailable = false;
        }

        if (!isProductAvailable) {
            if (m_logger.finerActive()) {
                m_logger.finer("3520234:" + samplerName + ": The indicator will not be sampled. "
                        + "The product isn't available according to the products control");
            }
            return -5;
        }

        return 0;
    }

    /*
     * Informs the Products Control Broker about the indicator sampling result.
     * This method is also used to notify the ADT about the node success/failure
     * as well as the node alert set to the ADT repository
     */
    private void notifySampleResult(boolean sampleResult, int checkAvoidSampleResult) {
        if (checkAvoidSampleResult == 0) {
            // Sampling executed

            if (!(this.indicatorType.equals("PARENT_SON_SAMPLE"))) {
                // Alone indicator sample (set pc)
                // If child sample failed due to 209, no need to set product as down.
                if (sampleResult || this.xmlErrorCode != 209) {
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

        if (checkAvoidSampleResult == 0) {
            handleFailedSample();
        } else {
            handleAvoidedSample(checkAvoidSampleResult);
        }

        this.monitorAlert = this.alert;
        if (!Util.supportGrayReson) {
            if (this.alert < -1) {
                this.alert = -1;
            }
        }

    }

    private void handleAvoidedSample(int checkAvoidSampleResult) {
        alert = checkAvoidSampleResult;
        value = -9999.0;
        itemListVec.removeAllElements();
        currResultTable = null;
        setSonsValueAlertAndXml(alert, value);
    }

    private void handleFailedSample() {
        alert = -1;
        value = -9999.0;
        itemListVec.removeAllElements();
        currResultTable = null;
        setSonsValueAlertAndXml(alert, value);
    }

    private void setSonsValueAlertAndXml(int newAlert, double newValue) {
        Indicator ind;
        if (isParentInd()) {
            for (int i = 0; i < indicatorSons.length; i++) {
                if (!(parentNode.indList.containsKey(indicatorSons[i]))) {
                    m_logger.log(2, "3520238", new Object[]{samplerName, indicatorSons[i]},
                            parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                } else {
                    // Get the son indicator object
                    ind = parentNode.indList.get(indicatorSons[i]);
                    ind.value = newValue;
                    ind.alert = newAlert;
                    ind.monitorAlert = ind.alert;
                    if (!Util.supportGrayReson) {
                        if (ind.alert < -1) {
                            ind.alert = -1;
                        }
                    }
                    if (ind.itemListVec != null) {
                        ind.itemListVec.removeAllElements();
                    }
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
        String xmlOut = getConvertedApi();
        Document xmlDoc;

        if (m_logger.finerActive()) {
            m_logger.finer("3520239:" + this.samplerName + ":Sending sample to focal api xml:" + xmlOut + "\n product-("
                    + parentNode.nodeProduct + ")");
        }

        // Sending the API code (metric) to the Focal and waiting for response

        xmlDoc = Util.sendAndReceiveByProductFocal(this.parentNode.nodeProduct, messageCode, xmlOut, getLoadConfig()
                .getTimeout());
        if (xmlDoc == null) {
            m_logger.log(4, "3520240",
                    new Object[]{samplerName, this.parentNode.nodeProduct, messageCode, xmlOut},
                    parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
            return 201;
        }

        return processXMLIntoRT(xmlDoc);
    }
}
