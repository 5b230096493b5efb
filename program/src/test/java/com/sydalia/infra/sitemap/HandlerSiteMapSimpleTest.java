/*
 * Calls HandlerSiteMapSimple directly through HandlerRequests.ask and reads the rows of the first
 * rowset in its reply. A request without a technology comes back as an error element in the reply
 * rather than as a thrown exception.
 */
package com.sydalia.infra.sitemap;

import static com.sydalia.shared.util.requests.HandlerRequests.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The site map's SLA wizard requests on the focal point: the instances and the tiers of a
 * technology, from the installed root's database.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class HandlerSiteMapSimpleTest {

	private static List<?> rows(String type, String technology) throws Exception {
		// Walks rowsets, then rowset, then row, so a reply with no matching rows yields an empty
		// list. getChildren returns a raw List, hence the wildcard and the casts to Element below.
		return ask(new HandlerSiteMapSimple(), type, "3", "technology", technology).getChild("rowsets").getChild("rowset").getChildren("row");
	}

	@Test
	void listsTheInstancesAndTiersOfATechnology() throws Exception {
		List<?> instances = rows("get-technology-instances", "JE");
		assertEquals(2, instances.size());
		assertEquals("billing-jvm", ((Element) instances.get(0)).getChildText("INSTANCE_NAME"));
		List<?> tiers = rows("get-technology-apptiers", "OR");
		assertEquals(2, tiers.size());
		assertEquals("Test", ((Element) tiers.get(1)).getChildText("ENVIRONMENT_NAME"));
		// An unknown technology gives an empty rowset, not an error.
		assertEquals(0, rows("get-technology-instances", "XX").size());
	}

	@Test
	void asksForTheTechnology() throws Exception {
		assertTrue(ask(new HandlerSiteMapSimple(), "get-technology-instances", "3").getChild("error").getChildText("description")
				.contains("missing technology element in request"));
	}
}
