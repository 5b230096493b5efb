/*
 * Builds PwRowset from small XML answers parsed with JDOM. It checks that rows come back one by
 * one until null, that a non-zero code at either level counts as an error, and that a missing
 * rowset counts as an error as well.
 */
package com.sydalia.fs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class PwRowsetTest {

	private static PwRowset answer(String xml) throws Exception {
		// Only the root element is handed over, so PwRowset works from the rowsets element down.
		Element root = new SAXBuilder().build(new StringReader(xml)).getRootElement();
		return new PwRowset(root);
	}

	@Test
	void readsTheRowsOfAnAnswerWithoutErrors() throws Exception {
		PwRowset pwr = answer("<rowsets><error><code>0</code></error><rowset><error><code>0</code></error>"
				+ "<row><MAX_UPDATE_TIME>2021-03-01 10:15:00</MAX_UPDATE_TIME></row><row/></rowset></rowsets>");
		assertFalse(pwr.hasRowsetsError() || pwr.hasRowsetError());
		assertEquals("2021-03-01 10:15:00", pwr.getRow().getChildText("MAX_UPDATE_TIME"));
		// The second row is the empty <row/>; it is read only to use it up, so that the next call
		// finds none left.
		pwr.getRow();
		assertNull(pwr.getRow());
	}

	@Test
	void anErrorCodeOrAMissingRowsetIsAnError() throws Exception {
		// A code of 12 on the rowsets level marks that level's error.
		assertTrue(answer("<rowsets><error><code>12</code></error><rowset/></rowsets>").hasRowsetsError());
		// A negative code counts too, with no rowsets-level error element present.
		assertTrue(answer("<rowsets><rowset><error><code>-3</code></error></rowset></rowsets>").hasRowsetError());
		// A code of 0 with no rowset element is still a rowset error.
		assertTrue(answer("<rowsets><error><code>0</code></error></rowsets>").hasRowsetError());
	}
}
