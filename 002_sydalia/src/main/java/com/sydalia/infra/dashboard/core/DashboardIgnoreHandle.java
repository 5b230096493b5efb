package com.sydalia.infra.dashboard.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Adds or removes the ignore of one dashboard item, known by its proxy and key.
 */
public class DashboardIgnoreHandle {
	static final String QUERIES_FILE = "in_dashboard.xml";

	private DbProxy m_proxy;
	private String m_key;

	public DashboardIgnoreHandle(DbProxy proxy, String key) {
		m_proxy = proxy;
		m_key = key;
	}

	/**
	 * Replaces any ignore of the item; a null expiry time ignores it until the ignore is deleted.
	 */
	public void add(Long expire) throws PssInternalException {
		// Deleting first keeps at most one ignore per proxy and key, so add also replaces an
		// earlier expiry time.
		delete();
		QuickBind bind = getBind();
		// The expiry time is bound after proxy and key, the order that AddIgnoredItem takes its
		// variables in.
		bind.add(expire, QuickBind.TYPE_LONG);
		I3DbQuery.runAndCheck("AddIgnoredItem", QUERIES_FILE, bind.getVariables());
	}

	public void delete() throws PssInternalException {
		I3DbQuery.runAndCheck("DeleteIgnoredItem", QUERIES_FILE, getBind().getVariables());
	}

	private QuickBind getBind() throws PssInternalException {
		// Proxy first, then key, the order that both queries bind them in.
		QuickBind bind = new QuickBind();
		bind.add(m_proxy);
		bind.add(m_key);
		return bind;
	}
}
