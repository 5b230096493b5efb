/*
 * Builds action items whose resource message carries proxy and origin parameters. It checks that
 * filterByResourceParameter keeps only the items whose message holds the given value. The result
 * is itself an ActionItems, so filters chain, and a parameter no item sets leaves an empty set.
 */
package com.sydalia.infra.actionitem.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.infra.db.DbActionItem;
import com.sydalia.shared.util.ui.UiMessage;

import org.junit.jupiter.api.Test;

class ActionItemsTest {

	private static ActionItem item(int id, int proxy, ActionItemOrigin origin) throws Exception {
		// Each item's message has the same id and text; only the proxy and origin parameters
		// differ between items.
		UiMessage resource = new UiMessage(17712, "remove server leftovers");
		resource.setParameter("proxy", proxy);
		resource.setParameter("origin", origin);
		DbActionItem dbActionItem = new DbActionItem(id, true);
		dbActionItem.setResource(resource);
		return new ActionItem(dbActionItem);
	}

	@Test
	void filterByResourceParameterKeepsTheItemsWhoseMessageHasTheValue() throws Exception {
		ActionItems items = new ActionItems();
		items.add(item(1, 3, ActionItemOrigin.INSTALL));
		items.add(item(2, 4, ActionItemOrigin.INSTALL));
		items.add(item(3, 3, ActionItemOrigin.UNINSTALL));

		// Proxy 3 keeps items 1 and 3.
		ActionItems onProxy = items.filterByResourceParameter("proxy", 3);
		assertEquals(2, onProxy.getSize());
		// Filtering the already filtered set by origin narrows it to item 3, the only UNINSTALL.
		ActionItems uninstalls = onProxy.filterByResourceParameter("origin", ActionItemOrigin.UNINSTALL);
		assertEquals(1, uninstalls.getSize());
		assertEquals(3, uninstalls.getItems().getFirst().getId());
		// No item sets "cluster", so the result is an empty set, not null.
		assertEquals(0, items.filterByResourceParameter("cluster", "c1").getSize());
	}
}
