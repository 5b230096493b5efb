/*
 * Replaces the alert actions of a set of metrics: absorb first deletes the actions named in the
 * operator's parameters, then inserts each new action row into the database once per instance.
 * While inserting, rows are grouped by metric and technology. Each group becomes one request
 * document for every proxy that serves some of its instances. Those documents collect in
 * m_proxyMessages, keyed by proxy, and distributeToProxies hands the whole map to
 * ProxyDistributor, so there is nothing to send until absorb has run.
 */
package com.sydalia.alerts.settings.operators;

import com.sydalia.alerts.settings.cli.actions.TechnologyMetricInstancesContainer;
import com.sydalia.alerts.settings.proxy.ProxyDistributor;
import com.sydalia.alerts.settings.proxy.ProxyMessageFactory;
import com.sydalia.alerts.settings.util.Utils;
import com.sydalia.infra.message.entities.JaxbAlertsTabRequest;
import com.sydalia.infra.message.entities.JaxbGetMetricActionsDetails;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

public class ConfigureActionsOperator extends OperatorBasic {

	/**
	 * Maps a proxy key to the request documents for that proxy. prepareMessageToProxies appends to
	 * it and nothing here clears it, so calling absorb again on the same object adds further
	 * documents.
	 */
	private Map<String, List<Document>> m_proxyMessages = new HashMap<String, List<Document>>();
	/**
	 * Parameter names: the list of ActionRowContainer rows to insert, and the map of technology,
	 * metric and instance containers used for removal.
	 */
	public static final String INSTANCE_METRIC_ACTIONS_MAP = "INSTANCE_METRIC_ACTIONS_MAP";
    public static final String TECHNOLOGY_METRIC_INSTANCES_MAP = "TECHNOLOGY_METRIC_INSTANCES_MAP";
	

	public ConfigureActionsOperator(boolean shouldQueueMessage) {
		super(shouldQueueMessage);
	}

	@Override
	public void absorb() throws PssInternalException {
		// Old actions are removed before any new row is written and before any proxy message is
		// prepared.
		removeExistingActions();
		insertNewActions();
		
	}

	private void insertNewActions() throws PssInternalException {
		Map<String, ActionsProxyMessageContainer> actions = new HashMap<String, ActionsProxyMessageContainer>();
		// Unchecked cast of the parameter value; a null list throws NullPointerException at the
		// iterator call, and an empty list inserts nothing and prepares no messages.
		List<ActionRowContainer> allActionRows = (List<ActionRowContainer>) getParameterByName(INSTANCE_METRIC_ACTIONS_MAP);
		Iterator<ActionRowContainer> iterator = allActionRows.iterator();
		while (iterator.hasNext()) {
			ActionRowContainer actionRowContainer = iterator.next();
			insertActionsInMain(actionRowContainer);
			JaxbGetMetricActionsDetails action = getJaxbRowByActionRowContainer(actionRowContainer); 
			
			//Preparing action messages to proxies
			ActionsProxyMessageContainer actionsContainer = actions
					.get(getActionsProxyMessageKey(actionRowContainer
							.getMetricId(),
							actionRowContainer.getTechnologyId()));
			// Rows with the same metric and technology share one container; for example, metric
			// "12" with technology "3" uses key "12_3". The container keeps the instance set of
			// the first such row, and later rows in the group only add their action.
			if (actionsContainer == null) {
				actionsContainer = new ActionsProxyMessageContainer(
						actionRowContainer.getMetricId(),
						actionRowContainer.getTechnologyId(),
						actionRowContainer.getInstances(),
						new ArrayList<JaxbGetMetricActionsDetails>());
			}
			List<JaxbGetMetricActionsDetails> jaxbActionsDetailsList = actionsContainer.getActions();
			jaxbActionsDetailsList.add(action);
			
			// The put matters only for a new container; an existing one was already changed
			// through its action list.
			actions.put(getActionsProxyMessageKey(actionRowContainer
					.getMetricId(), actionRowContainer.getTechnologyId()), actionsContainer);
		}

		prepareMessageToProxies(actions);
	}

	/**
	 * Reuses one Parameters object and overwrites INSTANCE_ID on each pass. A row with instances
	 * {"a","b"} runs InsertMetricAction twice with otherwise identical fields; an empty set
	 * inserts nothing and a null set throws NullPointerException.
	 */
	public static void insertActionsInMain(ActionRowContainer actionRowContainer) throws PssInternalException {
		Parameters allFields = new Parameters();
		allFields.setParameter("INDICATOR_ID", actionRowContainer.getMetricId());
		allFields
				.setParameter("ACTION_TYPE", actionRowContainer.getActionType());
		allFields
				.setParameter("ALERT_STATUS", actionRowContainer.getAlertStatus());
		allFields.setParameter("LASTING_PERIOD", actionRowContainer
				.getLastingPeriod());
		// message and program rows carry no parameters (ActionRowContainer): they are kept empty
		allFields
				.setParameter("PARAMETERS", actionRowContainer.getParameters() == null ? "" : actionRowContainer
						.getParameters());
		allFields.setParameter("TEXT", actionRowContainer.getText());
		for (String instanceId : actionRowContainer.getInstances()) {
			allFields.setParameter("INSTANCE_ID", instanceId);
			new I3DbQuery("InsertMetricAction", "in_alerts_settings.xml",
					allFields);
		}
	}


