/*
 * Feeds StandardLocalDetectorResponseParser the text that a local detector prints, with the lines
 * joined by newlines, and checks the DetectorResponse. Lines starting with "+ " carry a path under
 * /instances/<technology>/<server>/<instance>/, optionally followed by a property and its value,
 * or a status word such as SUCCESS or FAIL; other lines are skipped. After FAIL, a "code:
 * description" line and PARAM name=value lines make up the error, and the response then holds no
 * instances. The installed root is set up once before all tests.
 */
package com.sydalia.autodiscovery.detectors.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.detectors.I3Error;
import com.sydalia.autodiscovery.topology.Instance;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The lines that a local detector (a monitored server's detector script) prints, as the
 * auto-discovery reads them: its instances and their properties, or the failure that it reports.
 */
class StandardLocalDetectorResponseParserTest {

	/**
	 * Detector parameters for host1 running ad-detect-apache, shared by every parse call.
	 */
	private static final LegacyDetectorParams PARAMS = new LegacyDetectorParams("host1", "ad-detect-apache", "server-name host1\n", false);

	@BeforeAll
	static void useTheInstalledRoot() throws Exception {
		InstalledRoot.use();
	}

	/**
	 * Joins the lines with \n into the single response text that the parser takes.
	 */
	private static DetectorResponse parse(String... lines) throws ADException {
		return new StandardLocalDetectorResponseParser().parseLocalDetectorResponse(PARAMS, String.join("\n", lines));
	}

	@Test
	void readsEachInstanceWithItsPropertiesAndJoinsTheValuesOfAListProperty() throws Exception {
		// A value keeps its inner spaces, so the configFile is the whole "/opt/web
		// server/conf/httpd.conf" after the property path.
		DetectorResponse response = parse("+ /instances/WW/host1/apache-1/configFile /opt/web server/conf/httpd.conf",
				"+ /instances/WW/host1/apache-1/ports 80", "a line of the script's own, not for the parser",
				"+ /instances/WW/host1/apache-1/ports 443", "+ /instances/TU/host1/simpapp", "+ SUCCESS");
		Map<String, Instance> byName = new HashMap<String, Instance>();
		List<Instance> instances = response.getInstancesOnServer("host1");
		for (Instance instance : instances) {
			byName.put(instance.getProperty("instanceName"), instance);
		}
		assertEquals(2, instances.size());
		assertEquals("/opt/web server/conf/httpd.conf", byName.get("apache-1").getProperty("configFile"));
		// A second line for the same property adds its value after a space, so 80 and then 443
		// give "80 443".
		assertEquals("80 443", byName.get("apache-1").getProperty("ports"));
		// The technology is the path segment that follows /instances.
		assertEquals("WW", byName.get("apache-1").getProperty("technology"));
		assertEquals("TU", byName.get("simpapp").getProperty("technology"));
		assertNull(response.getI3Error());
	}

	@Test
	void aReportedFailureGivesItsErrorAndParametersInsteadOfTheInstances() throws Exception {
		// The instance line before FAIL leaves no instance in a failed response.
		DetectorResponse response = parse("+ /instances/WW/host1/apache-1/configFile /c", "+ FAIL", "+ 1005: cannot read the configuration",
				"+ PARAM file=/etc/httpd.conf");
		I3Error error = response.getI3Error();
		assertEquals("1005", error.getErrorCode());
		assertEquals("cannot read the configuration", error.getDescription());
		assertEquals("/etc/httpd.conf", error.getErrorParams().get("file"));
		assertTrue(response.getInstances().isEmpty());
	}

	@Test
	void readsServerLinesAndABareInstanceLineEndingWithASlash() throws Exception {
		// A /servers line creates no instance, and a path that ends in a slash declares the
		// instance with no property.
		DetectorResponse response = parse("+ /servers/host1/osVersion 5.10", "+ /instances/WW/host1/apache-1/",
				"+ /instances/WW/host1/apache-1/ports 80");
		List<Instance> instances = response.getInstancesOnServer("host1");
		assertEquals(1, instances.size());
		assertEquals("apache-1", instances.get(0).getProperty("instanceName"));
		assertEquals("80", instances.get(0).getProperty("ports"));
	}

	@Test
	void refusesALineThatNamesNoInstanceNorServer() {
		// A property path with no value after it makes the whole parse throw ADException, even
		// after a valid line.
		assertThrows(ADException.class, () -> parse("+ /instances/WW/host1/apache-1/configFile /c", "+ /instances/WW/host1/apache-1/version"));
	}
}
