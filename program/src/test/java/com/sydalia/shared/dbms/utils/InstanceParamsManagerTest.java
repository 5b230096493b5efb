/*
 * Reads process parameters for pairs of alarm and instance ids from the installed database and
 * checks values in the first returned row.
 */
package com.sydalia.shared.dbms.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.util.dbms.InstalledRoot;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class InstanceParamsManagerTest {

	private static Element row(int alarmId, int instanceId) throws Exception {
		// Takes the first row element of the rowset in the returned document.
		return InstanceParamsManager.getProcessParameters(alarmId, instanceId, true).getRootElement().getChild("rowset").getChild("row");
	}

	@Test
	void anInstanceTakesItsOwnParametersElseTheDefaultOnes() throws Exception {
		InstalledRoot.use();
		// Instance 1 of alarm 2 has its own values, so USE_DEFAULTS is F and retention is 10 days.
		Element own = row(2, 1);
		assertEquals("10", own.getChildText("RETENTION-DAYS"));
		assertEquals("F", own.getChildText("USE_DEFAULTS"));
		// Instance 2 of the same alarm falls back to the defaults: flag T and 30 days.
		Element defaults = row(2, 2);
		assertEquals("30", defaults.getChildText("RETENTION-DAYS"));
		assertEquals("T", defaults.getChildText("USE_DEFAULTS"));
		Element baseline = row(14, 1);
		assertEquals("Weekly", baseline.getChildText("RETRIEVE-TABLES"));
		assertEquals("4", baseline.getChildText("BASELINE-UPDATE"));
	}
}
