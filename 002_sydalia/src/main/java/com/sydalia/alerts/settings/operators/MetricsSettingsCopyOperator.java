/*
 * Copies per-metric alert settings (scheduling, thresholds and actions) from one source instance
 * to a list of target instances in the database, and builds per-proxy request documents that
 * mirror the same changes. absorb reads the parameters that buildParameters lays out, adds son
 * metric ids to the metric list, and loads the source settings, source actions and the targets'
 * existing settings into maps. It then walks each metric to update or insert rows and to append
 * one document per proxy, which distributeToProxies later sends. Every database helper writes into
 * one shared Hashtable of query parameters, overwriting keys as it goes. absorbSettings reuses
 * only the update-or-insert step for rows it is handed.
 */
package com.sydalia.alerts.settings.operators;

import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.alerts.settings.proxy.ProxyMessageFactory;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.infra.message.entities.JaxbAlertsTabRequest;
import com.sydalia.infra.message.entities.JaxbGetMetricActionsDetails;
import com.sydalia.infra.message.entities.JaxbGetMetricCompactDetails;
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

public class MetricsSettingsCopyOperator extends OperatorBasic
{
	/**
	 * These keys are read by absorb and written by buildParameters, so a key changed on one side
	 * must be changed on the other.
	 */
	public static final String TECHNOLOGY_ID = "technology_id";
	public static final String SOURCE_INSTANCE_ID = "source_instances_id";
	public static final String TARGET_INSTANCES_LIST = "target_instances_list";
	public static final String METRICS_LIST = "metrics_list";
	public static final String SCHEDULING_COPY = "scheduling_copy";
	public static final String THRESHOLDS_COPY = "thresholds_copy";
	public static final String ACTIONS_COPY = "actions_copy";
	/**
	 * Set only in absorb and read by both proxy-message builders, so those builders depend on
	 * absorb having run first.
	 */
	private String technologyId;
	/**
	 * Keyed by proxy id; each list gains one document per copied metric, plus one more per metric
	 * whose actions are copied. With two copied metrics, two proxies and actions on one metric,
	 * each proxy's list holds three documents.
	 */
	private Map<String, List<Document>> proxyMessagesMap;
	/**
	 * Keyed by proxy id; holds the proxy-side ids of the target instances that ProxyDistributor
	 * maps to that proxy.
	 */
	private Map<String, List<String>> proxyInstancesMap;
	/**
	 * Keyed by metric id; lists the instances that the existing-settings query returned. This
	 * decides whether a target gets updated or inserted.
	 */
	private Map<String, List<String>> metricInstanceExistingSettings;
	/**
	 * Filled from buildSonMetricIds and handed as a whole to the settings message factory, so each
	 * proxy message can carry son data.
	 */
	private Map<String, List<String>> sonMetricsList;
	/**
	 * The source instance's settings row for each metric id, including son metrics.
	 */
	private Map<String, JaxbGetMetricCompactDetails> sourceMetricsSettings;
	/**
	 * Source actions for each metric id, in query row order. A metric with no action rows has no
	 * key at all.
	 */
	private Map<String, List<JaxbGetMetricActionsDetails>> sourceMetricsActionSettings;

	/**
	 * The flag goes to the base class, and distributeToProxies reads it back through
	 * getShouldQueueMessage.
	 */
	public MetricsSettingsCopyOperator(boolean shouldQueueMessage)
	{
		super(shouldQueueMessage);
	}

	@Override
	public Element getProxyRequest() throws PssInternalException
	{
		return null;
	}
	
