/*
 * Feeds detection results to Detector as parsed XML and checks the listing it returns as XML. The
 * first test shows that only WW instances are listed, with product names fixed in case, versions
 * cut to a family form, and numbered descriptions. The second shows that a non-zero error code
 * adds nothing. The listing is read through a static method, so it is shared by every Detector and
 * by both tests. That is why the second test compares against the listing from before the call,
 * not against an empty one.
 */
package com.sydalia.javaperf.i3installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class DetectorTest {

	@Test
	void listsTheDetectedWebInstancesSortedWithNormalizedVersions() throws Exception {
		new Detector().parseDetectionResult(new SAXBuilder().build(new StringReader("<result><error><code>0</code></error>"
			+ "<servers><server name=\"host1\"><instances>"
			+ instance("WW", "weblogic", "10.3.6.0", "/opt/jdk/bin", "base_domain")
			+ instance("DB", "Oracle", "11.2", "/opt/jdk", "orcl")
			+ instance("WW", "WEBSPHERE", "7.0.0.1", "/opt/ibm/java", "server1")
			+ "</instances></server></servers></result>")));

		String xml = Detector.getDetectedAsXML();
		assertTrue(xml.contains("<description>1. WebLogic(10.3.X) - base_domain</description>\n\t\t<server>host1</server>\n"
			+ "\t\t<type>WebLogic</type>\n\t\t<version>10.3.X</version>\n\t\t<name>base_domain</name>\n"
			+ "\t\t<config>base_domain.xml</config>\n\t\t<javahome>/opt/jdk</javahome>\n\t\t<managed>false</managed>"), xml);
		assertTrue(xml.contains("<description>2. WebSphere(7.0) - server1</description>"), xml);
		// split gives one more piece than there are matches, so minus one counts the instance
		// elements. There are two because the DB instance is left out.
		assertEquals(2, xml.split("<instance>").length - 1, xml);
	}

	@Test
	void addsNothingWhenTheAgentReportsAnError() throws Exception {
		// Taken first because the listing may already hold entries from another test.
		String before = Detector.getDetectedAsXML();
		new Detector().parseDetectionResult(new SAXBuilder().build(new StringReader("<result><error><code>3</code></error>"
			+ "<servers><server name=\"host1\"><instances>" + instance("WW", "WebLogic", "12.1.3", "/opt/jdk", "d1")
			+ "</instances></server></servers></result>")));
		assertEquals(before, Detector.getDetectedAsXML());
	}

	/**
	 * The config file is the instance name plus .xml, which the listing shows in its config
	 * element.
	 */
	private static String instance(String technology, String product, String version, String javaHome, String name) {
		return "<instance technology=\"" + technology + "\"><productName>" + product + "</productName><adDetectedVersion>"
			+ version + "</adDetectedVersion><javaHome>" + javaHome + "</javaHome><configFile>" + name
			+ ".xml</configFile><instanceName>" + name + "</instanceName></instance>";
	}
}
