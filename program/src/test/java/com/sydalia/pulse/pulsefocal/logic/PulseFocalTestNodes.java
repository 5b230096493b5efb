package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.xml.Elements;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

/** Samples of an Oracle instance's metrics, as an InformPoint reports them to the focal point. */
public class PulseFocalTestNodes {

	/** The focal point's logger, which its classes take when they load. */
	public static void startLogger() {
		// Only the first call creates the logger; later calls from other test classes keep it.
		if (FocalController.rLogger == null)
			FocalController.rLogger = LogWizard.getLogger("com.sydalia.alerts.focalpoint", "PF", "FP", true);
	}

	/**
	 * Always instance 5 "db1" on host1, technology 1 "Oracle", warning 80 and critical 90. Callers
	 * override instance_id where a lookup needs it.
	 */
	public static Elements sample(String nodeId, String metricId, String metricName, String alert, String value) {
		Elements e = new Elements();
		e.node_id = nodeId;
		e.instance_id = "5";
		e.instance_name = "db1";
		e.server_machine_name = "host1";
		e.technology_id = "1";
		e.technology_name = "Oracle";
		e.indicator_id = metricId;
		e.indicator_name = metricName;
		e.is_list = "N";
		e.is_enabled = "Y";
		e.warning_threshold = "80";
		e.critical_threshold = "90";
		e.alert = alert;
		e.value = value;
		e.total_items = "0";
		e.is_parent = "N";
		e.actual_sample_time = "0";
		return e;
	}
}