	/**
	 * The order matters: parameters are read, then sons are added, then the three loads run, then
	 * proxies are grouped, and only then does the per-metric work write to the database and queue
	 * messages.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void absorb() throws PssInternalException
	{
		// Fresh maps on each call, so documents from an earlier absorb are not sent again.
		proxyMessagesMap = new HashMap<String, List<Document>>();
		proxyInstancesMap = new HashMap<String, List<String>>();
		
		// The casts expect the types that buildParameters stores. The three Boolean flags are
		// unboxed further down, so a null flag throws NullPointerException.
		technologyId = (String)getParameterByName(TECHNOLOGY_ID);
		String sourceInstanceId = (String)getParameterByName(SOURCE_INSTANCE_ID);
		List<String> metricsList = (List<String>)getParameterByName(METRICS_LIST);
		List<String> targetInstancesList = (List<String>)getParameterByName(TARGET_INSTANCES_LIST);
		Boolean copyScheduling = (Boolean)getParameterByName(SCHEDULING_COPY);
		Boolean copyThresholds = (Boolean)getParameterByName(THRESHOLDS_COPY);
		Boolean copyActions = (Boolean)getParameterByName(ACTIONS_COPY);
		
		// INSTANCE_ID starts as the source instance, which the three load queries need. The insert
		// helpers later overwrite it with a target id, so every load must run before any insert.
		Hashtable<String, String> queryParameters = new Hashtable<String, String>();
		queryParameters.put("INSTANCE_ID", sourceInstanceId);
		queryParameters.put("INDICATOR_ID_LIST", Utils.getStringFromList(metricsList, false));
		queryParameters.put("INSTANCE_ID_LIST", Utils.getStringFromList(targetInstancesList, false));
		
		// If the returned map holds the lists [S1, S2] and [S3], then metricsList [M1] becomes
		// [M1, S1, S2, S3]. Sons are then copied like any other metric.
		sonMetricsList = buildSonMetricIds(Utils.getStringFromList(metricsList, false));
		
		Iterator<List<String>> sonsListIter = sonMetricsList.values().iterator();
		while(sonsListIter.hasNext())
		{
		    List<String> sonsList = sonsListIter.next();
		    metricsList.addAll(sonsList);
		}
		
		// Rebuilt from the extended list so the loads below also fetch the son metrics' rows.
		queryParameters.put("INDICATOR_ID_LIST", Utils.getStringFromList(metricsList, false));
		
		buildInstanceMetricsSettingsStructure(queryParameters);
		buildInstanceMetricsActionSettingsStructure(queryParameters);
		buildExistingMetricInstanceSettings(queryParameters);
		
		// Proxies are grouped once, before the loop, so each metric can simply append one document
		// per proxy.
		prepareProxyDistributionData(targetInstancesList);
		
		// for each metric
		Iterator<String> metricsIter = metricsList.iterator();
		while(metricsIter.hasNext())
		{	
			String metricId = metricsIter.next();
			JaxbGetMetricCompactDetails sourceMetricSettingsRow = sourceMetricsSettings.get(metricId);
			
			// A metric (son or not) with no source row gets no database change and no proxy
			// message.
			if(sourceMetricSettingsRow == null)
			{
				// no row for source metric on source instance
				continue;
			}
			
			// The map lookup gives null when no target has the metric yet. absorbMetricSettings
			// treats that like an empty list and inserts for every target.
			absorbMetricSettings(sourceMetricSettingsRow, metricInstanceExistingSettings.get(metricId), targetInstancesList, queryParameters, copyScheduling, copyThresholds);
			
			// prepare proxy settings messages
			prepareProxySettingsMessages(sourceMetricSettingsRow, copyScheduling, copyThresholds);
	
			// Target actions are replaced only when the source has at least one action for this
			// metric. Otherwise the targets keep their own.
			if(copyActions && sourceMetricsActionSettings.containsKey(metricId))
			{
				// The delete runs before the inserts, so targets end with exactly the source's
				// actions rather than a merge. With 2 targets and 3 actions this gives one delete
				// and 6 inserts.
				deleteMetricActions(targetInstancesList, metricId, queryParameters);
				
				List<JaxbGetMetricActionsDetails> actionsList = sourceMetricsActionSettings.get(metricId);
				
				// replace the target actions with the source actions
				Iterator<String> targetInstancesIter = targetInstancesList.iterator();
				while(targetInstancesIter.hasNext())
				{
					String targetInstance = targetInstancesIter.next();
					Iterator<JaxbGetMetricActionsDetails> actionsIter = actionsList.iterator();
					while(actionsIter.hasNext())
					{
						JaxbGetMetricActionsDetails action = actionsIter.next();
						insertMetricActions(targetInstance, metricId, queryParameters, action);
					}
				}
				
				prepareProxyActionsMessages(metricId, actionsList);
			}
		}
	}
	
	/**
	 * Copies the settings of the metrics, as the rows give them, to the target instances: the
	 * instances that have the metric's settings are updated, the others get them. A proxy's Alerts
	 * FocalPoint takes the settings that the main sends on (request 118) this way.
	 */
	public void absorbSettings(List<JaxbGetMetricCompactDetails> rows, List<String> targetInstancesList, Boolean copyScheduling, Boolean copyThresholds) throws PssInternalException
	{
		// Unlike absorb, there is no son expansion and no source query: the rows are used as
		// given. Nothing is queued for proxies either.
		List<String> metricsList = new ArrayList<String>();
		for (JaxbGetMetricCompactDetails row : rows)
		{
			metricsList.add(row.getINDICATORID());
		}
		// No INSTANCE_ID is set here; the insert helpers supply it for each target.
		Hashtable<String, String> queryParameters = new Hashtable<String, String>();
		queryParameters.put("INDICATOR_ID_LIST", Utils.getStringFromList(metricsList, false));
		queryParameters.put("INSTANCE_ID_LIST", Utils.getStringFromList(targetInstancesList, false));
		buildExistingMetricInstanceSettings(queryParameters);
		for (JaxbGetMetricCompactDetails row : rows)
		{
			absorbMetricSettings(row, metricInstanceExistingSettings.get(row.getINDICATORID()), targetInstancesList, queryParameters, copyScheduling, copyThresholds);
		}
	}

