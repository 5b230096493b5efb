/*
 * Makes an instance's set of enabled metrics exactly the set listed in the request. absorb
 * collects the INDICATOR_ID values under table/rows and loads every metric that
 * GetMetricsAvailability returns for the instance and technology, each marked disabled ('N'). It
 * then switches the requested ones to 'Y' and passes the complete map to a
 * MetricsActivationOperator. Because the operator receives every known metric, any metric missing
 * from the request ends up disabled. buildResponse only adds a fixed acknowledgement row.
 */
package com.sydalia.alerts.settings.handlers.metrics.activities;

import com.sydalia.alerts.settings.cli.actions.InstanceMetricsActivationContainer;
import com.sydalia.alerts.settings.handlers.AlertsGUIRequestUpdateHandler;
import com.sydalia.alerts.settings.operators.MetricsActivationOperator;
import com.sydalia.alerts.settings.operators.OperatorInterface;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.infra.message.entities.JaxbUpdateMetricsAvailabilityResponce;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class UpdateMetricsActivationHandler extends AlertsGUIRequestUpdateHandler
{
	@Override
	public boolean userHasPermission ()throws PssInternalException
	{
		String instanceId = getRequestElement().getAttributeValue("instance_id");
		String technologyId = getRequestElement().getAttributeValue("technology_id");
	   	// For "AM" the check is the technology-level execute right for "IN", and instance_id is
	   	// ignored. For any other technology the user needs execute rights on the named instance.
	   	if (technologyId.equals("AM"))
	   		return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyExecutePermission(getUserId(), "IN");
	   	else
	   		return AlertsSettingsPermissionsVerifier.userHasAdministrativeInstanceExecutePermission(getUserId(), instanceId);
	}

	@Override 
	public void absorb (JaxbRowset responseRowset)throws PssInternalException
	{
		String instanceId = getRequestElement().getAttributeValue("instance_id");
		String technologyId = getRequestElement().getAttributeValue("technology_id");
		
		// Each child of table/rows is one metric the client wants enabled, identified by its
		// INDICATOR_ID text. A repeated id only sets the same flag twice.
		List<?> metricRows = getRequestElement().getChild("table").getChild("rows").getChildren();
		Iterator<?> metricRowsIterator;
		Element metricRow;
		String indicatorId;
		List<String> enabledMetricsIds = new ArrayList<String>();
		metricRowsIterator = metricRows.iterator();
		while (metricRowsIterator.hasNext())
		{
			metricRow = ((Element) metricRowsIterator.next());    		
			indicatorId = metricRow.getChildText("INDICATOR_ID");
			enabledMetricsIds.add(indicatorId);
		}
		
		// The full map must be built before the request ids are applied, because enabling works by
		// looking entries up in it. Example: the query returns metrics 1, 2 and 3 and the request
		// lists 2, so the operator receives 1=N, 2=Y and 3=N.
		Map<String, InstanceMetricsActivationContainer> allInstancesMetrics = this.getAllInstanceMetrics(instanceId, technologyId);		
		this.enableInstanceMetricsByRequest(instanceId, enabledMetricsIds, allInstancesMetrics);
		Map<String,Object> parameters = MetricsActivationOperator.buildParameters(getUserId(), allInstancesMetrics);
	    OperatorInterface metricsAvailabilityOperator = new MetricsActivationOperator(true);
	    metricsAvailabilityOperator.operate(parameters);		
	}
	
	// Marks the metrics listed in the request as enabled; all others stay disabled
	private void enableInstanceMetricsByRequest(String instanceId, List<String> enabledMetricsIds, Map<String, InstanceMetricsActivationContainer> allInstancesMetrics )
	{
		Iterator<String> enabledMetricsIdsIterator = enabledMetricsIds.iterator();
		while (enabledMetricsIdsIterator.hasNext())
		{
			String metricId = enabledMetricsIdsIterator.next();
			// This container exists only for getKey(). It is built with the same instanceId and
			// metricId arguments as in getAllInstanceMetrics, so the lookup can find the entry
			// created there.
			InstanceMetricsActivationContainer instanceMetricFromRequest  = new InstanceMetricsActivationContainer(instanceId, metricId, 'Y', true);
			String key = instanceMetricFromRequest.getKey();
			InstanceMetricsActivationContainer oldInstanceMetric = allInstancesMetrics.get(key);
			// The map entry is changed in place, so the same map later given to the operator
			// carries the new flag.
			oldInstanceMetric.setEnabled('Y');	
		}
	}

	/**
	 * Builds a map from container key to container for every indicator the query returns, and
	 * every entry starts disabled ('N'). If the query returns the same indicator twice, the later
	 * row replaces the earlier entry.
	 */
	private Map<String, InstanceMetricsActivationContainer> getAllInstanceMetrics(String instanceId, String technologyId)throws PssInternalException
	{
		Hashtable<String, String> queryParameters = new Hashtable<String, String>();
		queryParameters.put ("INSTANCE_ID", instanceId);
		queryParameters.put ("TECHNOLOGY_ID", technologyId);

		Map<String, InstanceMetricsActivationContainer> rc = new HashMap<String, InstanceMetricsActivationContainer>();
		I3DbQuery metricsQuery = new I3DbQuery("GetMetricsAvailability", "in_alerts_settings.xml", queryParameters);
		while (metricsQuery.skipToNextRow())
        {
			String metricId = metricsQuery.getCurrentRowColumnValue ("INDICATOR_ID");
			InstanceMetricsActivationContainer instanceMetric = new InstanceMetricsActivationContainer(instanceId, metricId, 'N', true);
			rc.put(instanceMetric.getKey(), instanceMetric);
        }
		return rc;
	}
	
	@Override
	public void buildResponse (JaxbRowset responseRowset)throws PssInternalException
	{
		// The reply is one fixed acknowledgement row with filled "false" and row number "0". No
		// metric data is returned.
		JaxbUpdateMetricsAvailabilityResponce row = new JaxbUpdateMetricsAvailabilityResponce ();
		row.setUPDATEMETRICSAVAILABILITYRESPONSE("~319");
		row.setFilled("false");
		row.setRownum ("0");
		responseRowset.getRow().add(row);
	}

	/**
	 * The change is not forwarded to proxies, and no proxy request document is built.
	 */
	@Override
	public void distributeToProxies()throws PssInternalException{return;}
	
	@Override
	protected Document prepareProxyRequestDocument (){return null;}

}
