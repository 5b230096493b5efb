/*
 * Loads grouping rules with named queries, either all of them, by definition id or by proxy; each
 * caller chooses whether deleted rules are included.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * A list of grouping rules loaded from the queries in in_db_group_rules.xml; the bound deleted flag means "not deleted only".
 */
public class DbGroupRules extends LinkedList<DbGroupRule> {
	private static final String QUERIES_FILE = "in_db_group_rules.xml";

	private static DbGroupRules load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbGroupRules list = new DbGroupRules();
		while (query.skipToNextRow()) {
			list.add(new DbGroupRule(query.getCurrentRowValues(), ""));
		}
		return list;
	}

	public static DbGroupRules loadAll(boolean includeDeleted) throws PssInternalException {
		QuickBind bind = new QuickBind();
		// The flag is negated before binding: includeDeleted true binds false, so the query is not
		// limited to undeleted rules, and false binds true.
		bind.add(!includeDeleted);
		return load("GetAllGroupRules", bind);
	}

	public static DbGroupRules loadByDefinitionId(int definitionId, boolean includeDeleted) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(definitionId);
		// The definition id goes in before the deleted flag, the same order loadByProxy uses with
		// the proxy.
		bind.add(!includeDeleted);
		return load("GetGroupRulesByDefinition", bind);
	}

	public static DbGroupRules loadByProxy(DbProxy dbProxy, boolean includeDeleted) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(dbProxy);
		bind.add(!includeDeleted);
		return load("GetGroupRulesByProxy", bind);
	}
}
