/*
 * Builds a list of SLA availability rows for one environment by running a named query from its XML
 * query file and wrapping each returned row in a DbInstanceSlaAvailability.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * The SLA availability settings of instances, loaded from the queries in in_db_instance_sla_availabilities.xml.
 */
public class DbInstanceSlaAvailabilities extends LinkedList<DbInstanceSlaAvailability> {
	private static final String QUERIES_FILE = "in_db_instance_sla_availabilities.xml";

	/**
	 * Walks the result with skipToNextRow until it reports no more rows, so a query with no rows
	 * gives an empty list rather than null; each row is wrapped with an empty prefix.
	 */
	private static DbInstanceSlaAvailabilities load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbInstanceSlaAvailabilities list = new DbInstanceSlaAvailabilities();
		while (query.skipToNextRow()) {
			list.add(new DbInstanceSlaAvailability(query.getCurrentRowValues(), ""));
		}
		return list;
	}

	public static DbInstanceSlaAvailabilities loadByEnvironment(DbEnvironment environment) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(environment);
		return load("GetAvailabilitiesByEnvironment", bind);
	}
}
