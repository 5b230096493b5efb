package com.sydalia.pw.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class SchedulerInstancesManagerTest {

	/**
	 * The rows cover an interval that is set, one that is empty and one of zero.
	 */
	private static final String INSTANCES = "<rowsets><rowset id='1000'>"
			+ "<row><INSTANCE_ID>7</INSTANCE_ID><INTERVAL>3</INTERVAL></row>"
			+ "<row><INSTANCE_ID>8</INSTANCE_ID><INTERVAL></INTERVAL></row>"
			+ "<row><INSTANCE_ID>9</INSTANCE_ID><INTERVAL>0</INTERVAL></row>"
			+ "</rowset></rowsets>";

	@Test
	void anInstanceIsDueEveryIntervalRunsAndNeverWithoutOne() throws Exception {
		Document instances = new SAXBuilder().build(new StringReader(INSTANCES));
		assertEquals(3, SchedulerInstancesManager.getInstanceInterval(instances, 7));
		// An empty interval, an interval of zero and an unlisted instance all give -1.
		assertEquals(-1, SchedulerInstancesManager.getInstanceInterval(instances, 8));
		assertEquals(-1, SchedulerInstancesManager.getInstanceInterval(instances, 9));
		assertEquals(-1, SchedulerInstancesManager.getInstanceInterval(instances, 10));
	}

	@Test
	void sqlServerTakesTheFirstInstanceWhenTheGivenOneIsNotListed() throws Exception {
		Document instances = new SAXBuilder().build(new StringReader(INSTANCES));
		// Instance 0 is not listed, so the first row's interval of 3 is taken; an empty rowset
		// gives -1.
		assertEquals(3, SchedulerInstancesManager.getInstanceIntervalForSQLServer(instances, 0));
		assertEquals(-1, SchedulerInstancesManager.getInstanceIntervalForSQLServer(
				new SAXBuilder().build(new StringReader("<rowsets><rowset/></rowsets>")), 0));
	}
}
