/*
 * Loads the tiers of one application type with a single named query and returns them sorted by
 * name without regard to case.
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
 * The tiers of application types, loaded from the queries in in_db_application_apptiers.xml.
 */
public class DbApplicationApptiers extends LinkedList<DbApplicationApptier> {
	private static final String QUERIES_FILE = "in_db_application_apptiers.xml";

	private static DbApplicationApptiers load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbApplicationApptiers list = new DbApplicationApptiers();
		while (query.skipToNextRow()) {
			// Each row becomes one DbApplicationApptier; a type without tiers gives an empty list.
			list.add(new DbApplicationApptier(query.getCurrentRowValues(), ""));
		}
		return list;
	}

	/**
	 * @return the tiers of the application type sorted by name, ignoring case
	 */
	public static DbApplicationApptiers loadByTypeSorted(DbApplicationType type) throws PssInternalException {
		QuickBind bind = new QuickBind();
		// The application type is the only bound value.
		bind.add(type);
		DbApplicationApptiers apptiers = load("GetApplicationApptiersByType", bind);
		// The sort is stable, so names that differ only in case keep the query's row order.
		Collections.sort(apptiers, new Comparator<DbApplicationApptier>() {
			public int compare(DbApplicationApptier a, DbApplicationApptier b) {
				try {
					return a.getName().compareToIgnoreCase(b.getName());
				} catch (PssInternalException e) {
					// The checked exception from getName cannot leave compare, so it is wrapped
					// and escapes this method as PssInternalRuntimeException.
					throw new PssInternalRuntimeException(e, "error comparing application tiers");
				}
			}
		});
		return apptiers;
	}
}
