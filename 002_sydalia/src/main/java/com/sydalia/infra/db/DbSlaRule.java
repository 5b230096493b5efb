/*
 * Represents one SLA rule row, tied to its parent definition through SLA_DEF_ID, adding a rule
 * type and rule text to the DbDefinitionRule base. Like DbSlaDefinition, it plugs into the base
 * load and store flow through loadObject, fillObjectProperties and field-name getters.
 * DbSlaDefinition.getRules loads these by definition id.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbSlaRule extends DbDefinitionRule {

	private static final String QUERIES_FILE = "in_db_sla_rule.xml";
	
	public static final String ID = "SLA_RULE_ID";
	public static final String DEF_ID = "SLA_DEF_ID";
	public static final String RULE_TYPE = "SLA_RULE_TYPE";
	public static final String RULE = "SLA_RULE";
	public static final String DELETED = "SLA_RULE_DELETED";

	private int m_ruleType;
	private String m_rule;

	
	public DbSlaRule(HashMap<String, String> row, String prefix) throws PssInternalException {
		super(row, prefix);
	}

	
	public DbSlaRule() throws PssInternalException {
		super();
	}

	
	/**
	 * constructing empty dummy rule. For details <id> set <addMode> to true.
	 */
	public DbSlaRule(int id, boolean addMode) {
		super(id, addMode);
	}


	/**
	 * Overrides the base hook after calling it; the rule type column must be numeric, or
	 * Integer.valueOf throws NumberFormatException before the unboxing.
	 */
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		super.loadObject(dbResult, fromVersion);
		
		m_rule = dbResult.get(RULE);
		m_ruleType = Integer.valueOf(dbResult.get(RULE_TYPE));
		
		return true;
	}


	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		super.fillObjectProperties(properties, isForDb);
		
		properties.setParameter(RULE_TYPE, m_ruleType);
		properties.setParameter(RULE, m_rule);
	}


	@Override
	protected String getIdFieldName() {
		return ID;
	}


	@Override
	protected String getQueryFileName() {
		return QUERIES_FILE;
	}


	@Override
	protected String getDefinitionIdFieldName() {
		return DEF_ID;
	}


	/**
	 * Delegates to the base cleanDeleted with the rule query file.
	 */
	public static void cleanDeleted() throws PssInternalException {
		cleanDeleted(QUERIES_FILE);
	}


	@Override
	protected String getDeletedFieldName() {
		return DELETED;
	}


	public int getRuleType() {
		return m_ruleType;
	}


	public String getRule() {
		return m_rule;
	}
	
	
	public void setRuleType(int type) {
		m_ruleType = type;
	}
	
	
	public void setRule(String rule) {
		m_rule = rule;
	}
	
}
