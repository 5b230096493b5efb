/*
 * Runs MetricsCommandProcessor's main in a separate JVM, with indepth.j2ee.home pointing at a copy
 * of the installed home, and checks the result. The first test writes a measurements file for
 * app1, passes a '#'-separated settings string and reads the rewritten XML back. The second test
 * passes only the JVM name and checks the exit status and the usage text.
 */
package com.sydalia.javaperf.j2c.management.plugin.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The metrics settings command, in a JVM of its own, on a JVM configured in a copy of the home. */
class MetricsCommandProcessorTest {

	/**
	 * The second test reads the returned array's first element as the exit status and its second
	 * as the printed text.
	 */
	private static Object[] update(File home, String... arguments) throws Exception {
		return InstalledHome.run(new String[] { "-Dindepth.j2ee.home=" + home }, MetricsCommandProcessor.class.getName(), arguments);
	}

	@Test
	void metricSettingsSwitchTheJVMsMeasurements(@TempDir File dir) throws Exception {
		File home = InstalledHome.copy(dir);
		File measurements = new File(home, "config/app1/measurements.xml");
		measurements.getParentFile().mkdirs();
		FileWriter out = new FileWriter(measurements);
		// ThreadCount starts enabled and LoadedClassCount disabled, so each setting flips one of
		// them. The url parameter sits on the first collector, jvm, while jmx comes last, so a
		// property written to the last collector would land in the wrong place.
		out.write("<measurements enabled=\"true\"><collector><name>jvm</name><type>OTHER</type><version>1.5</version>"
			+ "<parameter><name>url</name><value>host1</value></parameter></collector>"
			+ "<collector><name>jmx</name><type>OTHER</type><version>1.5</version><parameter><name>poll</name><value>5</value></parameter></collector>"
			+ "<group><name>JVM</name>"
			+ "<measurement><collector-name>jvm</collector-name><metric-name>Threading.ThreadCount</metric-name><enabled>true</enabled></measurement>"
			+ "<measurement><collector-name>jvm</collector-name><metric-name>ClassLoading.LoadedClassCount</metric-name><enabled>false</enabled></measurement>"
			+ "</group></measurements>");
		out.close();

		// Each setting is Metric:name=boolean or Property:name=value. No.Such names no
		// measurement, and url changes from host1 to host2.
		update(home, "app1", "Metric:Threading.ThreadCount=false#Metric:ClassLoading.LoadedClassCount=true#Metric:No.Such=true#Property:url=host2");

		// Whitespace is stripped so the checks do not depend on how the writer indents. The
		// expected text shows that the rewrite puts metric-name before collector-name.
		String written = new String(Files.readAllBytes(measurements.toPath()), "UTF-8").replaceAll("\\s", "");
		assertTrue(written.contains("Threading.ThreadCount</metric-name><collector-name>jvm</collector-name><enabled>false"), written);
		assertTrue(written.contains("ClassLoading.LoadedClassCount</metric-name><collector-name>jvm</collector-name><enabled>true"), written);
		// A setting for an unknown metric adds no measurement.
		assertTrue(!written.contains("No.Such"), written);
		// a property goes to the collector that has it, not to the last one
		assertTrue(written.contains("<name>jvm</name><type>OTHER</type><version>1.5</version><parameterencrypted=\"false\"><name>url</name><value>host2</value>"), written);
	}

	@Test
	void withoutItsSettingsItPrintsTheUsageAndEndsWith1(@TempDir File dir) throws Exception {
		Object[] result = update(InstalledHome.copy(dir), "app1");
		assertEquals(1, result[0]);
		assertTrue(((String) result[1]).contains("updateMetricProps"), (String) result[1]);
	}
}
