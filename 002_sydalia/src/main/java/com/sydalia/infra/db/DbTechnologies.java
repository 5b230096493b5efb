/*
 * Loads every technology into a list through one named query with no bind values, one DbTechnology
 * per row.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * The technologies of the infra DB, loaded from the queries in in_db_technologies.xml.
 */
public class DbTechnologies extends LinkedList<DbTechnology> {
	private static final String QUERIES_FILE = "in_db_technologies.xml";

	private static DbTechnologies load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbTechnologies list = new DbTechnologies();
		// Rows are added in the order the query returns them; no row gives an empty list.
		while (query.skipToNextRow()) {
			list.add(new DbTechnology(query.getCurrentRowValues()));
		}
		return list;
	}

	public static DbTechnologies loadAll() throws PssInternalException {
		return load("GetAllTechnologies", new QuickBind());
	}
}
