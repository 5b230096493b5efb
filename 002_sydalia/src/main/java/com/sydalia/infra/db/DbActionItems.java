/*
 * Loads action items by running a named query from the queries file with bound values and wrapping
 * each result row in a DbActionItem, kept in the query's row order.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.LinkedList;

/**
 * Action items, loaded from the queries in in_db_action_items.xml.
 */
public class DbActionItems extends LinkedList<DbActionItem> {
	private static final String QUERIES_FILE = "in_db_action_items.xml";

	private static DbActionItems load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbActionItems list = new DbActionItems();
		// The loop ends when skipToNextRow finds no further row, so a query without rows yields an
		// empty list, never null.
		while (query.skipToNextRow()) {
			list.add(new DbActionItem(query.getCurrentRowValues(), ""));
		}
		return list;
	}

	/**
	 * @return the action items of the installation and instance that report the message's resource
	 */
	public static DbActionItems loadByInstallationInstanceAndResource(DbInstallation installation, DbInstance instance, UiMessage message) throws PssInternalException {
		// The installation, the instance and the message's code are added in this order; only the
		// code of the message is bound, not the message itself.
		QuickBind bind = new QuickBind();
		bind.add(installation);
		bind.add(instance);
		bind.add(message.getCode());
		return load("GetActionItemsByInstallationInstanceAndResource", bind);
	}
}
