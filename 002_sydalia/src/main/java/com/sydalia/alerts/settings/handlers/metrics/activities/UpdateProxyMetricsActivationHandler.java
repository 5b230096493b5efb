package com.sydalia.alerts.settings.handlers.metrics.activities;

import com.sydalia.alerts.settings.cli.actions.InstanceMetricsActivationContainer;
import com.sydalia.alerts.settings.handlers.AlertsGUIRequestUpdateHandler;
import com.sydalia.alerts.settings.operators.DisableMetricsOperator;
import com.sydalia.alerts.settings.operators.EnableAvailabilityMetricsOperator;
import com.sydalia.alerts.settings.operators.MetricsActivationOperator;
import com.sydalia.alerts.settings.proxy.ProxyMessageFactory;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;

/**
 * A metric's activation that the main sends on to a proxy's Alerts FocalPoint
 * (MetricsActivationOperator's request 2052): the metric (indicator_id) is turned on or off (active
 * Y or N) for the proxy's instances that instance_id lists; "**" (a metric of the FocalPoints
 * themselves) stands for every instance that holds the metric here. The main's 119 and 120
 * (DisableMetricsOperator, EnableAvailabilityMetricsOperator) disable every metric and enable the
 * availability ones here.
 */
public class UpdateProxyMetricsActivationHandler extends AlertsGUIRequestUpdateHandler
{
	/**
	 * The main checked its user before it sent the change on; the request names no user.
	 */
	public boolean userHasPermission() throws PssInternalException
	{
		return true;
	}

	public void absorb(JaxbRowset responseRowset) throws PssInternalException
	{
		String requestId = getRequestElement().getAttributeValue("id");
		// Any id but 2052 is taken as a whole-FocalPoint change: 119 disables, and every other id
		// enables the availability metrics. Those requests need no metric or instances.
		if (!requestId.equals(ProxyMessageFactory.ACTIVITY_REQUEST_ID))
		{
			(requestId.equals("119") ? new DisableMetricsOperator() : new EnableAvailabilityMetricsOperator()).absorb();
			return;
		}
		String metricId = getRequestElement().getAttributeValue("indicator_id");
		// Only the first character counts, Y or N. A missing or empty active attribute throws.
		char active = getRequestElement().getAttributeValue("active").charAt(0);
		Map<String, InstanceMetricsActivationContainer> instancesMetrics = new HashMap<String, InstanceMetricsActivationContainer>();
		for (String instanceId : Utils.getListFromCommaSeparatedString(getRequestElement().getAttributeValue("instance_id")))
		{
			if (instanceId.equals("**"))
			{
				QuickBind bind = new QuickBind();
				// With "**", indicator_id must be a number or parseInt throws.
				bind.add(Integer.parseInt(metricId));
				I3DbQuery query = new I3DbQuery("getMetricInstances", "in_alerts_proxy.xml", bind.getVariables());
				while (query.skipToNextRow())
				{
					// Each instance found here that holds the metric is added. A "**" listed with
					// explicit ids adds those instances again under the same keys.
					put(instancesMetrics, new InstanceMetricsActivationContainer(query.getCurrentRowColumnValue("INSTANCE_ID"), metricId, active, true));
				}
			}
			else
			{
				put(instancesMetrics, new InstanceMetricsActivationContainer(instanceId, metricId, active, true));
			}
		}
		new MetricsActivationOperator(false).absorbActivation(instancesMetrics);
	}

	private static void put(Map<String, InstanceMetricsActivationContainer> instancesMetrics, InstanceMetricsActivationContainer instanceMetric)
	{
		// An entry with a key already present replaces the earlier one, so the last entry for a
		// key wins.
		instancesMetrics.put(instanceMetric.getKey(), instanceMetric);
	}

	/**
	 * The answer carries only the error code.
	 */
	public void buildResponse(JaxbRowset responseRowset) throws PssInternalException
	{
	}

	/**
	 * The change came from the main and goes no further.
	 */
	public void distributeToProxies() throws PssInternalException
	{
	}

	/**
	 * The proxies get no request for this change.
	 */
	protected Document prepareProxyRequestDocument()
	{
		return null;
	}
}
