/*
 * Checks that a JDBCPlanner whose configuration changed to null logs JDBC calls through
 * loggerBeginJdbc and loggerEndJdbc, with null passed to both name getters.
 */
package com.sydalia.javaperf.instrument.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.javaperf.instrument.InstrumentConfiguration;

import org.junit.jupiter.api.Test;

class JDBCPlannerTest {

	@Test
	void withoutACustomLoggerJdbcCallsAreLoggedByTheJdbcMethods() {
		JDBCPlanner planner = new JDBCPlanner();
		planner.configurationChanged((InstrumentConfiguration) null);

		assertEquals("loggerBeginJdbc", planner.getLogBeginMethodName(null));
		assertEquals("loggerEndJdbc", planner.getLogEndMethodName(null));
	}
}
