/*
 * Loads every specific dependency into a list by running one named query with no bind values,
 * building a DbSpecificDependency from each row without a prefix.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * The specific dependencies of the infra DB, loaded from the queries in in_db_specific_dependencies.xml.
 */
public class DbSpecificDependencies extends LinkedList<DbSpecificDependency> {
	private static final String QUERIES_FILE = "in_db_specific_dependencies.xml";

	private static DbSpecificDependencies load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbSpecificDependencies list = new DbSpecificDependencies();
		// The loop ends when skipToNextRow reports no further row, so an empty result gives an
		// empty list, never null.
		while (query.skipToNextRow()) {
			list.add(new DbSpecificDependency(query.getCurrentRowValues()));
		}
		return list;
	}

	public static DbSpecificDependencies loadAll() throws PssInternalException {
		return load("GetAllSpecificDependencies", new QuickBind());
	}
}
