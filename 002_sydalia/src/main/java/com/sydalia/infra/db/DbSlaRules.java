/*
 * Loads SLA rules into a list through named queries: all rules, the rules of one definition, those
 * of a proxy, or those matching a technology, SLA type and entity. Each loader builds a QuickBind
 * and passes it to one shared load, which wraps each row in a DbSlaRule with an empty prefix.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * A list of SLA rules loaded from the queries in in_db_sla_rules.xml; the bound deleted flag means "not deleted only".
 */
public class DbSlaRules extends LinkedList<DbSlaRule> {
	private static final String QUERIES_FILE = "in_db_sla_rules.xml";

	private static DbSlaRules load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbSlaRules list = new DbSlaRules();
		while (query.skipToNextRow()) {
			list.add(new DbSlaRule(query.getCurrentRowValues(), ""));
		}
		return list;
	}

	public static DbSlaRules loadAll() throws PssInternalException {
		// No deleted flag is bound here, so whether deleted rules are returned depends on the
		// query alone.
		return load("GetAllSlaRules", new QuickBind());
	}

	public static DbSlaRules loadByDefinitionId(int definitionId, boolean includeDeleted) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(definitionId);
		// Inverted: includeDeleted true binds false.
		bind.add(!includeDeleted);
		return load("GetSlaRulesByDefinition", bind);
	}

	public static DbSlaRules loadByProxy(DbProxy dbProxy) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(dbProxy);
		return load("GetSlaRulesByProxy", bind);
	}

	/**
	 * @return the rules of the SLA type on the entity of that technology
	 */
	public static DbSlaRules loadByTechnologyTypeAndEntity(TechnologyCode technologyCode, String slaType, String entityId) throws PssInternalException {
		QuickBind bind = new QuickBind();
		// Three values are bound, with the technology code first and the entity id last.
		bind.add(technologyCode);
		bind.add(slaType);
		bind.add(entityId);
		return load("GetSlaRulesByTechnologyTypeAndEntity", bind);
	}
}
