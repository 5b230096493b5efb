/*
 * Loads the downtime rules of one instance with a named query, keeping only each row's id when
 * building the rule.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * Downtime rules, loaded from the queries in in_db_downtime_rules.xml; each rule loads its fields on first use.
 */
public class DbDowntimeRules extends LinkedList<DbDowntimeRule> {
	private static final String QUERIES_FILE = "in_db_downtime_rules.xml";

	private static DbDowntimeRules load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbDowntimeRules list = new DbDowntimeRules();
		while (query.skipToNextRow()) {
			// Only the ID column is read; a missing or non-numeric id makes Integer.parseInt throw
			// NumberFormatException and the load fails.
			list.add(new DbDowntimeRule(Integer.parseInt(query.getCurrentRowValues().get(DbDowntimeRule.ID)), false));
		}
		return list;
	}

	public static DbDowntimeRules loadByInstance(DbInstance instance) throws PssInternalException {
		QuickBind bind = new QuickBind();
		// The instance is the only bound value.
		bind.add(instance);
		return load("GetDowntimeRulesByInstance", bind);
	}
}
