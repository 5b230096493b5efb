/*
 * Maps one group rule row to an object and back: loadObject parses the rule text, its type, two
 * yes/no flags and three optional numbers from a selected row into fields. fillObjectProperties
 * writes those same fields back as named parameters for the queries in the class's query file. The
 * id, definition-id and deleted column names come from the overrides, which the base class uses
 * for its queries. Setters change only the in-memory fields, which reach the database through
 * fillObjectProperties.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

public class DbGroupRule extends DbDefinitionRule {

	private static final String QUERIES_FILE = "in_db_group_rule.xml";

	// Fields descriptions:

	public static final String ID = "GROUP_RULE_ID";
	public static final String DEF_ID = "GROUP_DEF_ID";
	public static final String RULE_TYPE = "GROUP_RULE_TYPE";
	public static final String RULE = "GROUP_RULE";
    public static final String RULE_FOR_SLA = "GROUP_RULE_FOR_SLA";
    public static final String RULE_FOR_VOLUME = "GROUP_RULE_FOR_VOLUME";
	public static final String RULE_CUSTOM1 = "GROUP_RULE_CUSTOM1";
	public static final String RULE_CUSTOM2 = "GROUP_RULE_CUSTOM2";
	public static final String RULE_CUSTOM3 = "GROUP_RULE_CUSTOM3";
	public static final String DELETED = "GROUP_RULE_DELETED";



	/**
	 * Stays null in an object built with the no-argument constructor until setRuleType is called.
	 * fillObjectProperties unboxes it with intValue, so it must be set before the properties are
	 * filled, or a NullPointerException follows.
	 */
	private Integer m_ruleType;
	private String m_rule;
	/**
	 * Only loadObject gives the two flags their true defaults. fillObjectProperties unboxes both,
	 * so an add-mode object needs setRuleForSla and setRuleForVolume called before its properties
	 * are filled.
	 */
	private Boolean m_ruleForSla;
	private Boolean m_ruleForVolume;
	/**
	 * The custom numbers stay null when their column is empty, and that null is passed on
	 * unchanged when writing.
	 */
	private Double m_ruleCustom1;
	private Double m_ruleCustom2;
	private Double m_ruleCustom3;

	public DbGroupRule(HashMap<String, String> row, String selectPrefix) throws PssInternalException {
		super(row, selectPrefix);
	}

	public DbGroupRule() throws PssInternalException {
		// ctor for add mode.
	}

	public DbGroupRule(int id, boolean addMode) {
		super(id, addMode);
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		super.loadObject(dbResult, fromVersion);
		
		m_rule = dbResult.get(RULE);
		// Unlike the custom columns, the type is parsed without a null check, so every row must
		// carry numeric text here; Integer.valueOf throws NumberFormatException otherwise.
		m_ruleType = Integer.valueOf(dbResult.get(RULE_TYPE));

		// Both flags default to true when the columns hold no value.
		m_ruleForSla = true;
		m_ruleForVolume = true;
		String ruleForSla = dbResult.get(RULE_FOR_SLA);
		if (!isNull(ruleForSla)) {
            // The stored indication text becomes a boolean through DbField, the same helper whose
            // toIndication produces that text when writing.
            m_ruleForSla = new DbField(ruleForSla).getIndication();
        }

        String ruleForVolume = dbResult.get(RULE_FOR_VOLUME);
		if (!isNull(ruleForVolume)) {
		    m_ruleForVolume = new DbField(ruleForVolume).getIndication();
        }

		String custom = dbResult.get(RULE_CUSTOM1);
		if (!isNull(custom)) {
			// Decimal text such as "2.5" gives 2.5; a non-numeric value throws
			// NumberFormatException instead of leaving the field null.
			m_ruleCustom1 = Double.valueOf(custom);
		}
		
		custom = dbResult.get(RULE_CUSTOM2);
		if (!isNull(custom)) {
			m_ruleCustom2 = Double.valueOf(custom);
		}
		
		custom = dbResult.get(RULE_CUSTOM3);
		if (!isNull(custom)) {
			m_ruleCustom3 = Double.valueOf(custom);
		}
		
		// Returns true for every row that parses, because a malformed value ends in an exception
		// rather than a false result.
		return true;
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		super.fillObjectProperties(properties, isForDb);
		
		properties.setParameter(RULE_TYPE, m_ruleType.intValue());
		properties.setParameter(RULE, m_rule);
        // The flags are written as indication text with toIndication, the reverse of the
        // getIndication call in loadObject.
        properties.setParameter(RULE_FOR_SLA, DbField.toIndication(m_ruleForSla.booleanValue()));
        properties.setParameter(RULE_FOR_VOLUME, DbField.toIndication(m_ruleForVolume.booleanValue()));

		// Each custom value goes through wrapNullableNonQuated, which receives null when the
		// number was never set or was empty in the row.
		properties.setParameter(RULE_CUSTOM1, DbField.wrapNullableNonQuated(m_ruleCustom1));
		properties.setParameter(RULE_CUSTOM2, DbField.wrapNullableNonQuated(m_ruleCustom2));
		properties.setParameter(RULE_CUSTOM3, DbField.wrapNullableNonQuated(m_ruleCustom3));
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

	@Override
	protected String getDeletedFieldName() {
		return DELETED;
	}

	public Integer getRuleType() {
  	  return m_ruleType;
    }

    public String getRule() {
  	  return m_rule;
    }
    
	public void setRuleType(int type) {
		m_ruleType = Integer.valueOf(type);
	}

    public void setRuleForSla(boolean forSla) {
        m_ruleForSla = forSla;
    }

    public void setRuleForVolume(boolean forVolume) {
        m_ruleForVolume = forVolume;
    }

    public Double getRuleCustom1() {
  	  return m_ruleCustom1;
    }

    public Double getRuleCustom2() {
  	  return m_ruleCustom2;
    }

    public Double getRuleCustom3() {
  	  return m_ruleCustom3;
    }

    public Boolean getRuleForSla() {
        return m_ruleForSla;
    }

    public Boolean getRuleForVolume() {
        return m_ruleForVolume;
    }

    public void setRuleCustom1(Double ruleCustom) {
  	  m_ruleCustom1 = ruleCustom;
    }

    public void setRuleCustom2(Double ruleCustom) {
  	  m_ruleCustom2 = ruleCustom;
    }

    public void setRuleCustom3(Double ruleCustom) {
  	  m_ruleCustom3 = ruleCustom;
    }

    public void setRule(String rule) {
      m_rule = rule;
    }
    
    /**
     * Warning!!! This method may remove many rows.
     */
    public static void cleanDeleted() throws PssInternalException {
    	// Passes this class's query file to the base class, so the rows removed are the ones its
    	// queries describe.
    	cleanDeleted(QUERIES_FILE);
    }

}
