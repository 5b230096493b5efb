package com.sydalia.alerts.settings.handlers.metrics.properties;

import com.sydalia.alerts.settings.cli.actions.TechnologyMetricInstancesContainer;
import com.sydalia.alerts.settings.operators.ActionRowContainer;
import com.sydalia.alerts.settings.operators.ConfigureActionsOperator;
import com.sydalia.alerts.settings.operators.MetricsSettingsCopyOperator;
import com.sydalia.alerts.settings.operators.RemoveActionsOperator;
import com.sydalia.alerts.settings.proxy.ProxyMessageFactory;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.infra.message.JaxbContext;
import com.sydalia.infra.message.entities.JaxbGetMetricCompactDetails;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.transform.JDOMSource;

/**
 * A change of a metric's settings that the main sends on to a proxy's Alerts FocalPoint, taken
 * there for the proxy's instances that instance_id lists: the actions of request 115
 * (ConfigureActionsOperator, MetricsSettingsCopyOperator) replace the metric's actions of their
 * types; the rows of request 118 (MetricsSettingsCopyOperator), the metric and its sons, are copied
 * as its key names (SCHEDULING, THRESHOLDS); the action types under its tab (RemoveActionsOperator)
 * are removed; its table row (the GUI's request) is saved as the main saves it.
 */
public class UpdateProxyMetricPropertiesHandler extends UpdateMetricPropertiesHandler
{
	/**
	 * The main checked its user before it sent the change on.
	 */
	public boolean userHasPermission() throws PssInternalException
	{
		return true;
	}

	public void absorb(JaxbRowset responseRowset) throws PssInternalException
	{
		Element request = getRequestElement();
		String metricId = request.getAttributeValue("indicator_id");
		String technologyId = request.getAttributeValue("technology_id");
		// The set drops an id listed twice in instance_id.
		Set<String> instances = new HashSet<String>(Utils.getListFromCommaSeparatedString(request.getAttributeValue("instance_id")));
		Map<String, TechnologyMetricInstancesContainer> metricInstances = Collections.singletonMap(metricId,
				new TechnologyMetricInstancesContainer(technologyId, metricId, instances));
		List<String> actionTypes = new ArrayList<String>();
		// The branches are tried in order. A tab child removes its action types. A request without
		// rows is the GUI's table row, saved as the main saves it. Rows of request 115 are
		// actions. Any other rows are settings.
		if (request.getChild("tab") != null)
		{
			// A tab without table, rows beneath it throws NullPointerException. A tab with no
			// action-type children removes nothing.
			for (Object actionType : request.getChild("tab").getChild("table").getChild("rows").getChildren("action-type"))
			{
				actionTypes.add(((Element) actionType).getText());
			}
			RemoveActionsOperator.deleteActionsInMain(metricInstances, actionTypes);
		}
		else if (request.getChild("rows") == null)
		{
			super.absorb(responseRowset);
		}
		else if (ProxyMessageFactory.ACTIONS_REQUEST_ID.equals(request.getAttributeValue("id")))
		{
			List<?> rows = request.getChild("rows").getChildren("row");
			for (Object row : rows)
			{
				actionTypes.add(((Element) row).getChildText("ACTION_TYPE"));
			}
			// The old actions of the types sent are removed before the inserts, so each type ends
			// with exactly the rows sent. Types not sent keep their actions. Reversing the order
			// would delete the new rows.
			RemoveActionsOperator.deleteActionsInMain(metricInstances, actionTypes);
			for (Object row : rows)
			{
				Element action = (Element) row;
				ConfigureActionsOperator.insertActionsInMain(new ActionRowContainer(technologyId, metricId, instances, new ActionRowContainer(
						action.getChildText("ACTION_TYPE"), action.getChildText("ALERT_STATUS"), action.getChildText("LASTING"),
						action.getChildText("PARAMETERS"), action.getChildText("TEXT"))));
			}
		}
		else
		{
			List<JaxbGetMetricCompactDetails> settings = new ArrayList<JaxbGetMetricCompactDetails>();
			for (Object row : request.getChild("rows").getChildren("row"))
			{
				settings.add((JaxbGetMetricCompactDetails) JaxbContext.getInstance().unmarshal(new JDOMSource((Element) row), JaxbGetMetricCompactDetails.class));
			}
			// A request without key throws here. "SCHEDULING,THRESHOLDS" copies both parts, and a
			// key naming neither copies neither.
			String key = request.getAttributeValue("key");
			new MetricsSettingsCopyOperator(false).absorbSettings(settings, new ArrayList<String>(instances), key.contains("SCHEDULING"),
					key.contains("THRESHOLDS"));
		}
	}

	/**
	 * The change came from the main and goes no further.
	 */
	public void distributeToProxies() throws PssInternalException
	{
	}
}
