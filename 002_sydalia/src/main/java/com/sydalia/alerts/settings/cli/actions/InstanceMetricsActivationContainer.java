package com.sydalia.alerts.settings.cli.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  Container used for metrics and instance lists handling.
 */
public class InstanceMetricsActivationContainer
{
	
	private static final String METRIC_ID_NAME = "metricId";
	private static final String INSTANCE_ID_NAME = "instanceId";
	private String m_instanceId;
	private String m_metricId;
	private char m_enabled;
	private boolean m_isMetricInSet;
	/**
	 * @param instanceId
	 * @param metricId
	 * @param enabled
	 * @param isMetricInSet
	 */	
	public InstanceMetricsActivationContainer(String instanceId, String metricId, char enabled, boolean isMetricInSet)
	{
		super();
		m_instanceId = instanceId;
		m_metricId = metricId;
		m_enabled = enabled;
		m_isMetricInSet = isMetricInSet;
	}
	/**
	 * @return Returns the Metric ID.
	 */	
	public String getMetricId()
	{
		return m_metricId;
	}
	/**
	 * @return Returns the Enabled.
	 */	
	public char getEnabled()
	{
		return m_enabled;
	}
	/**
	 * @return Returns the Instance ID.
	 */	
	public String getInstanceId()
	{
		return m_instanceId;
	}
	
	/**
	 * @param name
	 * @return property
	 */
	public String getPropertyByName(String name)
	{
		if (name.equals(INSTANCE_ID_NAME))
		{
			return getInstanceId();
		}
		if (name.equals(METRIC_ID_NAME))
		{
			return getMetricId();
		}
		// Any unknown name maps to the empty string, so every such entry collapses to one "" key
		// in the result lists.
		return "";
	}

	/**
	 * @param list
	 * @param propertyName
	 * @param enabled
	 * @param ignoreEnabled
	 * @return ids
	 */	
	public static List<String> getMetricsIdsListByEnabled(Collection<InstanceMetricsActivationContainer> list, String propertyName, char enabled, boolean ignoreEnabled)
	{
		// Map keys remove duplicates; result order follows HashMap iteration and is not stable.
		Map<String, String> rc = new HashMap<String, String>();
		for (InstanceMetricsActivationContainer instanceMetric : list)
		{
			// With ignoreEnabled true, the enabled char is not checked and every entry counts.
			if (instanceMetric.getEnabled() == enabled || ignoreEnabled)
			{
				String propertyValue = instanceMetric.getPropertyByName(propertyName);
				rc.put(propertyValue, propertyValue);
			}
		}
		// Doing this, the metric id will appear once
		List<String> resultList = new ArrayList<String>();
		resultList.addAll(rc.keySet());
		return resultList;
	}

	/**
	 * @param list
	 * @return ids
	 */	
	public static List<String> getAllInstanceIds(Collection<InstanceMetricsActivationContainer> list)
	{
		// 'Y' has no effect here because ignoreEnabled is true.
		return getMetricsIdsListByEnabled(list, INSTANCE_ID_NAME, 'Y', true);
	}
	/**
	 * @param list
	 * @return ids
	 */	
	public static List<String> getAllMetricsIds(Collection<InstanceMetricsActivationContainer> list)
	{
		return getMetricsIdsListByEnabled(list, METRIC_ID_NAME, 'Y', true);
	}
	
	/**
	 * @param list
	 * @param propertyName
	 * @param enabled
	 * @return ids
	 */
	public static List<String> getMetricsIdsListByEnabled(List<InstanceMetricsActivationContainer> list, String propertyName, char enabled)
	{
		return getMetricsIdsListByEnabled(list, propertyName, enabled, false);
	}
	/**
	 * @param list
	 * @return ids
	 */
	public static List<String> getEnabledInstanceIdsList(List<InstanceMetricsActivationContainer> list)
	{
		return getMetricsIdsListByEnabled(list, INSTANCE_ID_NAME, 'Y');
	}
	/**
	 * @param list
	 * @return ids
	 */
	public static List<String> getDisabledInstanceIdsList(List<InstanceMetricsActivationContainer> list)
	{
		return getMetricsIdsListByEnabled(list, INSTANCE_ID_NAME, 'N');
	}
	/**
	 * @param list
	 * @return ids
	 */
	public static List<String> getEnabledMetricsIdsList(List<InstanceMetricsActivationContainer> list)
	{
		return getMetricsIdsListByEnabled(list, METRIC_ID_NAME, 'Y');
	}
	/**
	 * @param list
	 * @return ids
	 */
	public static List<String> getDisabledMetricsIdsList(List<InstanceMetricsActivationContainer> list)
	{
		return getMetricsIdsListByEnabled(list, METRIC_ID_NAME, 'N');
	}
	/**
	 * In case we need to access this container via an HashMap, this is the key.
	 * @return key
	 */	
	public String getKey()
	{
		// For example, instance "12" and metric "7" give "12_7"; ids that already contain '_' can
		// give the same key for different pairs.
		return new StringBuffer().append(m_instanceId).append("_").append(m_metricId).toString(); 
	}
	
	/**
	 * @param enabled
	 */
	public void setEnabled(char enabled)
    {
        m_enabled = enabled;
    }
	
	/**
	 * @return isInSet
	 */
	public boolean isMetricInSet()
	{
		return m_isMetricInSet;
	}	
	
	/**
	 * @see java.lang.Object#toString()
	 */	
	public String toString()
	{
		return new StringBuffer().append("Instance Id: ").append(m_instanceId).append(". Metric Id:").append(m_metricId).append(" Is Enabled:").append(m_enabled).toString();
	}
}
