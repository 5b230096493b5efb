/*
 * Loads every role into a list by running one named query with no bind values and building a
 * DbRole from each row.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * The roles of the infra DB, loaded from the queries in in_db_roles.xml.
 */
public class DbRoles extends LinkedList<DbRole> {
	private static final String QUERIES_FILE = "in_db_roles.xml";

	private static DbRoles load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbRoles list = new DbRoles();
		while (query.skipToNextRow()) {
			// Unlike the lists that pass an empty prefix, DbRole is built from the row alone.
			list.add(new DbRole(query.getCurrentRowValues()));
		}
		return list;
	}

	public static DbRoles loadAll() throws PssInternalException {
		return load("GetAllRoles", new QuickBind());
	}
}
