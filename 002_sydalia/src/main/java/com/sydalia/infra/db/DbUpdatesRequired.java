/*
 * Loads the updates that servers require, either all of them or those for one update id and proxy,
 * and can reduce a loaded list to its servers. Update ids are bound as their string form, before
 * the proxy.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * The updates that servers require, loaded from the queries in in_db_updates_required.xml.
 */
public class DbUpdatesRequired extends LinkedList<DbUpdateRequired> {
	private static final String QUERIES_FILE = "in_db_updates_required.xml";

	private static DbUpdatesRequired load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbUpdatesRequired list = new DbUpdatesRequired();
		while (query.skipToNextRow()) {
			// Each row is wrapped with an empty prefix, in the order the query returns them.
			list.add(new DbUpdateRequired(query.getCurrentRowValues(), ""));
		}
		return list;
	}

	public static DbUpdatesRequired loadAll() throws PssInternalException {
		return load("GetAllUpdatesRequired", new QuickBind());
	}

	public static DbUpdatesRequired loadByUpdateIdAndProxy(UpdateId updateId, DbProxy dbProxy) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(updateId.toString());
		bind.add(dbProxy);
		return load("GetUpdatesRequiredByUpdateIdAndProxy", bind);
	}

	/**
	 * @return the servers that require the updates, each once
	 */
	public DbServers getServers() throws PssInternalException {
		DbServers servers = new DbServers();
		for (DbUpdateRequired updateRequired : this) {
			// Servers are taken in list order and addIfNotExists skips repeats; an empty list
			// gives an empty DbServers.
			servers.addIfNotExists(updateRequired.getServer());
		}
		return servers;
	}
}
