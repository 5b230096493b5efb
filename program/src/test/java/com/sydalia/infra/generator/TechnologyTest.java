/*
 * Checks that Technology reads its code, tier and installations from a technology element, and
 * refuses one without a tier name.
 */
package com.sydalia.infra.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class TechnologyTest {

	/**
	 * Parses an XML string and returns its root element.
	 */
	private static Element parse(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml)).getRootElement();
	}

	@Test
	void readsTheTechnologyAndTheInstallationsItsInstancesJoin() throws Exception {
		Technology technology = new Technology(parse("<technology><technology-code>OR</technology-code><product-code>OR</product-code>"
				+ "<apptier-id>3</apptier-id><apptier-name>Oracle</apptier-name><installations>"
				+ "<installation><product-code>OR</product-code><installation-code>CO</installation-code></installation>"
				+ "<installation><product-code>IN</product-code><installation-code>INBA</installation-code></installation>"
				+ "</installations></technology>"));
		assertEquals("OR", technology.getTechnologyCode());
		assertEquals(3, technology.getAppTierId());
		// apptier-type is absent from this element, so it reads as null instead of causing a
		// refusal.
		assertNull(technology.getAppTierType());
		assertEquals(2, technology.getInstallations().size());
		// The installations keep their document order, so the second one is INBA.
		assertEquals("INBA", technology.getInstallations().get(1).getInstallationCode());
	}

	@Test
	void aTechnologyWithoutItsTierNameIsRefused() throws Exception {
		// Only apptier-name is missing here, so this one element is enough to refuse the
		// technology.
		assertThrows(Exception.class, () -> new Technology(parse(
				"<technology><technology-code>OR</technology-code><product-code>OR</product-code><apptier-id>3</apptier-id></technology>")));
	}
}
