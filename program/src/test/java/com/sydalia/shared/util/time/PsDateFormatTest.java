/*
 * Checks PsDateFormat's "yyyy-MM-dd HH:mm:ss" text with and without milliseconds: GMT and local
 * formatting round-trip to the millisecond, the short form drops them, and text of another form, a
 * month of 13 or null throw ParseException.
 */
package com.sydalia.shared.util.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class PsDateFormatTest {

	@Test
	void gmtTextRoundTripsWithAndWithoutMilliseconds() throws ParseException {
		long time = 1577934245006L; // 2020-01-02 03:04:05.006 GMT
		assertEquals("2020-01-02 03:04:05.006", PsDateFormat.formatGMT(time));
		assertEquals(time, PsDateFormat.parseGMT(PsDateFormat.formatGMT(time)).getTime());
		assertEquals("2020-01-02 03:04:05", PsDateFormat.formatGMTNoMilliseconds(time));
		// Parsing text without milliseconds gives the time less its 6 ms.
		assertEquals(time - 6, PsDateFormat.parseGMT("2020-01-02 03:04:05").getTime());
		// The local format and parse pair round-trips the same instant too.
		assertEquals(time, PsDateFormat.parse(PsDateFormat.format(time)).getTime());
	}

	@Test
	void textOfAnotherFormIsRefused() {
		assertThrows(ParseException.class, () -> PsDateFormat.parseGMT("02/01/2020 03:04"));
		assertThrows(ParseException.class, () -> PsDateFormat.parse("2020-13-02 03:04:05"));
		assertThrows(ParseException.class, () -> PsDateFormat.parse(null));
	}
}
