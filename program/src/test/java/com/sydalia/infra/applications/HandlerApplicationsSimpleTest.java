package com.sydalia.infra.applications;

import static com.sydalia.shared.util.requests.HandlerRequests.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The applications wizard's requests on the focal point: the proxies an environment may be
 * created on, and the tiers of an environment found by its name.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class HandlerApplicationsSimpleTest {

	@Test
	void listsTheEnabledProxies() throws Exception {
		assertEquals("main", ask(new HandlerApplicationsSimple(), "get-proxies", "3").getChild("proxies").getChildText("proxy-alias"));
	}

	@Test
	void findsTheEnvironmentThenAsksForTheTier() throws Exception {
		assertTrue(ask(new HandlerApplicationsSimple(), "get-tiers", "3", "environment-name", "Test").getChild("error")
				.getChildText("description").contains("apptier-name element is missing"));
	}
}