	/**
	 * Decides, for each target, between an update and an insert. INDICATOR_TYPE must be non-null,
	 * because equals is called on it.
	 */
	private void absorbMetricSettings(JaxbGetMetricCompactDetails sourceMetricSettingsRow, List<String> existingInstances, List<String> targetInstancesList,
			Hashtable<String, String> queryParameters, Boolean copyScheduling, Boolean copyThresholds) throws PssInternalException
	{
		String metricType = sourceMetricSettingsRow.getINDICATORTYPE();
		
		// Updates cover all existing instances in a single statement per kind.
		if((existingInstances != null) && (!existingInstances.isEmpty()))
		{
			// A SON metric never has scheduling updated, and never has scheduling inserted on its
			// own.
			if(copyScheduling && !metricType.equals("SON"))
			{
				updateMetricSchedulingSettings(existingInstances, queryParameters, sourceMetricSettingsRow);
			}
			
			if(copyThresholds)
			{
				updateMetricThresholdsSettings(existingInstances, queryParameters, sourceMetricSettingsRow);
			}
		}
		
		// insert settings for each target instance that has none yet
		Iterator<String> targetInstancesIter = targetInstancesList.iterator();
		while(targetInstancesIter.hasNext())
		{
			String targetInstance = targetInstancesIter.next();
			
			// Instances that already have settings are never inserted again, even when no update
			// ran for them.
			if((existingInstances != null) && existingInstances.contains(targetInstance))
			{
				// already handled by the updates above
				continue;
			}
			
			// With both flags set there is one combined insert, and no SON check applies, so a SON
			// metric gets scheduling values too. With scheduling alone on a SON metric, neither
			// branch below runs, so nothing is inserted.
			if(copyScheduling && copyThresholds)
			{
				// insert all source metric settings
				insertMetricAllSettings(targetInstance, queryParameters, sourceMetricSettingsRow);
			}
			else
			{
				if(copyScheduling && !metricType.equals("SON"))
				{
					// insert only scheduling source metric settings
					insertMetricSchedulingSettings(targetInstance, queryParameters, sourceMetricSettingsRow);
				}
				else if(copyThresholds)
				{
					// insert only thresholds source metric settings
					insertMetricThresholdsSettings(targetInstance, queryParameters, sourceMetricSettingsRow);
				}
			}
		}
	}
	
