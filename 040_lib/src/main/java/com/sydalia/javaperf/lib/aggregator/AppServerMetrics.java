/*
 * Carries application-server metrics in two forms: nested groups of MetricsGroup, each holding
 * MetricInstance objects whose MetricData entries hold the values, and a flat list of
 * FlatMetricsInfos records. convertToFlatMetrics turns each MetricData in the groups into one flat
 * record and then empties the groups. appendIndentedString writes both lists inside one
 * AppServerMetrics element, so after conversion only the flat records appear. The getters return
 * the live lists, which callers fill directly.
 */
package com.sydalia.javaperf.lib.aggregator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * These classes may be used for communicating JMX data from the agent to the TAC.
 */
public class AppServerMetrics implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/** A list of MetricsGroup objects */
	private List groups = new ArrayList();
	
	/** A list of FlatMetricsInfos objects */
	private List flatMetrics = new ArrayList();
	
	// keys of the metric values map
	private static final String METRIC_NUMERATOR = "value_num";
	private static final String METRIC_DENOMINATOR = "value_denom";
	
	public List getGroups() {
		return groups;	
	}
	
	public List getFlatMetrics() {
		return flatMetrics;	
	}
	
	/**
	 * Shares one String object per distinct text. The first string seen becomes both key and
	 * value, and later equal strings return that first object. Two groups both named "jvm"
	 * therefore end up pointing at one "jvm" object. A null input returns null, because HashMap
	 * allows a null key.
	 */
	private static String getUniqString(String uniqStrOrig, Map uniqStrings) {
		String uniqString = (String)uniqStrings.get(uniqStrOrig);
		if (uniqString == null) {
			uniqString = uniqStrOrig; //save memory!
			uniqStrings.put(uniqStrOrig, uniqStrOrig); //save memory
		}
		
		return uniqString;
	}
	
	/**
	 * The sharing map is local, so strings are shared only among records built in this one call.
	 * New records are appended to flatMetrics, and records from earlier calls are kept.
	 */
	public void convertToFlatMetrics() {
		Map uniqStrings = new HashMap();
		
       for (Iterator groupsItr = groups.iterator();groupsItr.hasNext();) {
    	   Object objectContent = groupsItr.next();
    	   MetricsGroup group = (MetricsGroup)objectContent;
    	   for (Iterator instancesItr = group.getInstances().values().iterator();instancesItr.hasNext();) {
    		   MetricInstance instance = (MetricInstance)instancesItr.next();
    		   for (Iterator metricsItr = instance.getMetrics().iterator(); metricsItr.hasNext();) {
    			   MetricData metricData = (MetricData)metricsItr.next();
    			   // Group and instance names are looked up again for each metric, and each lookup
    			   // returns the same shared object.
    			   String groupName = getUniqString(group.getName(), uniqStrings);
    			   String instanceName = getUniqString(instance.getName(), uniqStrings);
    			   String metricInfoName = getUniqString(metricData.getMetricInfo().getName(), uniqStrings);
    			   String metricInfoDescription = getUniqString(metricData.getMetricInfo().getDescription(),uniqStrings);
    			   // Both value keys must be present. A missing numerator or denominator makes
    			   // toString throw NullPointerException, which stops the conversion partway,
    			   // after some records have been added and before groups is cleared.
    			   String valueNum = getUniqString(metricData.getValues().get(METRIC_NUMERATOR).toString(), uniqStrings);
    			   String valueDenom = getUniqString(metricData.getValues().get(METRIC_DENOMINATOR).toString(), uniqStrings);
    			   FlatMetricsInfos flatMetricsInfos = new FlatMetricsInfos(groupName, instanceName, metricInfoName, metricInfoDescription, valueNum, valueDenom );
    			   flatMetrics.add(flatMetricsInfos);
    		   }
    	   }
       }
       
       // Clearing groups keeps the same metrics from being written twice, once nested and once
       // flat. A second call adds records only for groups added since the first call.
       groups.clear();
       
	}
	
	/**
	 * The XML data.
	 */
	public String toString() {
		StringBuffer retVal = new StringBuffer();
		this.appendIndentedString(retVal, 0);
		return retVal.toString();
	}
	
   /**
    *  Default constructor.
    */
   public AppServerMetrics() {
	 super();
   }

	/**
	 * Children are written one level deeper, but this element's own tags get no indentation.
	 */
	public void appendIndentedString(StringBuffer retVal, int indentation)
	{
		retVal.append("<AppServerMetrics>");
		for (Iterator groupsItr = getGroups().iterator(); groupsItr.hasNext();)
		{
			MetricsGroup group = (MetricsGroup)groupsItr.next();
			group.appendIndentedString(retVal, indentation + 1);
		}
		for (Iterator flatMetricsItr = getFlatMetrics().iterator(); flatMetricsItr.hasNext();)
		{
			FlatMetricsInfos flatMetrics = (FlatMetricsInfos)flatMetricsItr.next();
			flatMetrics.appendIndentedString(retVal, indentation + 1);
		}
		retVal.append("</AppServerMetrics>");
	}
	
}
