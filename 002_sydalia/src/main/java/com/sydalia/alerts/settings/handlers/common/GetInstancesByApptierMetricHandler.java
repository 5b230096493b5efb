package com.sydalia.alerts.settings.handlers.common;

import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Lists the instances of the request's apptier_id that the user may view and that have the
 * request's metric (indicator_id), that is, are of the metric's technology.
 */
public class GetInstancesByApptierMetricHandler extends GetInstancesByApptierNodesHandler
{
	protected boolean acceptInstance(I3Instance instance) throws PssInternalException
	{
		// The metric's technology is looked up once for each instance of the tier. If the lookup
		// gives null, no instance is listed.
		String metricTechnology = ProxyDistributor.getMetricTechnology(getRequestElement().getAttributeValue("indicator_id"));
		return instance.getTechnology().getCode().equals(metricTechnology);
	}
}
