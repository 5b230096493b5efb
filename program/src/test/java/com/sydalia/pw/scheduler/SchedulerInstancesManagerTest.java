/*
 * Checks two lookups of an instance's interval in a rowset document, and the startup reset of job
 * history rows against a small schema in an in-memory HSQLDB.
 */
package com.sydalia.pw.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class SchedulerInstancesManagerTest {

	/**
	 * Instance 7 has interval 3, instance 8 an empty interval, and instance 9 an interval of 0.
	 */
	private static final String INSTANCES = "<rowsets><rowset id='1000'>"
			+ "<row><INSTANCE_ID>7</INSTANCE_ID><INTERVAL>3</INTERVAL></row>"
			+ "<row><INSTANCE_ID>8</INSTANCE_ID><INTERVAL></INTERVAL></row>"
			+ "<row><INSTANCE_ID>9</INSTANCE_ID><INTERVAL>0</INTERVAL></row>"
			+ "</rowset></rowsets>";

	@Test
	void anInstanceIsDueEveryIntervalRunsAndNeverWithoutOne() throws Exception {
		Document instances = new SAXBuilder().build(new StringReader(INSTANCES));
		// Only 7 yields its interval; the empty interval, the zero interval and the unlisted
		// instance 10 all give -1.
		assertEquals(3, SchedulerInstancesManager.getInstanceInterval(instances, 7));
		assertEquals(-1, SchedulerInstancesManager.getInstanceInterval(instances, 8));
		assertEquals(-1, SchedulerInstancesManager.getInstanceInterval(instances, 9));
		assertEquals(-1, SchedulerInstancesManager.getInstanceInterval(instances, 10));
	}

	@Test
	void sqlServerTakesTheFirstInstanceWhenTheGivenOneIsNotListed() throws Exception {
		Document instances = new SAXBuilder().build(new StringReader(INSTANCES));
		// Instance 0 is not listed, so the SQL Server lookup takes the first row, instance 7,
		// giving 3; a rowset with no rows gives -1.
		assertEquals(3, SchedulerInstancesManager.getInstanceIntervalForSQLServer(instances, 0));
		assertEquals(-1, SchedulerInstancesManager.getInstanceIntervalForSQLServer(
				new SAXBuilder().build(new StringReader("<rowsets><rowset/></rowsets>")), 0));
	}

	@Test
	void startupResetMovesTheOpenHistoryRowsOfScheduledJobGroupsOnly() throws Exception {
		// A named in-memory database that exists only while this connection is open.
		try (Connection db = DriverManager.getConnection("jdbc:hsqldb:mem:resetJobStatus", "SA", "");
				Statement sql = db.createStatement()) {
			// Only the columns that the reset reads and writes are created.
			sql.execute("CREATE TABLE PS_PWSE_SCHEDULED_EVENTS(PWSE_ID INTEGER, PWSE_JOB_ID BIGINT)");
			sql.execute("CREATE TABLE PW_PWJG_JOB_GROUP(PWJG_ID BIGINT, PWJG_STATUS VARCHAR(20))");
			sql.execute("CREATE TABLE PW_PWJH_JOB_HISTORY(PWJH_ID BIGINT, PWJH_PWJG_ID BIGINT, PWJH_STATUS VARCHAR(20))");
			sql.execute("INSERT INTO PS_PWSE_SCHEDULED_EVENTS VALUES (1, 5)");
			sql.execute("INSERT INTO PW_PWJG_JOB_GROUP VALUES (5, 'ST')");
			// history 9 is left open by job group 5; history 5 belongs to another job group
			sql.execute("INSERT INTO PW_PWJH_JOB_HISTORY VALUES (9, 5, '0'), (5, 6, '0')");
			// Job group 5 is linked to scheduled event 1 and has status ST; after the reset, its
			// open history 9 reads "2", while history 5 of group 6 stays "0".
			Scheduler.resetJobStatus(db);
			// Ordered by id, so the first row is history 5 and the second is history 9.
			ResultSet rows = sql.executeQuery("SELECT PWJH_STATUS FROM PW_PWJH_JOB_HISTORY ORDER BY PWJH_ID");
			rows.next();
			assertEquals("0", rows.getString(1));
			rows.next();
			assertEquals("2", rows.getString(1));
		}
	}
}
