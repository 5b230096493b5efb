/*
 * Holds the values of one metric as a map and renders them as a self-closing Metric element. The
 * element takes its name from the MetricInfo and gets one attribute per map entry.
 */
package com.sydalia.javaperf.lib.aggregator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MetricData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keys become attribute names and values become attribute values, both through their string
     * form; their order follows HashMap iteration.
     */
    private Map values = new HashMap();
    private MetricInfo metricInfo;

    public MetricData(MetricInfo info) {
        this.metricInfo = info;
    }

    /**
     * @return metric data info as xml
     */
    public String toString() {
        StringBuffer retVal = new StringBuffer();
        appendIndentedString(retVal, 0);
        return retVal.toString();
    }

    public void appendIndentedString(StringBuffer retVal, int indent) {

        // metricInfo must be set before this call, since its name is read without a null check.
        retVal.append("<Metric name=\"").append(metricInfo.getName()).append("\"");

        for (Iterator valuesItr = getValues().entrySet().iterator(); valuesItr.hasNext();) {
            Map.Entry metricVal = (Map.Entry) valuesItr.next();

            retVal.append(" ").append(metricVal.getKey()).append("=\"").append(metricVal.getValue()).append("\"");
        }
        retVal.append("/>");
    }

    public Map getValues() {
        return values;
    }

    public void setValues(Map values) {
        // Stores the given map by reference, so later changes to it show in the output.
        this.values = values;
    }

    public MetricInfo getMetricInfo() {
        return metricInfo;
    }

    public void setMetricInfo(MetricInfo metricInfo) {
        this.metricInfo = metricInfo;
    }

}
