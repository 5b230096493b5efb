/*
 * Loads the connections between the tiers of one application type with a named query, one
 * DbApplicationConnection per row, in row order and unsorted.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * The connections between the tiers of application types, loaded from the queries in in_db_application_connections.xml.
 */
public class DbApplicationConnections extends LinkedList<DbApplicationConnection> {
	private static final String QUERIES_FILE = "in_db_application_connections.xml";

	private static DbApplicationConnections load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbApplicationConnections list = new DbApplicationConnections();
		// The loop ends when the query has no further row, so a type with no connections yields an
		// empty list rather than null.
		while (query.skipToNextRow()) {
			list.add(new DbApplicationConnection(query.getCurrentRowValues(), ""));
		}
		return list;
	}

	public static DbApplicationConnections loadByType(DbApplicationType type) throws PssInternalException {
		QuickBind bind = new QuickBind();
		// The type is the only bound value.
		bind.add(type);
		return load("GetApplicationConnectionsByType", bind);
	}
}