	/**
	 * Runs with the source INSTANCE_ID and the expanded INDICATOR_ID_LIST. If the same indicator
	 * id comes back twice, the later row replaces the earlier one.
	 */
	protected void buildInstanceMetricsSettingsStructure(Hashtable<String, String> queryParameters) throws PssInternalException
	{
		// get all metric settings from source instance and create a loaded structure
		sourceMetricsSettings = new HashMap<String, JaxbGetMetricCompactDetails>();
		
		I3DbQuery query = new I3DbQuery("GetAllInstanceMetricsSpecialSettings", "in_alerts_settings.xml", queryParameters);
		while(query.skipToNextRow())
		{
			String indicatorId = query.getCurrentRowColumnValue("INDICATOR_ID");
			
			JaxbGetMetricCompactDetails metricRow = new JaxbGetMetricCompactDetails();
			metricRow.setINDICATORID(indicatorId);
			metricRow.setINDICATORTYPE(query.getCurrentRowColumnValue("INDICATOR_TYPE"));
			metricRow.setISENABLED(query.getCurrentRowColumnValue("IS_ENABLED"));
			metricRow.setDISPLAYTYPE(query.getCurrentRowColumnValue("DISPLAY_TYPE"));
			metricRow.setKEYMETRIC(query.getCurrentRowColumnValue("KEY_METRIC"));
			metricRow.setSAMPLINGRATE(query.getCurrentRowColumnValue("SAMPLING_RATE"));
			metricRow.setSAMPLINGPERIOD(query.getCurrentRowColumnValue("SAMPLING_PERIOD"));
			metricRow.setTIMINGBASE(query.getCurrentRowColumnValue("TIMING_BASE"));
			metricRow.setIGNOREPLANNEDDOWNTIME(query.getCurrentRowColumnValue("IGNORE_PLANNED_DOWNTIME"));
			metricRow.setWARNINGTHRESHOLD(query.getCurrentRowColumnValue("WARNING_THRESHOLD"));
			metricRow.setCRITICALTHRESHOLD(query.getCurrentRowColumnValue("CRITICAL_THRESHOLD"));
			// The MIN_VALUE column is stored here, and the thresholds helpers send it as
			// MIN_VALUE_TO_SAMPLE.
			metricRow.setMINVALUETOSAMPLE(query.getCurrentRowColumnValue("MIN_VALUE"));
			metricRow.setINCLUDELIST(query.getCurrentRowColumnValue("INCLUDE_LIST"));
			metricRow.setEXCLUDELIST(query.getCurrentRowColumnValue("EXCLUDE_LIST"));
			
			sourceMetricsSettings.put(indicatorId, metricRow);
		}
	}
	
	protected void buildInstanceMetricsActionSettingsStructure(Hashtable<String, String> queryParameters) throws PssInternalException
	{
		// get all actions settings from source instance and create a loaded structure
		sourceMetricsActionSettings = new HashMap<String, List<JaxbGetMetricActionsDetails>>();
		
		I3DbQuery query = new I3DbQuery("GetAllInstanceMetricsSpecialActionsSettings", "in_alerts_settings.xml", queryParameters);
		while(query.skipToNextRow())
		{
			String indicatorId = query.getCurrentRowColumnValue("INDICATOR_ID");
			
			JaxbGetMetricActionsDetails actionRow = new JaxbGetMetricActionsDetails();
			actionRow.setACTIONTYPE(query.getCurrentRowColumnValue("ACTION_TYPE"));
			actionRow.setALERTSTATUS(query.getCurrentRowColumnValue("ALERT_STATUS"));
			actionRow.setLASTING(query.getCurrentRowColumnValue("LASTING"));
			actionRow.setPARAMETERS(query.getCurrentRowColumnValue("PARAMETERS"));
			actionRow.setTEXT(query.getCurrentRowColumnValue("TEXT"));
			
			// Action rows are grouped per indicator, creating the list on the first row, so all of
			// a metric's actions stay in their row order.
			List<JaxbGetMetricActionsDetails> metricActions = sourceMetricsActionSettings.get(indicatorId);
			if(metricActions == null)
			{
				metricActions = new ArrayList<JaxbGetMetricActionsDetails>();
				sourceMetricsActionSettings.put(indicatorId, metricActions);
			}
			
			metricActions.add(actionRow);
		}
	}
	
