/*
 * Holds a list of group definitions built from rows of the groups query file, either all of them
 * or those of one proxy. validateRule checks that a rule value is not longer than the limit and is
 * not already matched by another group before a rule is saved. The two error builders attach error
 * numbers and parameters to the exceptions it throws.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class DbGroupDefinitions extends LinkedList<DbGroupDefinition> {

	private static final String QUERIES_FILE			= "in_db_groups.xml";

	/**
	 * Compared with String.length, so the limit counts UTF-16 chars.
	 */
	private static final int RULE_NAME_MAX_LENGTH = 4000;


	/**
	 * Deleted rows are dropped here, through the inherited getDeleted, when includeDeleted is
	 * false.
	 */
	public static DbGroupDefinitions loadAll(final boolean includeDeleted) throws PssInternalException {

		final DbGroupDefinitions dbgroups = new DbGroupDefinitions();

		// load all the group rows
		final I3DbQuery query =
			new I3DbQuery("GetAll", QUERIES_FILE);

		while (query.skipToNextRow()) {

			// Each row becomes a definition with an empty column prefix.
			final DbGroupDefinition group = new DbGroupDefinition(query.getCurrentRowValues(), "");
			if (!includeDeleted && group.getDeleted()) {
				continue;
			}
			dbgroups.add(group);
		}

		return dbgroups;
	}


	public static DbGroupDefinitions loadByProxy(final DbProxy dbProxy) throws PssInternalException {
		final DbGroupDefinitions dbGroups = new DbGroupDefinitions();

		final Parameters parameters = new Parameters();
		// The proxy id is bound under the GROUP_PROXY column name.
		parameters.setParameter(DbGroupDefinition.PROXY, dbProxy.getId());

		final I3DbQuery query =
			new I3DbQuery("GetByProxy", QUERIES_FILE, parameters);

		while (query.skipToNextRow()) {

			final DbGroupDefinition group = new DbGroupDefinition(query.getCurrentRowValues(), "");
			dbGroups.add(group);
		}

		return dbGroups;
	}


	public static void validateRule(final Integer definitionId,
			final int proxyId, final String definitionEntity, final String definitionSource, final String ruleValue) throws PssInternalException {

		// ruleValue must be non-null, because length() is called before any query.
		if (ruleValue.length() > RULE_NAME_MAX_LENGTH) {
			throw getTooLongError(ruleValue, RULE_NAME_MAX_LENGTH);
		}

		final List<Integer> definitionsIds = new LinkedList<Integer>();
		// A proxy id of -1 searches by entity, source and rule value only.
		if (proxyId == -1) {
			definitionsIds.addAll(DbGroupDefinition.findByEntitySourceAndRuleValue(
					definitionEntity, definitionSource, ruleValue));
		} else {
			definitionsIds.addAll(DbGroupDefinition.findByProxyEntityTechTypeAndRuleValue(
					proxyId, definitionEntity, definitionSource, ruleValue));
			// With a real proxy, groups stored under proxy -1 are searched too, so the value
			// clashes with those as well.
			definitionsIds.addAll(DbGroupDefinition.findByProxyEntityTechTypeAndRuleValue(
					-1, definitionEntity, definitionSource, ruleValue));
		}

		// Example: with definitionId 7, results [7] pass, results [9] fail, and [7, 9] fail
		// because there are more than one. A null definitionId fails on any match.
		if (definitionsIds.size() > 1 || (definitionsIds.size() > 0 &&
				!definitionsIds.contains(definitionId))) {
			final String definitionName =
				DbGroupDefinition.loadById(definitionsIds.get(0), true).getName();
			throw getAlreadyIncludedError(ruleValue, definitionName, "group");
		}
	}

	public static PssInternalException getAlreadyIncludedError(final String value, final String name, final String type) {
		// Error 11135, with the rule value, the owning definition's name and the rule type as
		// parameters.
		final InfraException e = new InfraException(11135,
				"item already included in the group");
		e.setParameter("rule-value", value);
		e.setParameter("name", name);
		e.setParameter("rule", type);
		return e;
	}

	public static PssInternalException getTooLongError(final String value, final int maxLength) {
		// Error 11291, with the rejected value and the limit as parameters.
		final InfraException e = new InfraException(11291, "too long");
		e.setParameter("rule-value", value);
		e.setParameter("length", maxLength);
		return e;
	}
}
