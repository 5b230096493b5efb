/*
 * Holds one alert action row: the action's type, alert status, lasting period, parameters and
 * text, plus the technology, metric and instance set it is bound to. Static factories build
 * unbound template rows. The four-argument constructor copies a template's action fields onto a
 * concrete technology, metric and instance set. ConfigureActionsOperator reads that bound form
 * when it writes rows to the database and groups them into proxy messages.
 */
package com.sydalia.alerts.settings.operators;

import java.util.Set;

public class ActionRowContainer {

	private String m_technologyId;
	private String m_metricId;
	private Set<String> m_instances;
	private String m_actionType;
	private String m_alertStatus;
	private String m_lastingPeriod;
	private String m_parameters;
	private String m_text;

	/**
	 * Leaves technology, metric and instances null, so rows built here stay templates until they
	 * are copied through the other constructor or given a metric via setMetricId.
	 */
	public ActionRowContainer(String actionType,
			String alertStatus, String lastingPeriod, String parameters,
			String text) {
		m_actionType = actionType;
		m_alertStatus = alertStatus;
		m_lastingPeriod = lastingPeriod;
		m_parameters = parameters;
		m_text = text;
	}

	/**
	 * Copies the five action fields from templateAction; the instances set is stored as the same
	 * reference that was passed in.
	 */
	public ActionRowContainer(String technologyId, String metricId, Set<String> instances,
			ActionRowContainer templateAction) {
		this(templateAction.getActionType(), templateAction.getAlertStatus(),
				templateAction.getLastingPeriod(), templateAction
						.getParameters(), templateAction.getText());
		m_metricId = metricId;
		m_instances = instances;
		m_technologyId = technologyId;
	}

	public void setMetricId(String metricId) {
		m_metricId = metricId;
	}

	public String getActionType() {
		return m_actionType;
	}

	public String getAlertStatus() {
		return m_alertStatus;
	}

	public String getLastingPeriod() {
		return m_lastingPeriod;
	}

	public String getParameters() {
		return m_parameters;
	}

	public String getText() {
		return m_text;
	}

	/**
	 * The MOM, SCOM and SNMP templates share alert status "1", lasting period "0" and empty
	 * parameters and text, and differ only in action type.
	 */
	public static ActionRowContainer getMomRowTemplate() {
		return new ActionRowContainer("MOM", "1", "0", "",
				"");
	}

	public static ActionRowContainer getScomRowTemplate() {
		return new ActionRowContainer("SCOM", "1", "0", "",
				"");
	}

	public static ActionRowContainer getSnmpRowTemplate() {
		return new ActionRowContainer("SNMP", "1", "0", "",
				"");
	}

	/**
	 * Message rows get null parameters, which insertActionsInMain writes as an empty string.
	 */
	public static ActionRowContainer getMessageRowTemplate(
			String alertStatus, String lastingPeriod, String text) {
		return new ActionRowContainer("MSG_BOX"
				, alertStatus, lastingPeriod, null,
				text);
	}

	public static ActionRowContainer getMailRowTemplate(
			String alertStatus, String lastingPeriod,
			String parameters, String text) {
		return new ActionRowContainer("MAIL"
				, alertStatus, lastingPeriod,
				parameters, text);
	}

	public static ActionRowContainer getProgramRowTemplate(
			String programServer, String alertStatus, String lastingPeriod,
			String text) {
		String actionType;
		// The comparison ignores case, so "ALERTS-FOCAL" also yields PF_PROGRAM; any other server
		// name yields PP_PROGRAM, and a null programServer throws NullPointerException.
		if (programServer.equalsIgnoreCase("alerts-focal")) {
			actionType = "PF_PROGRAM";
		} else {
			actionType = "PP_PROGRAM";
		}
		return new ActionRowContainer(actionType,
				alertStatus, lastingPeriod, null, text);
	}

	public String getMetricId() {
		return m_metricId;
	}

	public Set<String> getInstances() {
		return m_instances;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("MetricId:" + m_metricId);
		sb.append(";Instances:" + m_instances);
		sb.append(";ActionType:" + m_actionType);
		sb.append(";AlertStatus:" + m_alertStatus);
		sb.append(";LastingPeriod:" + m_lastingPeriod);
		sb.append(";Parameters:" + m_parameters);
		sb.append(";Text:" + m_text);
		return sb.toString();
	}

	public String getTechnologyId() {
		return m_technologyId;
	}

}