	/**
	 * The field is replaced on each call, so absorbSettings and absorb each see only their own
	 * query's result.
	 */
	private void buildExistingMetricInstanceSettings(Hashtable<String, String> queryParameters) throws PssInternalException
	{
		// get the target instances that already have settings, per metric
		metricInstanceExistingSettings = new HashMap<String, List<String>>();
		
		I3DbQuery query = new I3DbQuery("GetExistingInstanceMetricSettings", "in_alerts_settings.xml", queryParameters);
		while(query.skipToNextRow())
		{
			String indicatorId = query.getCurrentRowColumnValue("INDICATOR_ID");
			String instanceId = query.getCurrentRowColumnValue("INSTANCE_ID");
			
			List<String> indicatorInstances = metricInstanceExistingSettings.get(indicatorId);
			
			if(indicatorInstances == null)
			{
				indicatorInstances = new ArrayList<String>();
				metricInstanceExistingSettings.put(indicatorId, indicatorInstances);
			}
			// A repeated row would list the same instance twice.
			indicatorInstances.add(instanceId);
		}
	}
	
	private void updateMetricSchedulingSettings(List<String> targetInstances, Hashtable<String, String> queryParameters, JaxbGetMetricCompactDetails sourceMetricSettingsRow) throws PssInternalException
	{
		// The SQL condition is built from the whole list rendered by Utils.getStringFromList. Keys
		// set here stay in the shared table for later queries unless overwritten.
		queryParameters.put("INSTANCE_ID_CONDITION_FOR_SETTINGS", "PUIS_INSTANCE_ID in (" + Utils.getStringFromList(targetInstances, false) + ")");
		queryParameters.put("INDICATOR_ID", sourceMetricSettingsRow.getINDICATORID());
		queryParameters.put("SAMPLING_RATE", sourceMetricSettingsRow.getSAMPLINGRATE());
		queryParameters.put("SAMPLING_PERIOD", sourceMetricSettingsRow.getSAMPLINGPERIOD());
		queryParameters.put("TIMING_BASE", sourceMetricSettingsRow.getTIMINGBASE());
		queryParameters.put("IS_ENABLED", sourceMetricSettingsRow.getISENABLED());
		queryParameters.put("IGNORE_PLANNED_DOWNTIME", sourceMetricSettingsRow.getIGNOREPLANNEDDOWNTIME());
		queryParameters.put("DISPLAY_TYPE", sourceMetricSettingsRow.getDISPLAYTYPE());
		
		new I3DbQuery("UpdateMetricSchedulingSettings", "in_alerts_settings.xml", queryParameters);
	}
	
