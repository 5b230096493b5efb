/*
 * Converts a local date with month 0 to milliseconds and back, expecting January in the standard
 * text form followed by a fraction of a second.
 */
package com.sydalia.javaperf.integration.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimeConverterTest {

	@Test
	void aLocalTimeComesBackInTheStandardFormatWithAZeroBasedMonth() {
		TimeConverter converter = new TimeConverter();

		String millis = converter.getTimeInMillis(2020, 0, 2, 3, 4, 5);

		assertTrue(converter.getTimeInStdFormat(millis).startsWith("2020-01-02 03:04:05."), converter.getTimeInStdFormat(millis));
	}
}
