/*
 * Groups MetricInstance objects under a name and writes them as a Group element containing each
 * instance's own element, passed one indent level deeper. Only the values of the instances map are
 * used when writing; the caller's keys are ignored. metricsInfo is kept alongside but is not part
 * of the output.
 */
package com.sydalia.javaperf.lib.aggregator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetricsGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values must be MetricInstance objects, since appendIndentedString casts each one.
     */
    private Map instances = new HashMap();
    private String name;
    private List metricsInfo = new ArrayList();

    /**
     * @return the metricsInfo
     */
    public List getMetricsInfo() {
        return metricsInfo;
    }

    /**
     * @param metricsInfo
     *            the metricsInfo to set
     */
    public void setMetricsInfo(List metricsInfo) {
        this.metricsInfo = metricsInfo;
    }

    /**
     * Creates a metrics group with the given name.
     *
     * @param serviceId
     */
    public MetricsGroup(String serviceId) {
        // The service id becomes the group name written in the name attribute.
        this.name = serviceId;
    }

    public String toString() {
        StringBuffer retVal = new StringBuffer();
        appendIndentedString(retVal, 0);
        return retVal.toString();
    }

    public void appendIndentedString(StringBuffer retVal, int indent) {
        retVal.append("<Group name=\"").append(this.getName()).append("\">");

        // Instances appear in HashMap iteration order, which is unspecified.
        for (Iterator instancesItr = getInstances().values().iterator(); instancesItr.hasNext();) {
            MetricInstance instance = (MetricInstance) instancesItr.next();
            instance.appendIndentedString(retVal, indent + 1);
        }
        retVal.append("</Group>");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map getInstances() {
        return instances;
    }

    /**
     * Stores the given map by reference; every value must still be a MetricInstance for writing to
     * succeed.
     */
    public void setInstances(Map instances) {
        this.instances = instances;
    }

}