	private void insertMetricSchedulingSettings(String targetInstance, Hashtable<String, String> queryParameters, JaxbGetMetricCompactDetails sourceMetricSettingsRow) throws PssInternalException
	{
		// Overwrites INSTANCE_ID in the shared table, so later queries see this target instead of
		// the source.
		queryParameters.put("INSTANCE_ID", targetInstance);
		queryParameters.put("INDICATOR_ID", sourceMetricSettingsRow.getINDICATORID());
		queryParameters.put("SAMPLING_RATE", sourceMetricSettingsRow.getSAMPLINGRATE());
		queryParameters.put("SAMPLING_PERIOD", sourceMetricSettingsRow.getSAMPLINGPERIOD());
		queryParameters.put("TIMING_BASE", sourceMetricSettingsRow.getTIMINGBASE());
		queryParameters.put("IS_ENABLED", sourceMetricSettingsRow.getISENABLED());
		queryParameters.put("IGNORE_PLANNED_DOWNTIME", sourceMetricSettingsRow.getIGNOREPLANNEDDOWNTIME());
		queryParameters.put("DISPLAY_TYPE", sourceMetricSettingsRow.getDISPLAYTYPE());
		
		new I3DbQuery("InsertMetricSchedulingSettings", "in_alerts_settings.xml", queryParameters);
	}
	
	private void updateMetricThresholdsSettings(List<String> targetInstances, Hashtable<String, String> queryParameters, JaxbGetMetricCompactDetails sourceMetricSettingsRow) throws PssInternalException
	{
		// Uses the same condition key as the scheduling update; each update sets it again before
		// running.
		queryParameters.put("INSTANCE_ID_CONDITION_FOR_SETTINGS", "PUIS_INSTANCE_ID in (" + Utils.getStringFromList(targetInstances, false) + ")");
		queryParameters.put("INDICATOR_ID", sourceMetricSettingsRow.getINDICATORID());
		queryParameters.put("CRITICAL_THRESHOLD", sourceMetricSettingsRow.getCRITICALTHRESHOLD());
		queryParameters.put("WARNING_THRESHOLD", sourceMetricSettingsRow.getWARNINGTHRESHOLD());
		queryParameters.put("INCLUDE_LIST", sourceMetricSettingsRow.getINCLUDELIST());
		queryParameters.put("EXCLUDE_LIST", sourceMetricSettingsRow.getEXCLUDELIST());
		queryParameters.put("MIN_VALUE_TO_SAMPLE", sourceMetricSettingsRow.getMINVALUETOSAMPLE());
		
		new I3DbQuery("UpdateMetricThresholdsSettings", "in_alerts_settings.xml", queryParameters);
	}
	
	private void insertMetricThresholdsSettings(String targetInstance, Hashtable<String, String> queryParameters, JaxbGetMetricCompactDetails sourceMetricSettingsRow) throws PssInternalException
	{
		queryParameters.put("INSTANCE_ID", targetInstance);
		queryParameters.put("INDICATOR_ID", sourceMetricSettingsRow.getINDICATORID());
		queryParameters.put("CRITICAL_THRESHOLD", sourceMetricSettingsRow.getCRITICALTHRESHOLD());
		queryParameters.put("WARNING_THRESHOLD", sourceMetricSettingsRow.getWARNINGTHRESHOLD());
		queryParameters.put("INCLUDE_LIST", sourceMetricSettingsRow.getINCLUDELIST());
		queryParameters.put("EXCLUDE_LIST", sourceMetricSettingsRow.getEXCLUDELIST());
		queryParameters.put("MIN_VALUE_TO_SAMPLE", sourceMetricSettingsRow.getMINVALUETOSAMPLE());
		
		new I3DbQuery("InsertMetricThresholdsSettings", "in_alerts_settings.xml", queryParameters);
	}
	