	/**
	 * For each group, getProxyInstanceIds splits the group's instances by proxy. Each proxy gets
	 * one request that carries all of the group's actions but only its own instance IDs, joined by
	 * Utils.getStringFromList. That request is appended to the proxy's list in m_proxyMessages.
	 */
	private void prepareMessageToProxies(
			Map<String, ActionsProxyMessageContainer> actions)
			throws PssInternalException {
		for (ActionsProxyMessageContainer actionContainer : actions.values()) {
			Map<String, Set<String>> proxiesInstanceIds = getProxyInstanceIds(actionContainer.getInstances());
			Set<Map.Entry<String, Set<String>>> proxyInstanceIdEntries = proxiesInstanceIds.entrySet();
			Iterator<Map.Entry<String, Set<String>>> proxiesIterator = proxyInstanceIdEntries.iterator();
			while (proxiesIterator.hasNext()) {
				List<Document> technologyMetricMessages = new ArrayList<Document>();
				Map.Entry<String, Set<String>> proxyInstanceIds = proxiesIterator.next();
				JaxbAlertsTabRequest tabRequest = ProxyMessageFactory.createActionsProxyMessage(actionContainer.getMetricId(), actionContainer.getTechnologyId(),
						actionContainer.getActions());
				tabRequest.setInstanceId(Utils.getStringFromList(proxyInstanceIds.getValue(), false));
				technologyMetricMessages.add(ProxyMessageFactory.getProxyRequestDocument(tabRequest));
				List<Document> proxyMessages = m_proxyMessages.get(proxyInstanceIds.getKey());
				if (proxyMessages == null) {
					proxyMessages = new ArrayList<Document>();
				}
				proxyMessages.addAll(technologyMetricMessages);
				m_proxyMessages.put(proxyInstanceIds.getKey(), proxyMessages);
			}
		}
	}

	/**
	 * Unlike the database insert, a null parameters value is passed through unchanged; metric,
	 * technology and instances are carried by the group container, not by each action.
	 */
	private static JaxbGetMetricActionsDetails getJaxbRowByActionRowContainer(
			ActionRowContainer actionRowContainer) {
		JaxbGetMetricActionsDetails action = new JaxbGetMetricActionsDetails();
		action.setACTIONTYPE(actionRowContainer.getActionType());
		action.setALERTSTATUS(actionRowContainer.getAlertStatus());
		action.setLASTING(actionRowContainer.getLastingPeriod());
		action.setPARAMETERS(actionRowContainer.getParameters());
		action.setTEXT(actionRowContainer.getText());
		return action;
	}

	/**
	 * One metric and technology group with its accumulated action details; insertNewActions adds
	 * to the action list in place.
	 */
	private class ActionsProxyMessageContainer {

		private String m_metricId;
		private String m_technologyId;
		private Set<String> m_instances;
		private List<JaxbGetMetricActionsDetails> m_actions;

		protected ActionsProxyMessageContainer(String metricId, String technologyId,
				Set<String> instances, List<JaxbGetMetricActionsDetails> actions) {
			m_metricId = metricId;
			m_technologyId = technologyId;
			m_actions = actions;
			m_instances = instances;
		}

		public String getMetricId() {
			return m_metricId;
		}

		public String getTechnologyId() {
			return m_technologyId;
		}

		public List<JaxbGetMetricActionsDetails> getActions() {
			return m_actions;
		}

		public Set<String> getInstances() {
			return m_instances;
		}
	}

	private void removeExistingActions() throws PssInternalException {
		Map<String, TechnologyMetricInstancesContainer> technologyMetricInstances = (Map<String, TechnologyMetricInstancesContainer>) getParameterByName(TECHNOLOGY_METRIC_INSTANCES_MAP);
		List<String> actionsToRemove = (List<String>) getParameterByName("ACTIONS");
		RemoveActionsOperator.deleteActionsInMain(technologyMetricInstances, actionsToRemove);
	}

	/**
	 * Returns null, because this operator sends its requests per proxy through m_proxyMessages and
	 * distributeToProxies.
	 */
	public Element getProxyRequest() throws PssInternalException {
		return null;
	}
	
	/**
	 * Joins the two ids with an underscore; a null id appears as "null" in the key.
	 */
	protected static String getActionsProxyMessageKey(String metricId, String technologyId) {
		return new StringBuffer().append(metricId).append("_").append(technologyId).toString();
	}

	protected void distributeToProxies() throws PssInternalException {
		ProxyDistributor.distributeToMultipleProxies(m_proxyMessages, getShouldQueueMessage());
	}

}
