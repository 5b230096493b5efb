package com.sydalia.javaperf.lib.aggregator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One named instance holding an ordered list of MetricData, written as an element named after its
 * key.
 */
public class MetricInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String name;
    private String description;
    private List metrics = new ArrayList();

    public MetricInstance(String key, String name, String description) {
        this.key = key;
        this.name = name;
        this.description = description;
    }

    /**
     * @return the instance and its metrics as xml, with the key as element name
     */
    public String toString() {
        StringBuffer retVal = new StringBuffer();

        appendIndentedString(retVal, 0);
        return retVal.toString();
    }

    /**
     * The key is used as the element name, so it must be a valid XML name. The name attribute is
     * written in quotes, and indent is used only to pass a deeper level to children.
     */
    public void appendIndentedString(StringBuffer retVal, int indent) {


        retVal.append("<").append(key)
            .append(" name=\"").append(this.getName()).append("\"")
            .append(" descr=\"").append(this.getDescription()).append("\">");

        // The metrics list must contain only MetricData; any other element type fails the cast.
        for (Iterator metricsItr = getMetrics().iterator(); metricsItr.hasNext();) {
            MetricData metric = (MetricData) metricsItr.next();
            metric.appendIndentedString(retVal, indent + 1);
        }
        retVal.append("</").append(this.getKey()).append(">");
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List getMetrics() {
        return metrics;
    }

    public void setMetrics(List metrics) {
        this.metrics = metrics;
    }

}