	/**
	 * Sets every scheduling and thresholds key, so one statement creates the complete row.
	 */
	private void insertMetricAllSettings(String targetInstance, Hashtable<String, String> queryParameters, JaxbGetMetricCompactDetails sourceMetricSettingsRow) throws PssInternalException
	{
		queryParameters.put("INSTANCE_ID", targetInstance);
		queryParameters.put("INDICATOR_ID", sourceMetricSettingsRow.getINDICATORID());
		queryParameters.put("SAMPLING_RATE", sourceMetricSettingsRow.getSAMPLINGRATE());
		queryParameters.put("SAMPLING_PERIOD", sourceMetricSettingsRow.getSAMPLINGPERIOD());
		queryParameters.put("TIMING_BASE", sourceMetricSettingsRow.getTIMINGBASE());
		queryParameters.put("IS_ENABLED", sourceMetricSettingsRow.getISENABLED());
		queryParameters.put("IGNORE_PLANNED_DOWNTIME", sourceMetricSettingsRow.getIGNOREPLANNEDDOWNTIME());
		queryParameters.put("DISPLAY_TYPE", sourceMetricSettingsRow.getDISPLAYTYPE());
		queryParameters.put("CRITICAL_THRESHOLD", sourceMetricSettingsRow.getCRITICALTHRESHOLD());
		queryParameters.put("WARNING_THRESHOLD", sourceMetricSettingsRow.getWARNINGTHRESHOLD());
		queryParameters.put("INCLUDE_LIST", sourceMetricSettingsRow.getINCLUDELIST());
		queryParameters.put("EXCLUDE_LIST", sourceMetricSettingsRow.getEXCLUDELIST());
		queryParameters.put("MIN_VALUE_TO_SAMPLE", sourceMetricSettingsRow.getMINVALUETOSAMPLE());
		
		new I3DbQuery("InsertAllMetricSettings", "in_alerts_settings.xml", queryParameters);
	}
	
	private void deleteMetricActions(List<String> targetInstances, String metricId, Hashtable<String, String> queryParameters) throws PssInternalException
	{
		// Uses its own condition key, separate from the settings one, and deletes for all targets
		// at once.
		queryParameters.put("INSTANCE_ID_CONDITION_FOR_ACTIONS", "PUAS_INSTANCE_ID in (" + Utils.getStringFromList(targetInstances, false) + ")");
		queryParameters.put("INDICATOR_ID", metricId);
		
		new I3DbQuery("DeleteMetricActionsByIndicatorIdandInstanceId", "in_alerts_settings.xml", queryParameters);
	}
	
	private void insertMetricActions(String targetInstance, String metricId, Hashtable<String, String> queryParameters, JaxbGetMetricActionsDetails action) throws PssInternalException
	{
		queryParameters.put("INSTANCE_ID", targetInstance);
		queryParameters.put("INDICATOR_ID", metricId);
		queryParameters.put("ALERT_STATUS", action.getALERTSTATUS());
		// The action's LASTING value is passed under the key LASTING_PERIOD.
		queryParameters.put("LASTING_PERIOD", action.getLASTING());
		queryParameters.put("PARAMETERS", action.getPARAMETERS());
		queryParameters.put("TEXT", action.getTEXT());
		queryParameters.put("ACTION_TYPE", action.getACTIONTYPE());
		
		new I3DbQuery("InsertMetricAction", "in_alerts_settings.xml", queryParameters);
	}
	
	/**
	 * Example: targets A and B on proxy P1 and C on P2 give proxyInstancesMap {P1:[a', b'],
	 * P2:[c']} and proxyMessagesMap {P1:[], P2:[]}. A target listed twice adds its proxy instance
	 * twice.
	 */
	private void prepareProxyDistributionData(List<String> targetInstancesList) throws PssInternalException
	{
		proxyInstancesMap.clear();
		proxyMessagesMap.clear();
		
		Iterator<String> mainInstancesIter = targetInstancesList.iterator();
		while(mainInstancesIter.hasNext())
		{
			String mainInstanceId = mainInstancesIter.next();
			String proxyId = ProxyDistributor.getProxyIdByInstanceId(mainInstanceId);
			String proxyInstanceId = ProxyDistributor.getProxyInstanceIdByMainInstanceId(mainInstanceId);
			
			List<String> instances = proxyInstancesMap.get(proxyId);
			if(instances == null)
			{
				instances = new ArrayList<String>();
				proxyInstancesMap.put(proxyId, instances);
			}
			
			// Seeding an empty list for each proxy lets the message builders append without
			// checking for null.
			if(!proxyMessagesMap.containsKey(proxyId))
			{
				proxyMessagesMap.put(proxyId, new ArrayList<Document>());
			}
			
			instances.add(proxyInstanceId);
		}
	}
	
