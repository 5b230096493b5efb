/*
 * Holds an ordered list of DbSlaDefinition rows built from named queries in in_db_slas.xml. It
 * also checks that a rule value is not already used by another definition with the same external
 * keys. validateRule rejects values over the length limit, gathers the ids of definitions that
 * already use the value, and throws an already-included error naming the first one found.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class DbSlaDefinitions extends LinkedList<DbSlaDefinition>  {

	private static final String QUERIES_FILE = "in_db_slas.xml";
	private static final int RULE_NAME_MAX_LENGTH = 1024;

	
	private static DbSlaDefinitions loadByQuery(String queryName, Parameters parameters) throws PssInternalException {
		
		DbSlaDefinitions dbslas = new DbSlaDefinitions();

	    I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, parameters);
	    // Builds each definition straight from the row map, unlike DbSlaDefinition's loaders,
	    // which reload by id.
	    while (query.skipToNextRow()) {
	    	DbSlaDefinition sla = new DbSlaDefinition(query.getCurrentRowValues(), "");
	    	dbslas.add(sla);
	    }

	    return dbslas;
	}


	public static DbSlaDefinitions loadAll(boolean includingDeleted) throws PssInternalException {
		String queryName;
		if (includingDeleted) {
			queryName = "GetAllIncludingDeleted";
		}
		else {
			queryName = "GetAll";
		}
	
		// Both of these queries run with no bound parameters.
		return loadByQuery(queryName, null);
	}


	public static DbSlaDefinitions loadByProxy(DbProxy dbProxy) throws PssInternalException {
		Parameters parameters = new Parameters();
		parameters.setParameter(DbSlaDefinition.PROXY, dbProxy.getId());
		
		return loadByQuery("GetByProxy", parameters);
	}


	public static DbSlaDefinitions loadByTechnologyTypeAndEntity(TechnologyCode technologyCode, String type, String entity)
		throws PssInternalException {

		Parameters parameters = new Parameters();
		parameters.setParameter(DbSlaDefinition.TECHNOLOGY_CODE, technologyCode.getCode());
		parameters.setParameter(DbSlaDefinition.SLA_TYPE, type);
		parameters.setParameter(DbSlaDefinition.ENTITY_ID, entity);
		
		return loadByQuery("GetByTechnologyTypeAndEntity", parameters);
	}

	
	/**
	 * definitionId is the definition being edited, or null for a new one; a null never matches a
	 * found id, so any hit rejects a new definition.
	 */
	public static void validateRule(Integer definitionId, int proxyId, String definitionEntity, String definitionTech,
			String definitionSlaType, String definitionActivityType, String ruleValue) throws PssInternalException {

		//name size validation
		if (ruleValue.length() > RULE_NAME_MAX_LENGTH) {
			throw DbGroupDefinitions.getTooLongError(ruleValue, RULE_NAME_MAX_LENGTH);
		}
		
		List<Integer> definitionsIds = new LinkedList<Integer>();

		// get possible duplicates
		if (proxyId == -1) {
			// if all was chosen as a proxy - find duplicated rule value by duplication of external keys tech + svcType + entity
			definitionsIds.addAll(DbSlaDefinition.findByEntityTechTypeAndRuleValue(definitionEntity, definitionTech, definitionSlaType, definitionActivityType, ruleValue));
		}
		else {
			// find rule value by identical external keys and identical proxy 
			definitionsIds.addAll(DbSlaDefinition.findByProxyEntityTechTypeAndRuleValue(proxyId, definitionEntity, definitionTech, definitionSlaType, definitionActivityType, ruleValue));
			// find rule value by identical external keys and proxy = ALL (-1)
			definitionsIds.addAll(DbSlaDefinition.findByProxyEntityTechTypeAndRuleValue(-1, definitionEntity, definitionTech, definitionSlaType, definitionActivityType, ruleValue));
		}		
		
		// Example: found ids [5] with definitionId 5 pass, since the only match is the definition
		// itself; [5] with definitionId 8, or any two or more ids, throw.
		if ((definitionsIds.size() > 1) || ((definitionsIds.size() > 0) && (!definitionsIds.contains(definitionId)))) {
			// choose first duplicate to display to user
			String definitionName = DbSlaDefinition.loadById(definitionsIds.get(0).intValue(), true).getName();
			throw DbGroupDefinitions.getAlreadyIncludedError(ruleValue, definitionName, "clause");
		}
	}
	
}
