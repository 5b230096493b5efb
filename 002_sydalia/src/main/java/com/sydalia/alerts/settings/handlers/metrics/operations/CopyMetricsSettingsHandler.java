/*
 * Copies the settings of selected metrics from one source instance to a list of target instances.
 * userHasPermission requires execute rights on the source and on every target listed under
 * instances-table. absorb reads the indicator ids from metrics-table, the target ids from
 * instances-table, and three flags from the scheduling, thresholds and actions elements. It passes
 * these, with the user id and technology, to a MetricsSettingsCopyOperator. buildResponse adds a
 * fixed acknowledgement row, and nothing is sent to proxies.
 */
package com.sydalia.alerts.settings.handlers.metrics.operations;

import com.sydalia.alerts.settings.handlers.AlertsGUIRequestUpdateHandler;
import com.sydalia.alerts.settings.operators.MetricsSettingsCopyOperator;
import com.sydalia.alerts.settings.permissions.AlertsSettingsPermissionsVerifier;
import com.sydalia.infra.message.entities.JaxbCopyMetricsSettingsResponce;
import com.sydalia.infra.message.entities.JaxbRowset;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class CopyMetricsSettingsHandler extends AlertsGUIRequestUpdateHandler
{
	private MetricsSettingsCopyOperator metricsSettingsCopyOperator;
    @Override
    public boolean userHasPermission ()throws PssInternalException
	{
		String instanceId = getRequestElement().getAttributeValue("instance_id");
		String technologyId = getRequestElement().getAttributeValue("technology_id");
	   	// For "AM" the answer rests only on the technology-level execute right for "IN". Neither
	   	// the source nor the target instances are checked in that case.
	   	if (technologyId.equals("AM"))
	   		return AlertsSettingsPermissionsVerifier.userHasAdministrativeTechnologyExecutePermission(getUserId(), "IN");
	   	// Outside "AM" the source instance is checked first, and a refusal returns at once, before
	   	// any target is examined.
	   	if (!AlertsSettingsPermissionsVerifier.userHasAdministrativeInstanceExecutePermission(getUserId(), instanceId))
	   		return false;
	   	Element instancesTable = getRequestElement().getChild("instances-table");
	   	// A missing instances-table or rows element counts as no targets, leaving only the source
	   	// check. Otherwise a single denied target refuses the whole request. Example: the source
	   	// is allowed, target A is allowed and target B is denied, so the result is false.
	   	if (instancesTable != null && instancesTable.getChild("rows") != null)
	   	{
	   		Iterator<?> targetRowsIterator = instancesTable.getChild("rows").getChildren().iterator();
	   		while (targetRowsIterator.hasNext())
	   		{
	   			String targetInstanceId = ((Element) targetRowsIterator.next()).getChildText("INSTANCE_ID");
	   			if (!AlertsSettingsPermissionsVerifier.userHasAdministrativeInstanceExecutePermission(getUserId(), targetInstanceId))
	   				return false;
	   		}
	   	}
	   	return true;
	}

	@Override 
	public void absorb (JaxbRowset responseRowset)throws PssInternalException
	{
		metricsSettingsCopyOperator = new MetricsSettingsCopyOperator(true);
		String sourceInstanceId = getRequestElement().getAttributeValue("instance_id");
		String technologyId = getRequestElement().getAttributeValue("technology_id");
		
		
		// Both metrics-table/rows and instances-table/rows are read directly here, so the request
		// must contain them by the time absorb runs.
		List<?> metricRows = getRequestElement().getChild("metrics-table").getChild("rows").getChildren();
		List<?> instancesRows = getRequestElement().getChild("instances-table").getChild("rows").getChildren();
		
		Boolean copyScheduling = false;
		Boolean copyThresholds = false;
		Boolean copyActions = false;
		
		// A flag becomes true only when its element's text is exactly "true". "TRUE", "yes" or an
		// empty element leave it false, and all three elements must be present.
		if (getRequestElement().getChild("scheduling").getValue().equals("true"))
			 copyScheduling = true;
		if (getRequestElement().getChild("thresholds").getValue().equals("true"))
			 copyThresholds = true;
		if (getRequestElement().getChild("actions").getValue().equals("true"))
			 copyActions = true;
		
		
		Iterator<?> metricRowsIterator;
		Iterator<?> instanceRowsIterator;
		Element metricRow;
		Element instanceRow;
		
		String indicatorId;
		String instanceId;
		
		List<String> metricsList = new ArrayList<String>();
		List<String> instancesList = new ArrayList<String>();
		
		metricRowsIterator = metricRows.iterator();
		while (metricRowsIterator.hasNext())
		{
			metricRow = ((Element) metricRowsIterator.next());  
			indicatorId = metricRow.getChildText("INDICATOR_ID");
			metricsList.add(indicatorId);
		}
		
		instanceRowsIterator = instancesRows.iterator();
		while (instanceRowsIterator.hasNext())
		{
			instanceRow = ((Element) instanceRowsIterator.next());  
			instanceId = instanceRow.getChildText("INSTANCE_ID");
			instancesList.add(instanceId);
		}
		
		// Target ids are passed exactly as listed. If the source instance also appears in
		// instances-table, it is not removed from instancesList here.
		Map<String,Object> parameters = MetricsSettingsCopyOperator.buildParameters(getUserId(), sourceInstanceId, technologyId, 
				copyScheduling, copyThresholds, copyActions, metricsList, instancesList);
	    metricsSettingsCopyOperator.operate(parameters);
	}

	@Override
	public void buildResponse (JaxbRowset responseRowset)throws PssInternalException
	{
		JaxbCopyMetricsSettingsResponce row = new JaxbCopyMetricsSettingsResponce ();
		// The reply is a single fixed acknowledgement row with filled "false" and row number "0".
		row.setCOPYMETRICSSETTINGSRESPONSE("~320");
		row.setFilled("false");
		row.setRownum ("0");
		responseRowset.getRow().add(row);
	}

	/**
	 * Nothing is forwarded to proxies, which matches the null proxy request document.
	 */
	public void distributeToProxies()throws PssInternalException{return;}
	
	@Override
	protected Document prepareProxyRequestDocument (){return null;}

}