	private void prepareProxySettingsMessages(JaxbGetMetricCompactDetails sourceMetricSettingsRow, Boolean copyScheduling, Boolean copyThresholds) throws PssInternalException
	{
		Iterator<String> proxyIter = proxyInstancesMap.keySet().iterator();
		
		while(proxyIter.hasNext())
		{
			String proxyId = proxyIter.next();
			List<String> proxyInstances = proxyInstancesMap.get(proxyId);
			
			// A new message is built per proxy because setInstanceId changes it; sharing one
			// object would leave every document with the last proxy's ids.
			JaxbAlertsTabRequest proxyMessage = ProxyMessageFactory.createCombinedSettingsProxyMessage(sourceMetricSettingsRow, technologyId, sonMetricsList, sourceMetricsSettings, copyScheduling, copyThresholds);

			// For technology "AM" the fixed id "88" is used instead of the proxy's instance list.
			if(technologyId.equals("AM"))
			{
				proxyMessage.setInstanceId("88");
			}
			else
			{
				proxyMessage.setInstanceId(Utils.getStringFromList(proxyInstances, false));
			}
			
			List<Document> proxyMessages = proxyMessagesMap.get(proxyId);
			
			// The lookup never gives null, because prepareProxyDistributionData seeded a list for
			// every key in proxyInstancesMap.
			proxyMessages.add(ProxyMessageFactory.getProxyRequestDocument(proxyMessage));
		}
	}
	
	private void prepareProxyActionsMessages(String metricId, List<JaxbGetMetricActionsDetails> actionsList) throws PssInternalException
	{
		Iterator<String> proxyIter = proxyInstancesMap.keySet().iterator();
		
		while(proxyIter.hasNext())
		{
			String proxyId = proxyIter.next();
			List<String> proxyInstances = proxyInstancesMap.get(proxyId);
			
			// As with settings, one message per proxy, carrying this metric's full source action
			// list.
			JaxbAlertsTabRequest proxyMessage = ProxyMessageFactory.createActionsProxyMessage(metricId, technologyId, actionsList);
			
			if(technologyId.equals("AM"))
			{
				proxyMessage.setInstanceId("88");
			}
			else
			{
				proxyMessage.setInstanceId(Utils.getStringFromList(proxyInstances, false));
			}
			
			List<Document> proxyMessages = proxyMessagesMap.get(proxyId);
			
			proxyMessages.add(ProxyMessageFactory.getProxyRequestDocument(proxyMessage));
		}
	}
	
	protected void distributeToProxies() throws PssInternalException
	{
		// Sends every proxy's accumulated documents in one call, so it only has something to send
		// after absorb has filled the map.
		ProxyDistributor.distributeToMultipleProxies(proxyMessagesMap, this.getShouldQueueMessage());
	}
	
	/**
	 * Lays out the map that absorb reads through getParameterByName. The caller's lists are stored
	 * in the map as they are.
	 */
	public static Map<String, Object> buildParameters(int userId, String sourceInstanceId, String technologyId, Boolean copyScheduling, Boolean copyThresholds, Boolean copyActions, List<String> metricsList, List<String> instancesList)
	{
		Map<String, Object> parameters = new HashMap<String, Object>();
		
		parameters.put("userId", userId);
		parameters.put(SOURCE_INSTANCE_ID, sourceInstanceId);
		parameters.put(TECHNOLOGY_ID, technologyId);
		parameters.put(METRICS_LIST, metricsList);
		parameters.put(TARGET_INSTANCES_LIST, instancesList);
		parameters.put(SCHEDULING_COPY, copyScheduling);
		parameters.put(THRESHOLDS_COPY, copyThresholds);
		parameters.put(ACTIONS_COPY, copyActions);
		
		return parameters;
	}
}
