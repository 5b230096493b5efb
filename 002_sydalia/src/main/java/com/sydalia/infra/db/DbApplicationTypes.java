/*
 * Loads every application type with one named query and sorts the result by name, ignoring case.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * The application types, loaded from the queries in in_db_application_types.xml.
 */
public class DbApplicationTypes extends LinkedList<DbApplicationType> {
	private static final String QUERIES_FILE = "in_db_application_types.xml";

	private static DbApplicationTypes load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbApplicationTypes list = new DbApplicationTypes();
		while (query.skipToNextRow()) {
			// Each row becomes one DbApplicationType in row order; the sort below then reorders
			// the whole list.
			list.add(new DbApplicationType(query.getCurrentRowValues(), ""));
		}
		return list;
	}

	/**
	 * @return all application types sorted by name, ignoring case
	 */
	public static DbApplicationTypes loadAllSortedByName() throws PssInternalException {
		DbApplicationTypes types = load("GetAllApplicationTypes", new QuickBind());
		// Collections.sort is stable, so types whose names match apart from case keep their row
		// order.
		Collections.sort(types, new Comparator<DbApplicationType>() {
			public int compare(DbApplicationType a, DbApplicationType b) {
				try {
					return a.getName().compareToIgnoreCase(b.getName());
				} catch (PssInternalException e) {
					// A failing getName is wrapped because compare cannot throw the checked
					// exception; it leaves this method as PssInternalRuntimeException.
					throw new PssInternalRuntimeException(e, "error comparing application types");
				}
			}
		});
		return types;
	}
}
