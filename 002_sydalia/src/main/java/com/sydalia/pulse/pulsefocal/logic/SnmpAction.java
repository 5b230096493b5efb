/*
 * Turns a metric's alert into an SNMP trap. The constructor copies the metric's value and alert
 * string, and it fills in the configured trap message from the metric. activate passes the action
 * itself to the PulseSnmpController, which reads the getters below. Some getters return those
 * stored copies, and others read the metric at the time they are called.
 */
package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.data.DataController;
import com.sydalia.pulse.pulsefocal.snmp.PulseSnmpConfig;
import com.sydalia.pulse.pulsefocal.snmp.PulseSnmpController;
import com.sydalia.shared.util.logger.wrapper.LogServices;

/**
 * This class represents an "SNMP" action: a trap about the metric's alert, sent through the
 * PulseSnmpController. The values are taken from the metric when the action is made.
 */
public class SnmpAction extends Action {
	private static LogServices rLogger = FocalController.rLogger;
	private Metric m_metric;
	private String m_snmpMessage;
	private String m_metricValue;
	private String m_alert;

	public SnmpAction(Metric metric) {
		super(metric.instanceName, metric.metricName, metric.serverMachineName);
		m_actionType = Metric.SNMP_ACTION;
		m_metric = metric;
		// The copy keeps the value and alert the trap was made for, even if the metric takes a new
		// sample before activate runs.
		m_metricValue = metric.value;
		m_alert = metric.getStatusAlertString(metric.alert);
		String message = PulseSnmpConfig.getTrapMessage();
		// With no configured template, the message is empty.
		message = message == null ? "" : metric.translateDynamicParam(message, metric, Metric.SNMP_ACTION);
		// Tabs and newlines become the replacer character, and then trim runs. For example,
		// "High\tCPU\n" with a space as the replacer becomes "High CPU".
		m_snmpMessage = message.replace('\t', PulseSnmpConfig.getTrapWhiteSpaceReplacer())
				.replace('\n', PulseSnmpConfig.getTrapWhiteSpaceReplacer()).trim();
		m_displayText = m_snmpMessage;
	}

	public void activate() {
		try {
			// A failure to send is logged at level 2 and is not thrown to the caller of activate.
			PulseSnmpController.getPulseSnmpController(DataController.connectionPool).pulseSendTrap(this);
		} catch (Exception e) {
			rLogger.log(2, "Error sending the SNMP trap of metric " + m_metricName + " of instance " + m_instanceName, e);
		}
	}

	public String getSnmpMessage() {
		return m_snmpMessage;
	}

	/** The trap's OID: enterprise .1.3.6.1.4.1.2608.1000.8, then environment, technology, instance and metric. */
	public String getMetricOid() {
		// Environment -3, technology 5, instance 12 and metric 40 give
		// ".1.3.6.1.4.1.2608.1000.8.3.5.12.40"; the sign of the environment ID is dropped.
		return ".1.3.6.1.4.1.2608.1000.8." + Math.abs(m_metric.getFirstEnvironmentId()) + "." + m_metric.technologyId + "."
				+ m_metric.instanceId + "." + m_metric.metricId;
	}

	public String getParentNodeId() {
		return m_metric.parentNode.nodeId;
	}

	public String getMetricId() {
		return m_metric.metricId;
	}

	public String getMetricValue() {
		return m_metricValue;
	}

	public String getMetricAlertStr() {
		return m_alert;
	}

	/**
	 * Reads metric.alert when called, unlike getMetricAlertStr, which returns the copy made at
	 * construction.
	 */
	public String getMetricAlertFormatted() {
		return m_metric.getStatusAlertSNMPString(m_metric.alert);
	}

	public String getMetricActualValue() {
		return m_metric.formatValuesForSnmp(m_metric);
	}

	public String getTechnologyName() {
		return m_metric.technologyName;
	}

	public String getApptierName() {
		return m_metric.getApptierName(false);
	}

	public String getEnvName() {
		return m_metric.getEnvironmentName(false);
	}

	public String getActualSampleTime() {
		// Reads the metric's sample time when called, so it may be from a later sample than the
		// stored value.
		return m_metric.getDateFormat(m_metric.actualSampleTime);
	}

	public String getThresholds() {
		return m_metric.translateDynamicParam("$THRESHOLDS", m_metric, Metric.SNMP_ACTION);
	}
}
