/*
 * Checks how Nodes builds and updates node and metric state from the Oracle samples of
 * PulseFocalTestNodes, both from samples and from settings. Nodes is static and shared by all
 * tests, so each test uses its own node id, 101 to 105, to keep their states apart.
 */
package com.sydalia.pulse.pulsefocal.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sydalia.pulse.pulsefocal.xml.Elements;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NodesTest {

	@BeforeAll
	static void logger() {
		PulseFocalTestNodes.startLogger();
	}

	@Test
	void aSampleMakesTheNodeAndSetsItsMetric() throws Exception {
		// Alert 1 then 2 leaves the metric red with yellow as its previous status; value 93 is
		// kept as 93.0, and instance 51 is set so the node is found by instance and metric.
		Elements first = PulseFocalTestNodes.sample("101", "20901", "CPU Usage", "1", "85.4789");
		first.instance_id = "51";
		Nodes.updateSample(first);
		Elements second = PulseFocalTestNodes.sample("101", "20901", "CPU Usage", "2", "93");
		second.instance_id = "51";
		Nodes.updateSample(second);

		Metric metric = Nodes.getMetric("101", "20901");
		assertEquals(Metric.RED_ALERT, metric.getAlert());
		assertEquals(Metric.YELLOW_ALERT, metric.getPrevStatus());
		assertEquals("93.0", metric.value);
		assertEquals("db1", Nodes.getInstanceName("101"));
		assertEquals("101", Nodes.getNodeIdByInstanceAndMetric("51", "20901"));
		assertEquals("1", Node.technologyIdHash.get("Oracle"));
	}

	@Test
	void aValueAboveTheIntRangeIsKeptWhole() throws Exception {
		// 30000000.5 is kept as a double, 3.00000005E7, not cut to an int.
		Nodes.updateSample(PulseFocalTestNodes.sample("105", "20903", "CPU Usage", "0", "30000000.5"));
		assertEquals("3.00000005E7", Nodes.getMetric("105", "20903").value);
	}

	@Test
	void settingsOfAnUnknownNodeAreDropped() {
		// Node 102 was never sampled, so its settings create no node.
		Elements settings = PulseFocalTestNodes.sample("102", "20901", "CPU Usage", "0", "1");
		Nodes.updateMetric(settings);
		assertNull(Nodes.nodesList.get("102"));
	}

	@Test
	void newSettingsReplaceTheThresholdsAndActions() throws Exception {
		Elements sample = PulseFocalTestNodes.sample("103", "20901", "CPU Usage", "0", "10");
		sample.instance_id = "53";
		Nodes.updateSample(sample);
		Elements settings = PulseFocalTestNodes.sample("103", "20901", "CPU Usage", "0", "10");
		// With isActionsChanged set and one mail action, the metric ends with exactly that one
		// action and the new critical threshold.
		settings.critical_threshold = "95";
		settings.isActionsChanged = true;
		ActionDefinition mail = new ActionDefinition();
		mail.m_actionType = Metric.MAIL_ACTION;
		settings.action.add(mail);

		Nodes.updateMetric(settings);

		Metric metric = Nodes.getMetric("103", "20901");
		assertEquals("95", metric.criticalThreshold);
		assertEquals(1, metric.actionDefinitions.size());
	}

	@Test
	void snmpIsTurnedOnAndOffForTheMetricsOfAnInstance() throws Exception {
		Elements sample = PulseFocalTestNodes.sample("104", "20901", "CPU Usage", "0", "10");
		sample.instance_id = "54";
		Nodes.updateSample(sample);
		Metric metric = Nodes.getMetric("104", "20901");

		// Enabling twice still leaves a single SNMP action; disabling removes it.
		Nodes.enableSNMPtoAllMetrics("54");
		Nodes.enableSNMPtoAllMetrics("54");
		assertEquals(1, metric.actionDefinitions.size());
		assertEquals(Metric.SNMP_ACTION, metric.actionDefinitions.get(0).getActionType());

		Nodes.disableSNMPtoAllMetrics("54");
		assertEquals(0, metric.actionDefinitions.size());
	}
}
