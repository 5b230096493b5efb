/*
 * Holds one metric value as strings, tagged with group, instance, name and description, with the
 * value split into numerator and denominator. toString renders it as one XML-style element through
 * appendIndentedString.
 */
package com.sydalia.javaperf.lib.aggregator;

import java.io.Serializable;

public class FlatMetricsInfos implements Serializable {
   private static final long serialVersionUID = 1L;
   protected String groupName;
   protected String instanceName;
   protected String metricInfoName;
   protected String metricInfoDescription;
   /**
    * Numerator and denominator stay strings; nothing here parses or divides them.
    */
   protected String valueNum;
   protected String valueDenom;

    public FlatMetricsInfos(String groupName, String instanceName, String metricInfoName, String metricInfoDescription, String valueNum, String valueDenom) {
        this.groupName = groupName;
        this.instanceName = instanceName;
        this.metricInfoName = metricInfoName;
        this.metricInfoDescription = metricInfoDescription;
        this.valueNum = valueNum;
        this.valueDenom = valueDenom;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getMetricInfoName() {
        return metricInfoName;
    }

    public String getMetricInfoDescription() {
        return metricInfoDescription;
    }

    public String getValueNum() {
        return valueNum;
    }

    public String getValueDenom() {
        return valueDenom;
    }
  
    public String toString() {
        StringBuffer retVal = new StringBuffer();
        appendIndentedString(retVal, 0);
        return retVal.toString();
    }

    /**
     * Appends one self-closing element such as <FlatMetric groupName="g" ... valueNum="3"
     * valueDenom="4"/>. The indent argument does not change the output, and a null field appears
     * as the text null.
     */
    public void appendIndentedString(StringBuffer retVal, int indent) {
        
        retVal.append("<FlatMetric");
        retVal.append(" groupName=\"").append(groupName).append("\"");
        retVal.append(" instanceName=\"").append(instanceName).append("\"");
        retVal.append(" metricInfoName=\"").append(metricInfoName).append("\"");
        retVal.append(" metricInfoDescription=\"").append(metricInfoDescription).append("\"");
        retVal.append(" valueNum=\"").append(valueNum).append("\"");
        retVal.append(" valueDenom=\"").append(valueDenom).append("\"");
        retVal.append("/>");
        
    }
}
