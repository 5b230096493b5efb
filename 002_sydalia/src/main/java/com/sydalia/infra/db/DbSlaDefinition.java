/*
 * Represents one SLA definition row: entity, type, technology and AN codes, red and yellow
 * thresholds, an optional not-responding value and an RFC indication, added on top of the
 * DbDefinition base. The base drives load and store through hooks: loadObject copies row columns
 * into fields, fillObjectProperties writes them back into Parameters, and the field-name getters
 * name the id, name, proxy and deleted columns and the query file. The single-row static loaders
 * run a query only to get an id and then load the whole definition by that id. The find methods
 * return lists of ids that DbSlaDefinitions.validateRule uses to detect duplicate rule values.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class DbSlaDefinition extends DbDefinition {

	private static final String QUERIES_FILE = "in_db_sla.xml";
	
	// columns names
	public static final String ID = "SLA_ID";
	/**
	 * These column names serve both as keys into result-row maps and as parameter names bound into
	 * queries.
	 */
	public static final String PROXY = "SLA_PROXY";
	public static final String NAME = "SLA_NAME";
	public static final String ENTITY_ID = "SLA_ENTITY_ID";
	public static final String SLA_TYPE = "SLA_TYPE";
	public static final String TECHNOLOGY_CODE = "SLA_TE_CODE";
	public static final String AN_CODE = "SLA_AN_CODE";
	public static final String RED = "SLA_RED";
	public static final String YELLOW = "SLA_YELLOW";
	public static final String NOT_RESPONDING = "SLA_NOT_RESPONDING";
	public static final String RFC_IND = "SLA_RFC_IND";
	public static final String DELETED = "SLA_DELETED";

	// unique members
	private String m_entityId;
	private String m_type;
	private String m_technologyCode;
	private String m_anCode;
	/**
	 * Filled with Integer.parseInt, so loading fails with NumberFormatException if the RED or
	 * YELLOW column is absent or not numeric.
	 */
	private int m_red;
	private int m_yellow;
	private Integer m_notResponding;	// allow null to indicate that automatic default will be set
	private String m_rfcInd;
	
	
	public DbSlaDefinition(HashMap<String, String> row, String prefix) throws PssInternalException {
		super(row, prefix);
	}


	public DbSlaDefinition() throws PssInternalException {
		super();
	}


	/**
	 * constructing empty dummy definition. For details <id> set <addMode> to true.
	 */
	public DbSlaDefinition(int id, boolean addMode) {
		super(id, addMode);
	}


	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException {
		// The base class writes its common fields first; this override then adds the SLA-specific
		// ones.
		super.fillObjectProperties(properties, isForDb);
		
		properties.setParameter(ENTITY_ID, m_entityId);
		properties.setParameter(SLA_TYPE, m_type);
		properties.setParameter(TECHNOLOGY_CODE, m_technologyCode);
		// The AN code and RFC indication are wrapped as nullable depending on isForDb; the numeric
		// not-responding value goes through the unquoted wrapper.
		properties.setParameter(AN_CODE, DbField.wrapNullable(m_anCode, isForDb));
		properties.setParameter(RED, m_red);
		properties.setParameter(YELLOW, m_yellow);
		properties.setParameter(NOT_RESPONDING, DbField.wrapNullableNonQuated(m_notResponding));
		properties.setParameter(RFC_IND, DbField.wrapNullable(m_rfcInd, isForDb));
	}


	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException {
		// Always returns true once the base load has run; a failed parse surfaces as an exception
		// rather than a false result.
		super.loadObject(dbResult, fromVersion);
		
		m_entityId = dbResult.get(ENTITY_ID);
		m_type = dbResult.get(SLA_TYPE);
		m_technologyCode = dbResult.get(TECHNOLOGY_CODE);
		m_anCode = dbResult.get(AN_CODE);
		m_red = Integer.parseInt(dbResult.get(RED));
		m_yellow = Integer.parseInt(dbResult.get(YELLOW));
		String notResponding = dbResult.get(NOT_RESPONDING);
		// The null test is the base class's isNull, so whatever that treats as null, not just a
		// missing key, leaves the value unset.
		if (isNull(notResponding)) {
			m_notResponding = null;
		}
		else {
			m_notResponding = Integer.valueOf(Integer.parseInt(notResponding));
		}
		m_rfcInd = dbResult.get(RFC_IND);
		return true;
	}

	
	/**
	 * Uses the non-database form of the properties (isForDb false) and renders it with
	 * Parameters.toString.
	 */
	public String getNiceDescription() throws PssInternalException {
		return getProperties(false).toString();
	}


	private static DbSlaDefinition loadByQuery(String queryName, Parameters parameters, boolean mandatory) throws PssInternalException {
	    I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, parameters);
	    // The && evaluates skipToNextRow first, so the cursor is always on the first row when the
	    // id is read below.
	    if (!query.skipToNextRow() && !mandatory)  {
	    	return null;
	    }
		int id = query.getCurrentRowColumnValueAsInteger(ID);
	    // Only the id is taken from the row; the full definition is then loaded by that id.
	    return loadById(id, mandatory);
	}

	
	/**
	 * used to load existing SLA definition by name,
	 * @return null if name not found and mandatory is false
	 */
	public static DbSlaDefinition loadByName(String name, boolean mandatory) throws PssInternalException	{
		Parameters parameters = new Parameters();
		parameters.setParameter(NAME, name);
		return loadByQuery("GetSlaIdByName", parameters, mandatory);
	}

	
	/**
	 * used to load existing SLA definition by id
	 */
	public static DbSlaDefinition loadById(int id, boolean mandatory) throws PssInternalException {
		// This path fills every field from the database.
		DbSlaDefinition group = new DbSlaDefinition(id, false);
		// A non-add-mode instance carries only the id until loadObjectFromDb fills it; mandatory
		// is passed through, and the result is cast back to this class.
		return (DbSlaDefinition) group.loadObjectFromDb(mandatory); 
	}


	@Override
	protected String getIdFieldName() {
		return ID;
	}


	@Override
	protected String getNameFieldName() {
		return NAME;
	}


	@Override
	protected String getProxyIdFieldName() {
		return PROXY;
	}

	
	@Override
	protected String getQueryFileName() {
		return QUERIES_FILE;
	}


	/**
	 * Delegates to the base cleanDeleted with this class's query file.
	 */
	public static void cleanDeleted() throws PssInternalException {
		cleanDeleted(QUERIES_FILE);
	}


	@Override
	protected String getDeletedFieldName() {
		return DELETED;
	}


	@Override
	public List<DbDefinitionRule> getRules(boolean includeDeleted) throws PssInternalException {
		// The rules are copied into a new list because a List<DbSlaRule> cannot be returned as a
		// List<DbDefinitionRule> under Java generics.
		List<DbSlaRule> rules = DbSlaRules.loadByDefinitionId(getId(),includeDeleted);
		List<DbDefinitionRule> definitionRules = new LinkedList<DbDefinitionRule>();
		for (DbSlaRule rule:rules) {
			definitionRules.add(rule);
		}
		return definitionRules;
	}
	

	public void setAnCode(String code) {
		m_anCode = code;
	}


	public void setEntityId(String id) {
		m_entityId = id;
	}


	public void setType(String type) {
		m_type = type;
	}


	public void setTechnologyCode(String code) {
		m_technologyCode = code;
	}


	public void setRed(int red) {
		m_red = red;
	}


	public void setYellow(int yellow) {
		m_yellow = yellow;
	}


	/**
	 * Passing null leaves the value for setDefaultNotResponding to fill for web definitions.
	 */
	public void setNotResponding(Integer notResponding) {
		m_notResponding = notResponding;
	}


	public void setRfcInd(String ind) {
		m_rfcInd = ind;
	}


	public String getEntityId() {
		return m_entityId;
	}


	public String getType() {
		return m_type;
	}


	public String getTechnologyCode() {
		return m_technologyCode;
	}


	public String getAnCode() {
		return m_anCode;
	}


	public int getRed() {
		return m_red;
	}


	public int getYellow() {
		return m_yellow;
	}


	public Integer getNotResponding() {
		return m_notResponding;
	}


	public String getRfcInd() {
		return m_rfcInd;
	}


	/**
	 * find all SLAs by extranal keys (Tech, EntityId, An_code)
	 * @return an empty list if none was found
	 */
	public static LinkedList<Integer> findByEntityTechTypeAndRuleValue(String definitionEntity, String definitionTech, String definitionSlaType, String definitionActivityType, String ruleValue) throws PssInternalException {
		try {
			// prepare query parameters for external key
			LinkedList<Integer> definitionIds = new LinkedList<Integer>();
			
			Parameters queryParameters = new Parameters();
			queryParameters.setParameter(DbSlaDefinition.SLA_TYPE, definitionSlaType);
			queryParameters.setParameter(DbSlaDefinition.TECHNOLOGY_CODE, definitionTech);
			queryParameters.setParameter(DbSlaDefinition.ENTITY_ID, definitionEntity);
			queryParameters.setParameter(DbSlaDefinition.AN_CODE, definitionTech);
			// The activity type argument is bound as the RFC indication.
			queryParameters.setParameter(DbSlaDefinition.RFC_IND, definitionActivityType);
			queryParameters.setParameter(DbSlaRule.RULE, ruleValue);
			
			// run query
			I3DbQuery query = new I3DbQuery("GetSlaIdByEntityTechTypeAndRuleValue", DbSlaDefinition.QUERIES_FILE, queryParameters);
			
			// go over all results
			List<?> rows = I3DbQuery.getListOfRows(query.getResult());
			for (Object row : rows) {
				String id = ((Element) row).getChildText(DbSlaDefinition.ID);
				definitionIds.add(Integer.valueOf(id));
			}
			return definitionIds;
			
		} catch (RetrieverException e) {
			throw new DatabaseException(e, "error loading Sla by Entity, Tech, Type And RuleValue (" + definitionEntity + "/" + definitionTech + "/" + definitionSlaType + "/" + ruleValue +")" );
		}
	}
	
	
	/**
	 * find all SLAs by extranal keys (Tech, EntityId, An_code) and proxy
	 * @return an empty list if none was found
	 */
	public static LinkedList<Integer> findByProxyEntityTechTypeAndRuleValue(int proxyId, String definitionEntity, String definitionTech, String definitionSlaType, String definitionActivityType, String ruleValue) throws PssInternalException {
		try {
			// prepare query parameters for external key
			LinkedList<Integer> definitionIds = new LinkedList<Integer>();
			
			Parameters queryParameters = new Parameters();
			queryParameters.setParameter(DbSlaDefinition.PROXY, proxyId);
			queryParameters.setParameter(DbSlaDefinition.SLA_TYPE, definitionSlaType);
			queryParameters.setParameter(DbSlaDefinition.TECHNOLOGY_CODE, definitionTech);
			queryParameters.setParameter(DbSlaDefinition.ENTITY_ID, definitionEntity);
			queryParameters.setParameter(DbSlaDefinition.AN_CODE, definitionTech);
			queryParameters.setParameter(DbSlaDefinition.RFC_IND, definitionActivityType);
			queryParameters.setParameter(DbSlaRule.RULE, ruleValue);
			
			// run query
			I3DbQuery query = new I3DbQuery("GetSlaIdByProxyEntityTechTypeAndRuleValue", DbSlaDefinition.QUERIES_FILE, queryParameters);
			
			// go over all results
			List<?> rows = I3DbQuery.getListOfRows(query.getResult());
			for (Object row : rows) {
				String id = ((Element) row).getChildText(DbSlaDefinition.ID);
				definitionIds.add(Integer.valueOf(id));
			}
			return definitionIds;
			
		} catch (RetrieverException e) {
			throw new DatabaseException(e, "error loading Sla by Proxy, Entity, Tech, Type And RuleValue (" + proxyId + "/" + definitionEntity + "/" + definitionTech + "/" + definitionSlaType + "/" + ruleValue +")" );
		}
	}


	/**
	 * when not-responding is null, and technology is web - provide defaults (Red*4)
	 * @param definition to update
	 */
	public static void setDefaultNotResponding(DbSlaDefinition definition) {
		// Example: a web definition with red 10 and no not-responding value gets 40; definitions
		// of other technologies, or that already have a value, are left unchanged.
		if ((definition.getNotResponding() == null) && (RegisteredProductWeb.TECHNOLOGY_WEB.equals(definition.getTechnologyCode()))) {
			definition.setNotResponding(Integer.valueOf(definition.getRed()*4));
		}
	}


	/**
	 * Goes through loadByQuery, so the four keys only locate the id, and mandatory controls
	 * whether a miss returns null.
	 */
	public static DbSlaDefinition loadByTechnologyTypeEntityAndName(String technologyCode, String type, String entityId, String name, boolean mandatory)	throws PssInternalException {
		Parameters parameters = new Parameters();
		parameters.setParameter(TECHNOLOGY_CODE, technologyCode);
		parameters.setParameter(SLA_TYPE, type);
		parameters.setParameter(ENTITY_ID, entityId);
		parameters.setParameter(NAME, name);
		return loadByQuery("GetSlaByTechnologyTypeEntityAndName", parameters, mandatory);
	}

	
}
