/*
 * Reads the infra DB users into a list by running a named query from the queries file, with one
 * user for each result row.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * The users of the infra DB, loaded from the queries in in_db_users.xml.
 */
public class DbUsers extends LinkedList<DbUser> {
	private static final String QUERIES_FILE = "in_db_users.xml";

	private static DbUsers load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbUsers list = new DbUsers();
		// Each row becomes a user in the order the query returns them; no rows gives an empty
		// list, not null.
		while (query.skipToNextRow()) {
			list.add(new DbUser(query.getCurrentRowValues()));
		}
		return list;
	}

	public static DbUsers loadAll() throws PssInternalException {
		return load("GetAllUsers", new QuickBind());
	}
}
