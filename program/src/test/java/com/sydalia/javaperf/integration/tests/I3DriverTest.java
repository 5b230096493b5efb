package com.sydalia.javaperf.integration.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.FocalPoint;
import com.sydalia.javaperf.InstalledHome;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The integration test driver, started in an i3 root against a focal point played on loopback:
 * it takes the instance id from the infrastructure database, fills the installed query templates
 * with it and judges each service's answer.
 */
class I3DriverTest {

	@TempDir
	File root;

	@Test
	void driverQueriesEachServiceForTheRegisteredInstance() throws Exception {
		InstalledHome.copy(new File(root, "products"));
		// The played focal point answers each service by name: the data retrieve gives instance 7,
		// insight and data load give their normal replies, and any other service gets an error.
		try (FocalPoint focalPoint = new FocalPoint(root, (service, request) ->
				service.equals("pw-data-retrieve") ? "<rowsets><rowset><row><INST_ID>7</INST_ID></row></rowset></rowsets>"
				: service.equals("je-insight") ? "<result><data>No Data</data><error>No Error</error></result>"
				: service.equals("je-data-load") ? "<rowsets connection-pool=\"pw\"><rowset/></rowsets>"
				: "<result><error>unknown instance</error></result>")) {

			// Host and port are the driver's only two arguments.
			String output = focalPoint.run(new String[0], I3Driver.class.getName(), "localhost", "" + focalPoint.getPort());

			assertTrue(output.contains("Instance ID against which the test being run is: 7"), output);
			List<String> verdicts = new ArrayList<String>();
			// \R matches any line break, so the verdicts are found whatever line endings the
			// output uses.
			for (String line : output.split("\\R")) if (line.equals("SUCCESS") || line.equals("FAILED")) verdicts.add(line);
			assertEquals("[SUCCESS, FAILED, SUCCESS]", verdicts.toString(), output);
			// Every je- request must carry the instance id 7 read from the database.
			for (String request : focalPoint.requests) {
				if (request.startsWith("je-")) assertTrue(request.contains("<instance-id>7</instance-id>"), request);
			}
			// With the port missing, the driver prints its usage.
			assertTrue(focalPoint.run(new String[0], I3Driver.class.getName(), "localhost").contains("Usage: java I3Driver i3fpHostname i3fpPort"));
		}
	}
}
