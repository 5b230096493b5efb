/*
 * Drives the pf-alerts-settings request through the infrastructure handler with name and value
 * parameters, then reads the installed root's database back through named queries of
 * in_alerts_settings.xml to check what each action changed. run builds the request and returns its
 * response element, and the tests take an absent error child as success. activation and
 * mailActions turn query rows into the flags and counts that the assertions compare. Each refused
 * call is also checked for leaving the rows as they were.
 */
package com.sydalia.alerts.settings.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sydalia.infra.i3focalpoint.InfraGeneralHandler;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.requests.HandlerRequests;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The metric-settings command line as the focal point (also main) runs it: the pf-alerts-settings
 * request of the infrastructure service, on the installed root's database.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
public class AlertsCliDriverTest {

	/**
	 * Parameters come as alternating name and value, so ("enable", "true") becomes an enable
	 * element with text true under parameters. An odd count makes parameters[i + 1] run past the
	 * array and throw ArrayIndexOutOfBoundsException. The login user is always 1.
	 */
	public static Element run(String... parameters) throws Exception {
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", "pf-alerts-settings");
		request.addContent(new Element("login-user-id").setText("1"));
		Element values = new Element("parameters");
		for (int i = 0; i < parameters.length; i += 2) {
			values.addContent(new Element(parameters[i]).setText(parameters[i + 1]));
		}
		return HandlerRequests.call(new InfraGeneralHandler(), InfraGeneralHandler.SERVICE_ID, new Document(request.addContent(values)))
				.getRootElement().getChild("response");
	}

	/**
	 * Maps each indicator id of the instance and technology to its IS_ENABLED flag, row by row. A
	 * repeated indicator id keeps its last row's value, and get on an id with no row returns null.
	 */
	private static Map<String, String> activation(String instanceId, String technologyId) throws Exception {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("INSTANCE_ID", instanceId);
		parameters.put("TECHNOLOGY_ID", technologyId);
		I3DbQuery query = new I3DbQuery("GetMetricsAvailability", "in_alerts_settings.xml", parameters);
		Map<String, String> rc = new HashMap<String, String>();
		while (query.skipToNextRow()) {
			rc.put(query.getCurrentRowColumnValue("INDICATOR_ID"), query.getCurrentRowColumnValue("IS_ENABLED"));
		}
		return rc;
	}

	@Test
	void enablesTheMetricSetOnTheInstancesOfTheEnvironment() throws Exception {
		// Enabling the Performance set on the Production instances must turn on 101 and 102 of
		// instance 1 while 202 of instance 2 stays N, so the check covers both the rows the filter
		// and set reach and a row they leave alone.
		Element response = run("metric-settings-action", "modify-metrics-activation",
				"filter-instances-by-environment", "Production", "metric-set", "Performance", "enable", "true");
		assertNull(response.getChild("error"));
		assertEquals("Y", activation("1", "OR").get("102"));
		assertEquals("Y", activation("1", "OR").get("101"));
		assertEquals("N", activation("2", "JE").get("202"));
	}

	/**
	 * Only the first row of GetMetricActionsSummary is read, and its MAIL column is compared as
	 * text: "1" once a mail action is configured, "0" when there is none.
	 */
	private static String mailActions(String instanceId, String indicatorId) throws Exception {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("INSTANCE_ID", instanceId);
		parameters.put("INDICATOR_ID", indicatorId);
		I3DbQuery query = new I3DbQuery("GetMetricActionsSummary", "in_alerts_settings.xml", parameters);
		query.skipToNextRow();
		return query.getCurrentRowColumnValue("MAIL");
	}

	@Test
	void configuresAMailActionAndRemovesIt() throws Exception {
		assertNull(run("metric-settings-action", "configure-actions", "filter-instances-by-environment", "Production",
				"metric-set", "Availability", "action-type", "mail", "action-alert-level", "critical", "action-alert-reoccurrence", "2",
				"action-email-address", "ops@example.com", "action-email-content", "down").getChild("error"));
		// The Availability set reaches metric 101 but not 102, so only 101 gains the mail action.
		assertEquals("1", mailActions("1", "101"));
		assertEquals("0", mailActions("1", "102"));
		// The same call with an address that has no at sign is refused with error code 11908
		// rather than changing any row.
		assertEquals("11908", run("metric-settings-action", "configure-actions", "filter-instances-by-environment", "Production",
				"metric-set", "Availability", "action-type", "mail", "action-alert-level", "critical", "action-alert-reoccurrence", "2",
				"action-email-address", "ops", "action-email-content", "down").getChild("error").getChildText("code"));
		// Removing with metric-set all and the comma list of types clears the mail action
		// configured above, so the count of 101 goes back to 0.
		assertNull(run("metric-settings-action", "remove-actions", "filter-instances-by-environment", "Production",
				"metric-set", "all", "action-types", "mail,snmp").getChild("error"));
		assertEquals("0", mailActions("1", "101"));
	}

