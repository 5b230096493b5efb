/*
 * Validates metric group names against the PUGR_GROUP_NAME column of the "getAllMetricGroups"
 * query in "in_alerts_settings.xml", unless the first value is "all". The static set is loaded on
 * the first constructor call and reused afterwards. Contains is exact and case-sensitive, and the
 * loop keeps the last unknown name, so [a, x, y] with x and y unknown reports y.
 */
package com.sydalia.alerts.settings.cli.validators;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MetricGroupsValidator extends AbstractListValidator
{
	private static Set<String> m_allMetricGroups = null;
	
	public MetricGroupsValidator(String orignalValue) throws PssInternalException
	{
		super(orignalValue);
		initMetricGroupList();
	}

	protected String validateValuesExist(List<String> values)
	{
		String rc = "";
		for (String metricGroup: values)
		{
			if (!m_allMetricGroups.contains(metricGroup))
			{
				rc = metricGroup;
			}
		}
		return rc;
	}
	
	private synchronized void initMetricGroupList() throws PssInternalException
	{
		if (m_allMetricGroups == null)
		{
			m_allMetricGroups = new HashSet<String>();
			
			I3DbQuery allMetricGroups = new I3DbQuery("getAllMetricGroups", "in_alerts_settings.xml");
			// Each row adds one name, and repeated names collapse into a single set entry.
			while (allMetricGroups.skipToNextRow())
			{
				String metricGroupName = allMetricGroups.getCurrentRowColumnValue("PUGR_GROUP_NAME");
				m_allMetricGroups.add(metricGroupName);
			}
		}
	}

	protected String getValidatorName()
	{
		return "metric group";
	}

}
