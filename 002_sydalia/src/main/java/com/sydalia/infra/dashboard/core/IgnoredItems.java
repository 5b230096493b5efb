package com.sydalia.infra.dashboard.core;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The dashboard items that users chose to ignore, by proxy and key, as stored by
 * {@link DashboardIgnoreHandle}; an ignore whose expiry time has passed is left out.
 */
public class IgnoredItems {
	private Set<String> m_items = new HashSet<String>();

	public IgnoredItems() throws PssInternalException {
		// The time is read once, so an ignore that expires after this object is built still counts
		// for it.
		long now = System.currentTimeMillis();
		I3DbQuery query = new I3DbQuery("GetIgnoredItems", DashboardIgnoreHandle.QUERIES_FILE);
		while (query.skipToNextRow()) {
			HashMap<String, String> row = query.getCurrentRowValues();
			String expire = row.get("EXPIRE");
			// A null or empty EXPIRE means an ignore with no end. Otherwise it must be a number in
			// milliseconds, like currentTimeMillis, and an expiry equal to now already counts as
			// passed. A value that is not a number throws NumberFormatException.
			if (!new EnhancedString(expire).isEmptyOrNull() && Long.parseLong(expire) <= now)
				continue;
			m_items.add(toId(Integer.parseInt(row.get("PROXY_ID")), row.get("ITEM_KEY")));
		}
	}

	public boolean isIgnored(int proxyId, String key) {
		return m_items.contains(toId(proxyId, key));
	}

	private static String toId(int proxyId, String key) {
		// For example, proxy 12 and key "agent" give "12_agent".
		return proxyId + "_" + key;
	}
}