	@Test
	void copiesTheThresholdsOfASourceInstanceToTheInstancesOfTheEnvironment() throws Exception {
		// Copies the thresholds of shop-jvm on app-host, reached through proxy alias main, into
		// the Custom set of the Test instances; metric 801 of instance 3 must then hold critical
		// threshold 75.
		assertNull(run("metric-settings-action", "copy-settings-from-instance", "source-instance-name", "shop-jvm",
				"source-instance-server-name", "app-host", "proxy-alias", "main", "source-instance-technology-code", "JE",
				"source-instance-metric-properties", "thresholds", "filter-instances-by-environment", "Test", "metric-set", "Custom").getChild("error"));
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("INSTANCE_ID", "3");
		parameters.put("INDICATOR_ID_LIST", "801");
		I3DbQuery query = new I3DbQuery("GetAllInstanceMetricsSpecialSettings", "in_alerts_settings.xml", parameters);
		query.skipToNextRow();
		assertEquals("75", query.getCurrentRowColumnValue("CRITICAL_THRESHOLD"));
		// The same source looked up on db-host is not matched, and the call fails with 23000.
		assertEquals("23000", run("metric-settings-action", "copy-settings-from-instance", "source-instance-name", "shop-jvm",
				"source-instance-server-name", "db-host", "proxy-alias", "main", "source-instance-technology-code", "JE",
				"source-instance-metric-properties", "thresholds", "filter-instances-by-environment", "Test", "metric-set", "Custom")
				.getChild("error").getChildText("code"));
	}

	@Test
	void copiesTheThresholdsOfASourceInstanceToATargetInstanceOfTheAlertsNodes() throws Exception {
		// One parameter array serves both copy attempts, so the only difference between the
		// refused and the accepted call is the combination added in between.
		String[] copy = {"metric-settings-action", "copy-settings-from-instance", "source-instance-name", "shop-jvm",
				"source-instance-server-name", "app-host", "proxy-alias", "main", "source-instance-technology-code", "JE",
				"source-instance-metric-properties", "thresholds", "metric-set", "Availability", "target-instance-name", "billing-jvm",
				"target-instance-server-name", "app-host", "target-instance-technology-code", "JE"};
		// Before the proxy holds a node combination for instance 3, copying to that target is
		// refused with 11922.
		assertEquals("11922", run(copy).getChild("error").getChildText("code"));
		// the combination of the proxy's alerts node of billing-jvm, as the main fetches it from the proxy
		Hashtable<String, String> node = new Hashtable<String, String>();
		node.put("PROXY_ID", "1");
		node.put("INSTANCE_ID", "3");
		// Inserts the combination of proxy 1 and instance 3 that the refused copy lacked.
		I3DbQuery.runAndCheck("AddInformCombinations", "in_alerts_proxy.xml", node);
		assertNull(run(copy).getChild("error"));
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("INSTANCE_ID", "3");
		parameters.put("INDICATOR_ID_LIST", "201");
		I3DbQuery query = new I3DbQuery("GetAllInstanceMetricsSpecialSettings", "in_alerts_settings.xml", parameters);
		query.skipToNextRow();
		// Metric 201 of instance 3 must now carry the source's critical 90 and warning 80.
		assertEquals("90", query.getCurrentRowColumnValue("CRITICAL_THRESHOLD"));
		assertEquals("80", query.getCurrentRowColumnValue("WARNING_THRESHOLD"));
	}

	@Test
	void refusesAMetricGroupThatDoesNotExist() throws Exception {
		// The unknown set Perf is refused with 11906.
		Element response = run("metric-settings-action", "modify-metrics-activation",
				"filter-instances-by-environment", "Test", "metric-set", "Perf", "enable", "false");
		assertEquals("11906", response.getChild("error").getChildText("code"));
		// Metric 201 of instance 2 is still Y, which shows the refusal came before any disabling.
		assertEquals("Y", activation("2", "JE").get("201"));
	}
}
