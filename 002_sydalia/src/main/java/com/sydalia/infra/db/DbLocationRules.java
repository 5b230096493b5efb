/*
 * Loads location rules into a list through named queries: all rules, the rules of one definition,
 * or those of a proxy. Each public loader fills a QuickBind and hands the query name to the shared
 * load, which wraps each row in a DbLocationRule.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * A list of location rules loaded from the queries in in_db_location_rules.xml; the bound deleted flag means "not deleted only".
 */
public class DbLocationRules extends LinkedList<DbLocationRule> {
	private static final String QUERIES_FILE = "in_db_location_rules.xml";

	private static DbLocationRules load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbLocationRules list = new DbLocationRules();
		while (query.skipToNextRow()) {
			list.add(new DbLocationRule(query.getCurrentRowValues(), ""));
		}
		return list;
	}

	public static DbLocationRules loadAll(boolean includeDeleted) throws PssInternalException {
		QuickBind bind = new QuickBind();
		// The flag is inverted before binding, so the call loadAll(false) binds true and leaves
		// deleted rules out.
		bind.add(!includeDeleted);
		return load("GetAllLocationRules", bind);
	}

	public static DbLocationRules loadByDefinitionId(int definitionId, boolean includeDeleted) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(definitionId);
		bind.add(!includeDeleted);
		return load("GetLocationRulesByDefinition", bind);
	}

	/**
	 * Binds the proxy object itself and no deleted flag, unlike the two other loaders.
	 */
	public static DbLocationRules loadByProxy(DbProxy dbProxy) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(dbProxy);
		return load("GetLocationRulesByProxy", bind);
	}
}
