/*
 * Drives HandlerDashboardSimple directly through HandlerRequests.ask on the installed root, adding
 * and deleting ignores, and reads the stored result back through IgnoredItems.
 */
package com.sydalia.infra.dashboard;

import static com.sydalia.shared.util.requests.HandlerRequests.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.dashboard.core.IgnoredItems;
import com.sydalia.shared.util.dbms.InstalledRoot;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The dashboard's ignore requests on the focal point: an item ignored on a proxy, until a time or
 * until the ignore is deleted, is left out of the dashboard's items.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class HandlerDashboardSimpleTest {

	@Test
	void ignoresAnItemUntilTheIgnoreIsDeletedOrExpires() throws Exception {
		assertNull(ask(new HandlerDashboardSimple(), "ignore-add", "3", "proxy-id", "1", "key", "7").getChild("error"));
		// The expire time is in the past, so the add succeeds without error but key 8 must not
		// count as ignored.
		assertNull(ask(new HandlerDashboardSimple(), "ignore-add", "3", "proxy-id", "1", "key", "8", "expire", "2000-01-01 00:00:00")
				.getChild("error"));
		// Built only after both adds, so it reads both stored ignores.
		IgnoredItems ignored = new IgnoredItems();
		assertTrue(ignored.isIgnored(1, "7"));
		assertFalse(ignored.isIgnored(1, "8"));
		// Both keys are deleted, the expired one too, so neither ignore is left in the database.
		for (String key : new String[] {"7", "8"}) {
			assertNull(ask(new HandlerDashboardSimple(), "ignore-delete", "3", "proxy-id", "1", "key", key).getChild("error"));
		}
		// A new IgnoredItems is built so the check reads the state after the deletes.
		assertFalse(new IgnoredItems().isIgnored(1, "7"));
	}

	@Test
	void refusesAnIgnoreOnAnUnknownProxy() throws Exception {
		// Proxy 99 is not among the proxies, so the add answers with an error element instead of
		// storing the ignore.
		assertEquals("23000", ask(new HandlerDashboardSimple(), "ignore-add", "3", "proxy-id", "99", "key", "7").getChild("error")
				.getChildText("code"));
	}
}
