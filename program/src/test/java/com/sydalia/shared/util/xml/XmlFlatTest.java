/*
 * Checks XmlFlat's slash-separated path lookups on a JDOM tree. Each step takes the first child of
 * that name, so with two response elements the one with id 1 answers, and a missing step gives
 * null.
 */
package com.sydalia.shared.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class XmlFlatTest {

	@Test
	void aPathTakesTheFirstChildOfEachNameAndAMissingStepGivesNull() {
		Element responses = new Element("responses");
		Element response = new Element("response").setAttribute("id", "1");
		response.addContent(new Element("rowset").addContent(new Element("row").addContent(new Element("NAME").setText("first"))));
		responses.addContent(response);
		responses.addContent(new Element("response").setAttribute("id", "2"));
		XmlFlat flat = new XmlFlat(responses);
		assertEquals("first", flat.getElementText("response/rowset/row/NAME"));
		assertEquals("1", flat.getAttribute("response", "id"));
		// MISSING under an existing row and error under a response that has no error child both
		// give null instead of throwing.
		assertNull(flat.getElementText("response/rowset/row/MISSING"));
		assertNull(flat.getElement("response/error/code"));
	}
}
