/*
 * Action of type SCOM that, when activated, writes one line for its metric through the writer from
 * ScomFileWritter.getInstance(): metric name, server, instance, alert status text and formatted
 * values. A write failure is logged both as a severe message and as entry 3555057, and is not
 * rethrown.
 */
package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulsefocal.action.scom.ScomFileWritter;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.wrapper.LogServices;

public class ScomAction extends Action {

	private Metric m_metric;
	private static LogServices rLogger = FocalController.rLogger;
	private ScomFileWritter m_scomFileWritter;

	public ScomAction(Metric metric) {
		super(metric.instanceName, metric.metricName, metric.serverMachineName);
		m_scomFileWritter = ScomFileWritter.getInstance();
		m_actionType = "SCOM";
		m_metric = metric;
	}

	public void activate() {
		// The values are formatted once and reused in the written line and in every log message.
		String itemsList = m_metric.formatValuesForSnmp(m_metric);
		try {			
			m_scomFileWritter.writeLine(m_metric.metricName, m_serverMachineName, m_instanceName, m_metric.getStatusAlertString(m_metric.alert), itemsList);
		} catch (PssInternalException e) {
			rLogger.severe("Error activating a Scom action For metric: " + m_metric.metricName +
						   " server: " + m_serverMachineName + " instance: " + m_instanceName +
						   " status: " + m_metric.getStatusAlertString(m_metric.alert) + " items: " + itemsList);

			rLogger.log(1, "3555057",
						new Object[] {m_metric.metricName, m_serverMachineName, m_instanceName, m_metric.getStatusAlertString(m_metric.alert), itemsList}, e);
		}
		rLogger.fine("Scom line is was written for metric: " + m_metric.metricName
				+ " server: " + m_serverMachineName + " instance: "
				+ m_instanceName + " status: "
				+ m_metric.getStatusAlertString(m_metric.alert) + " items: "
				+ itemsList);
	}
}
