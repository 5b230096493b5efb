/*
 * Pairs one technology id and one metric id with the set of instances that share them; toString
 * prints a header and the three values on separate labelled lines.
 */
package com.sydalia.alerts.settings.cli.actions;

import java.util.Set;

public class TechnologyMetricInstancesContainer{

	    /**
	     * Arguments come in the order technology id, metric id, instances; the set is stored as
	     * given, not copied.
	     */
	    public TechnologyMetricInstancesContainer(String technologyId, String metricMomId, Set<String> instances){
	    	m_metricId = metricMomId;
	    	m_technologyId = technologyId; 
	    	m_instances = instances;
	    }

	    public String getMetricId(){
	    	return m_metricId ;
	    }
	    
	    public String toString(){
	        StringBuffer sb = new StringBuffer();
	        sb.append("TechnologyMetricInstancesContainer:\n");
	        sb.append(new StringBuffer().append("Technology ID:").append(m_technologyId).toString());
	        sb.append(new StringBuffer().append("\nMetric ID:").append( m_metricId).toString());
	        sb.append(new StringBuffer().append("\nInstances:").append(m_instances).toString());
	        
	        return sb.toString();
	    }
	    
	    /**
	     * Returns the stored set itself, so a caller that changes it changes this container's
	     * contents.
	     */
	    public Set<String>  getInstances(){
	        return this.m_instances;
	    }
	    
	    public String getTechnologyId(){
	        return this.m_technologyId;
	    }
	    /**
	     * instances setter.
	     * @param instances the instances to set
	     */
	    public void setInstances(Set<String> instances){
	    	m_instances = instances;
	    }
	    private String m_metricId;
	    private String m_technologyId;
	    private Set<String> m_instances;

	}
