/*
 * Tests I3LoggerTraceLevelMap, which maps trace level names to I3 logger levels and rejects names
 * it does not know.
 */
package com.sydalia.javaperf.trace.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.logger.Level;

import org.junit.jupiter.api.Test;

class I3LoggerTraceLevelMapTest {

	@Test
	void namesAreMatchedWithoutCaseAndAnUnmappedLevelGivesFinest() throws Exception {
		I3LoggerTraceLevelMap map = new I3LoggerTraceLevelMap();
		// With the defaults cleared, only the one mapping set below exists.
		map.clearMappings();

		// Surrounding spaces and lower case are accepted in both names.
		map.setLevelMapping(" system ", "warning");

		assertSame(Level.WARNING, map.getI3LoggerLevel(TraceLevel.SYSTEM));
		// ERROR now has no mapping, and an unmapped level gives FINEST.
		assertSame(Level.FINEST, map.getI3LoggerLevel(TraceLevel.ERROR));
	}

	@Test
	void anUnknownNameIsRefusedWithBothNames() {
		I3LoggerTraceLevelMap map = new I3LoggerTraceLevelMap();

		UnknownLevelNameException e = assertThrows(UnknownLevelNameException.class,
			() -> map.setLevelMapping("ERROR", "LOUD"));

		assertEquals("I3 Logger Level 'LOUD' is unknown.", e.getMessage());
		assertEquals("ERROR", e.getTraceLevelName());
		assertEquals("LOUD", e.getI3LoggerLevelName());
		// The refused call leaves the default mapping of ERROR, SEVERE, in place.
		assertSame(Level.SEVERE, map.getI3LoggerLevel(TraceLevel.ERROR));
	}
}
