/*
 * Fills a metric's description tab by running GetMetricDescription of in_alerts_settings.xml with
 * the request's indicator_id, one tab row per result row. The permission check is the one it
 * inherits from GetMetricCompactDetailsHandler.
 */
package com.sydalia.alerts.settings.handlers.metrics.properties;

import com.sydalia.alerts.settings.handlers.metrics.operations.GetMetricCompactDetailsHandler;
import com.sydalia.infra.message.entities.JaxbGetMetricDescriptionTab;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;

/**
 * The description tab of a metric (indicator_id): its name, type and description.
 */
public class GetMetricDescriptionTabHandler extends GetMetricCompactDetailsHandler
{
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		// Hashtable takes no null value, so a request without indicator_id throws here before any
		// query runs.
		parameters.put("INDICATOR_ID", getRequestElement().getAttributeValue("indicator_id"));
		I3DbQuery query = new I3DbQuery("GetMetricDescription", "in_alerts_settings.xml", parameters);
		// An unknown metric gives no rows, so the rowset stays empty with the error code 0 that
		// handleRequest set.
		while (query.skipToNextRow())
		{
			JaxbGetMetricDescriptionTab row = new JaxbGetMetricDescriptionTab();
			row.setINDICATORID(query.getCurrentRowColumnValue("INDICATOR_ID"));
			row.setINDICATORNAME(query.getCurrentRowColumnValue("INDICATOR_NAME"));
			row.setINDICATORTYPE(query.getCurrentRowColumnValue("INDICATOR_TYPE"));
			row.setDESCRIPTION(query.getCurrentRowColumnValue("DESCRIPTION"));
			responseRowset.getRow().add(row);
		}
	}
}
