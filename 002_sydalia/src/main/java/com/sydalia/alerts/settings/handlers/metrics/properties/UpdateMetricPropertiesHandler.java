package com.sydalia.alerts.settings.handlers.metrics.properties;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestAsIsRouteToProxyHandler;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;

import org.jdom.Element;

/**
 * Saves the scheduling and thresholds of a metric (indicator_id) on an instance, as the row of the
 * request's table gives them, then passes the request on to the instance's proxy.
 */
public class UpdateMetricPropertiesHandler extends AlertsGUIRequestAsIsRouteToProxyHandler
{
	private static final String[] SCHEDULING_COLUMNS = { "SAMPLING_RATE", "SAMPLING_PERIOD", "TIMING_BASE", "IS_ENABLED",
			"IGNORE_PLANNED_DOWNTIME", "DISPLAY_TYPE" };
	private static final String[] THRESHOLDS_COLUMNS = { "CRITICAL_THRESHOLD", "WARNING_THRESHOLD", "INCLUDE_LIST", "EXCLUDE_LIST",
			"MIN_VALUE_TO_SAMPLE" };

	public void absorb(JaxbRowset responseRowset) throws PssInternalException
	{
		// Only the first row of table/rows is read. A request without table, rows or row throws
		// NullPointerException.
		Element row = getRequestElement().getChild("table").getChild("rows").getChild("row");
		// The id is read as a number, as the condition holds it.
		int instanceId = Integer.parseInt(getRequestElement().getAttributeValue("instance_id"));
		// Each group is updated on its own, so a row may carry only scheduling or only thresholds
		// columns.
		updateSettings("UpdateMetricSchedulingSettings", SCHEDULING_COLUMNS, row, instanceId);
		updateSettings("UpdateMetricThresholdsSettings", THRESHOLDS_COLUMNS, row, instanceId);
	}

	/**
	 * Runs the update when the row gives its columns.
	 */
	private void updateSettings(String queryName, String[] columns, Element row, int instanceId) throws PssInternalException
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		for (String column : columns)
		{
			String value = row.getChildText(column);
			// A missing column skips the whole group, so a group is never half saved. An empty
			// element is saved as "".
			if (value == null)
			{
				return;
			}
			parameters.put(column, value);
		}
		// instanceId is an int, so the condition holds only a number, for example
		// "PUIS_INSTANCE_ID in (42)".
		parameters.put("INSTANCE_ID_CONDITION_FOR_SETTINGS", "PUIS_INSTANCE_ID in (" + instanceId + ")");
		// A request without indicator_id throws NullPointerException from Hashtable.
		parameters.put("INDICATOR_ID", getRequestElement().getAttributeValue("indicator_id"));
		new I3DbQuery(queryName, "in_alerts_settings.xml", parameters);
	}
}
