package com.sydalia.alerts.settings.proxy;

import com.sydalia.infra.message.JaxbContext;
import com.sydalia.infra.message.entities.JaxbAlertsTabRequest;
import com.sydalia.infra.message.entities.JaxbGetMetricActionsDetails;
import com.sydalia.infra.message.entities.JaxbGetMetricCompactDetails;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.transform.JDOMResult;

/**
 * Builds the alerts settings requests that the main sends to the proxies' Alerts FocalPoint: one
 * request a metric, for the proxy instances that the caller then sets on it.
 */
public class ProxyMessageFactory
{
	/** Request id of a metric's activation change; the same as MetricsActivationOperator's request. */
	public static final String ACTIVITY_REQUEST_ID = "2052";
	/** Request id of a metric's actions (the GUI's update of the actions tab). */
	public static final String ACTIONS_REQUEST_ID = "115";
	/** Request id of a metric's scheduling and thresholds (the GUI's update of the metric properties). */
	public static final String SETTINGS_REQUEST_ID = "118";

	private static JaxbAlertsTabRequest createProxyMessage(String requestId, String metricId, String technologyId)
	{
		JaxbAlertsTabRequest request = new JaxbAlertsTabRequest();
		request.setId(requestId);
		request.setIndicatorId(metricId);
		request.setTechnologyId(technologyId);
		// The caller fills in the proxy instances once the message is built.
		request.setInstanceId("");
		return request;
	}

	/**
	 * @param active Y to enable the metric, N to disable it
	 */
	public static JaxbAlertsTabRequest createActivitySettingsProxyMessage(String metricId, String active)
	{
		// An activation names no technology, only the metric.
		JaxbAlertsTabRequest request = createProxyMessage(ACTIVITY_REQUEST_ID, metricId, null);
		request.setKey("UPDATE_METRICS_AVAILABILITY");
		request.setActive(active);
		return request;
	}

	/**
	 * The metric's actions, which replace the actions of their types on the instances.
	 */
	public static JaxbAlertsTabRequest createActionsProxyMessage(String metricId, String technologyId, List<JaxbGetMetricActionsDetails> actions)
	{
		JaxbAlertsTabRequest request = createProxyMessage(ACTIONS_REQUEST_ID, metricId, technologyId);
		// The actions keep the caller's order.
		request.getRows().addAll(actions);
		return request;
	}

	/**
	 * The source settings of the metric and of its son metrics, with which parts of them to copy.
	 */
	public static JaxbAlertsTabRequest createCombinedSettingsProxyMessage(JaxbGetMetricCompactDetails metricSettings, String technologyId,
			Map<String, List<String>> sonMetrics, Map<String, JaxbGetMetricCompactDetails> metricsSettings, Boolean copyScheduling,
			Boolean copyThresholds)
	{
		String metricId = metricSettings.getINDICATORID();
		JaxbAlertsTabRequest request = createProxyMessage(SETTINGS_REQUEST_ID, metricId, technologyId);
		// The key names the parts to copy: SCHEDULING, THRESHOLDS or SCHEDULING,THRESHOLDS
		String key = copyScheduling.booleanValue() ? "SCHEDULING" : "";
		if (copyThresholds.booleanValue())
		{
			key = key.equals("") ? "THRESHOLDS" : key + ",THRESHOLDS";
		}
		request.setKey(key);
		// The metric's own row comes first, so its son rows follow it in the order of its son
		// list.
		request.getRows().add(metricSettings);
		// A metric without an entry in sonMetrics sends its own row only.
		List<String> sons = sonMetrics.get(metricId);
		if (sons != null)
		{
			for (String sonId : sons)
			{
				JaxbGetMetricCompactDetails sonSettings = metricsSettings.get(sonId);
				// A son without settings in metricsSettings is left out.
				if (sonSettings != null)
				{
					request.getRows().add(sonSettings);
				}
			}
		}
		return request;
	}

	/**
	 * @return a document whose GUI root holds the request, as the proxy reads it
	 */
	public static Document getProxyRequestDocument(JaxbAlertsTabRequest request) throws PssInternalException
	{
		JDOMResult result = new JDOMResult();
		JaxbContext.getInstance().marshal(request, result);
		Element root = new Element("root");
		// The proxy reads the request under a root named GUI.
		root.setAttribute("name", "GUI");
		// The element is detached first because JDOM refuses to add an element that still has a
		// parent.
		root.addContent((Element) result.getDocument().getRootElement().detach());
		return new Document(root);
	}
}
