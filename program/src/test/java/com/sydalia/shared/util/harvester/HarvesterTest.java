/*
 * Checks that stopHarvester ends a harvester thread that is waiting. The producer returns no
 * servers, and its cache path is a temporary directory holding stop-test.xml, named after the comm
 * message, with only an empty harvester element in it.
 */
package com.sydalia.shared.util.harvester;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HarvesterTest {

	@Test
	void stoppingAHarvesterThatWaitsForAnUpdateEndsItsThread(@TempDir final File dir) throws Exception {
		// the registry holds no harvester settings here, so they come from the cache
		FileWriter cache = new FileWriter(new File(dir, "stop-test.xml"));
		cache.write("<harvester/>");
		cache.close();
		Harvester harvester = new Harvester(new ServersProducerInterface() {
			public List<ServerProperties> getServersProperties() {
				return new ArrayList<ServerProperties>();
			}
			public String getHarvesterI3RegistryPath() { return "harvester"; }
			public String getCommMsg() { return "stop-test"; }
			public String getCashingPath() { return dir.getPath(); }
			public boolean stopHarvestingFromServers() { return false; }
		});
		harvester.startHarvest();
		// Polls every 100 ms, up to 300 times (30 seconds), for the WAITING state, and goes on to
		// stop the thread even if that state is never seen.
		for (int i = 0; i < 300 && harvester.getState() != Thread.State.WAITING; i++)
			Thread.sleep(100);

		harvester.stopHarvester();
		// Waits at most 10 seconds for the thread to end before asserting that it is no longer
		// alive.
		harvester.join(10000);
		assertFalse(harvester.isAlive());
	}
}
