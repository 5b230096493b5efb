/*
 * Checks how ProxyMessageFactory turns alerts-tab requests into the document sent to the proxy.
 * getProxyRequestDocument gives a root named GUI with one request child. That child carries the
 * message's id, indicator, technology and instance ids as attributes, and its entries as row
 * children. One test builds an actions message from two action details, one builds an activation
 * message, and one builds combined-settings messages for a metric with sons and for one without,
 * reading the key attribute that names the copied parts.
 */
package com.sydalia.alerts.settings.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.infra.message.entities.JaxbAlertsTabRequest;
import com.sydalia.infra.message.entities.JaxbGetMetricActionsDetails;
import com.sydalia.infra.message.entities.JaxbGetMetricCompactDetails;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class ProxyMessageFactoryTest {

	@Test
	void theActionsOfAMetricGoToTheProxyInsideAGuiRequest() throws Exception {
		JaxbGetMetricActionsDetails mail = new JaxbGetMetricActionsDetails();
		mail.setACTIONTYPE("MAIL");
		mail.setPARAMETERS("ops@example.com");
		JaxbGetMetricActionsDetails snmp = new JaxbGetMetricActionsDetails();
		snmp.setACTIONTYPE("SNMP");
		JaxbAlertsTabRequest request = ProxyMessageFactory.createActionsProxyMessage("501", "WL", Arrays.asList(mail, snmp));
		// The instance ids are set after the factory call and go out unchanged, comma included, as
		// the instance_id attribute.
		request.setInstanceId("3,4");

		Element root = ProxyMessageFactory.getProxyRequestDocument(request).getRootElement();

		assertEquals("GUI", root.getAttributeValue("name"));
		Element sent = root.getChild("request");
		assertEquals(ProxyMessageFactory.ACTIONS_REQUEST_ID, sent.getAttributeValue("id"));
		assertEquals("501", sent.getAttributeValue("indicator_id"));
		assertEquals("WL", sent.getAttributeValue("technology_id"));
		assertEquals("3,4", sent.getAttributeValue("instance_id"));
		// One row per action detail, in list order, so the MAIL detail is row 0; the SNMP detail
		// carries no parameters.
		List<?> rows = sent.getChild("rows").getChildren("row");
		assertEquals(2, rows.size());
		assertEquals("MAIL", ((Element) rows.get(0)).getChildText("ACTION_TYPE"));
		assertEquals("ops@example.com", ((Element) rows.get(0)).getChildText("PARAMETERS"));
	}

	@Test
	void anActivationMessageStartsWithNoInstances() {
		JaxbAlertsTabRequest request = ProxyMessageFactory.createActivitySettingsProxyMessage("501", "N");
		// The factory fills the instance list with an empty string, not null, and the active flag
		// with the value it was given.
		assertEquals("", request.getInstanceId());
		assertEquals("N", request.getActive());
		assertEquals(ProxyMessageFactory.ACTIVITY_REQUEST_ID, request.getId());
	}

	@Test
	void copiedSettingsCarryTheSonMetricsAndNameTheCopiedParts() throws Exception {
		Map<String, JaxbGetMetricCompactDetails> settings = new HashMap<String, JaxbGetMetricCompactDetails>();
		for (String id : new String[] { "501", "502" }) {
			JaxbGetMetricCompactDetails row = new JaxbGetMetricCompactDetails();
			row.setINDICATORID(id);
			settings.put(id, row);
		}
		// Only 501 has sons; 503 has no entry in the settings map, and the test expects two rows
		// for 501, not three.
		Map<String, List<String>> sons = Collections.singletonMap("501", Arrays.asList("502", "503"));

		JaxbAlertsTabRequest both = ProxyMessageFactory.createCombinedSettingsProxyMessage(settings.get("501"), "WL", sons, settings,
				Boolean.TRUE, Boolean.TRUE);
		Element sent = ProxyMessageFactory.getProxyRequestDocument(both).getRootElement().getChild("request");
		// Both flags true give both part names, comma-joined with SCHEDULING first.
		assertEquals("SCHEDULING,THRESHOLDS", sent.getAttributeValue("key"));
		assertEquals(2, sent.getChild("rows").getChildren("row").size());

		// Only the first flag differs from the call above, and SCHEDULING leaves the key, so that
		// flag goes with the scheduling part; 502 is no key of the sons map and yields one row.
		JaxbAlertsTabRequest thresholds = ProxyMessageFactory.createCombinedSettingsProxyMessage(settings.get("502"), "WL", sons, settings,
				Boolean.FALSE, Boolean.TRUE);
		Element thresholdsSent = ProxyMessageFactory.getProxyRequestDocument(thresholds).getRootElement().getChild("request");
		assertEquals("THRESHOLDS", thresholdsSent.getAttributeValue("key"));
		assertEquals(1, thresholdsSent.getChild("rows").getChildren("row").size());
	}
}
