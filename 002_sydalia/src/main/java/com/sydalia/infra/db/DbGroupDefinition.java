/*
 * Group definition built on DbDefinition. The base class handles id, name, proxy and deleted
 * columns through the field-name overrides, and this class adds entity and technology to both the
 * load and the fill paths. Static lookups run named queries from the group query file. Some return
 * bare ids or lists of ids, which DbGroupDefinitions.validateRule uses to find groups already
 * holding a rule value. loadByName and loadById return objects built from an id.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class DbGroupDefinition extends DbDefinition {

	/**
	 * Query file used by every lookup here and by cleanDeleted.
	 */
	private static final String QUERIES_FILE			= "in_db_group.xml";

	// fields
	public static final String ID = "GROUP_ID";
	public static final String PROXY = "GROUP_PROXY";
	private static final String NAME = "GROUP_NAME";
	public static final String ENTITY = "GROUP_ENTITY";
	/**
	 * The column is GROUP_SOURCE; parameters named source are bound to it.
	 */
	public static final String TECHNOLOGY = "GROUP_SOURCE";
	private static final String DELETED = "GROUP_DELETED";

	private String m_entity;
	private String m_technology;


	public DbGroupDefinition(final HashMap<String, String> row, final String prefix) throws PssInternalException {
		super(row, prefix);
	}


	public DbGroupDefinition() throws PssInternalException {
		super();
	}


	public DbGroupDefinition(final int id, final boolean addMode) {
		super(id, addMode);
	}




	@Override
	protected void fillObjectProperties(final Parameters properties, final boolean isForDb) throws PssInternalException {
		// The base fields go in first, then the two group-only columns.
		super.fillObjectProperties(properties, isForDb);

		properties.setParameter(ENTITY, m_entity);
		properties.setParameter(TECHNOLOGY, m_technology);
	}


	@Override
	protected boolean loadObject(final HashMap<String, String> dbResult, final UpdateVersion fromVersion)
			throws PssInternalException {
		// The base class fills the common fields; its return value is not checked, and this method
		// always returns true.
		super.loadObject(dbResult, fromVersion);

		m_technology = dbResult.get(TECHNOLOGY);
		m_entity = dbResult.get(ENTITY);

		return true;
	}


	/**
	 * Returns the ID of the first row matching the name, or null when there is none.
	 */
	private static Integer findIdByName(final String name) throws PssInternalException {

		try {
			final Parameters queryParameters = new Parameters();
			queryParameters.setParameter(NAME, name);

			final I3DbQuery query = new I3DbQuery("GetGroupIdByName", QUERIES_FILE,
					queryParameters);

			if (!query.skipToNextRow()) {
				return null;
			}

			final String id = query.getCurrentRowColumnValue(ID);
			// A non-numeric ID column throws NumberFormatException, which the catch below does not
			// handle.
			return new Integer(id);
		}

		catch (final RetrieverException e) {
			// Only RetrieverException is wrapped, with the name in the message.
			throw new DatabaseException(e, "error loading Group by name (" + name + ")");
		}
	}


	/**
	 * Unlike loadById, this builds the object from the found id without calling loadObjectFromDb.
	 */
	public static DbGroupDefinition loadByName(final String name, final boolean mandatory) throws PssInternalException {

		// find the id
		final Integer id = findIdByName(name);

		// id not found
		if (id == null) {
			if (mandatory) {
				final DatabaseException e = new DatabaseException(null, "Group not found");
				// Error number 17595, with the searched name set under the parameter "server".
				e.setErrorNumber(17595);
				e.setParameter("server", name);
				throw e;

			}

			// returns null if mandatory is false
			return null;
		}

		return new DbGroupDefinition(id, false);
	}


	/** gets the group id or null if not found */
	public static Integer loadByProxyNameEntityAndSource(final DbProxy proxy, final String name,
			final String entity, final String source, final boolean mandatory) throws PssInternalException {

		// Name, entity, source and proxy id are all bound, and the first matching row's ID is
		// returned, or null when none matches.
		try {
			final Parameters queryParameters = new Parameters();
			queryParameters.setParameter(NAME, name);
			queryParameters.setParameter(ENTITY, entity);
			queryParameters.setParameter(TECHNOLOGY, source);
			queryParameters.setParameter(PROXY, proxy.getId());

			final I3DbQuery query = new I3DbQuery("GetGroupIdByProxyNameEntityAndSource", QUERIES_FILE,
					queryParameters);

			if (!query.skipToNextRow()) {
				return null;
			}

			final String id = query.getCurrentRowColumnValue(ID);
			return new Integer(id);
		}

		catch (final RetrieverException e) {
			// The message mentions only the name, not the other bound values.
			throw new DatabaseException(e, "error loading Group by name (" + name + ")");
		}
	}


	public static DbGroupDefinition loadById(final int id, final boolean mandatory) throws PssInternalException {

		final DbGroupDefinition group = new DbGroupDefinition(id, false);

		// The cast is needed because loadObjectFromDb returns the base type.
		return (DbGroupDefinition) group.loadObjectFromDb(mandatory);
	}


	/**
	 * This and the following overrides tell DbDefinition which group columns and query file to
	 * use.
	 */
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

	@Override
	protected String getDeletedFieldName() {
		return DELETED;
	}


	@Override
	public List<DbDefinitionRule> getRules(final boolean includeDeleted) throws PssInternalException {
		// The rules are copied into a List of the base rule type, because Java generic lists are
		// not covariant.
		final DbGroupRules rules = DbGroupRules.loadByDefinitionId(this.getId(), includeDeleted);
		final List<DbDefinitionRule> definitionRules = new LinkedList<DbDefinitionRule>();
		for (final DbGroupRule rule : rules) {
			definitionRules.add(rule);
		}
		return definitionRules;
	}

	public static Collection<? extends Integer> findByEntitySourceAndRuleValue(
			final String definitionEntity, final String definitionSource, final String ruleValue) throws PssInternalException {

		// Reads the whole result at once as XML elements, instead of stepping row by row.
		try {
			final List<Integer> definitionIds = new LinkedList<Integer>();

			final Parameters queryParameters = new Parameters();
			queryParameters.setParameter(ENTITY, definitionEntity);
			queryParameters.setParameter(TECHNOLOGY, definitionSource);
			// The rule value is bound under the literal key GROUP_RULE, which has no constant in
			// this class.
			queryParameters.setParameter("GROUP_RULE", ruleValue);

			final I3DbQuery query = new I3DbQuery("GetGroupIdByEntitySourceAndRuleValue",
					QUERIES_FILE, queryParameters);
			final List<?> rows = I3DbQuery.getListOfRows(query.getResult());

			for (final Object row : rows) {

				final String id = ((Element)row).getChildText(ID);
				// Integer.valueOf throws when an ID child is missing or non-numeric.
				definitionIds.add(Integer.valueOf(id));
			}

			return definitionIds;
		}

		catch (final RetrieverException e) {
			throw new DatabaseException(e, "error loading Sla by Entity, Source And RuleValue (" +
					definitionEntity + "/" + definitionSource + "/" + ruleValue + ")");
		}
	}

	/**
	 * validateRule calls this twice: once with a real proxy id and once with -1.
	 */
	public static Collection<? extends Integer> findByProxyEntityTechTypeAndRuleValue(
			final int proxyId, final String definitionEntity, final String definitionSource, final String ruleValue) throws PssInternalException {

		try {
			final List<Integer> definitionIds = new LinkedList<Integer>();

			final Parameters queryParameters = new Parameters();
			queryParameters.setParameter(PROXY, proxyId);
			queryParameters.setParameter(ENTITY, definitionEntity);
			queryParameters.setParameter(TECHNOLOGY, definitionSource);
			queryParameters.setParameter("GROUP_RULE", ruleValue);

			final I3DbQuery query = new I3DbQuery("GetGroupIdByProxyEntitySourceAndRuleValue",
					QUERIES_FILE, queryParameters);
			final List<?> rows = I3DbQuery.getListOfRows(query.getResult());

			for (final Object row : rows) {

				final String id = ((Element)row).getChildText(ID);
				definitionIds.add(Integer.valueOf(id));
			}

			return definitionIds;
		}

		catch (final RetrieverException e) {
			throw new DatabaseException(e, "error loading Sla by Proxy, Entity, Source And RuleValue (" +
					proxyId + "/" +
					definitionEntity + "/" + definitionSource + "/" + ruleValue + ")");
		}
	}

	/**
	 * Plain accessors: unlike DbEnvironment, these do not call load() first.
	 */
	public String getEntity() {
		return m_entity;
	}

	public String getTechnology() {
		return m_technology;
	}

	public void setEntity(final String entity) {
		m_entity = entity;
	}

	public void setTechnology(final String technology) {
		m_technology = technology;
	}

	/**
	 * Clean the deleted groups
	 */
	public static void cleanDeleted() throws PssInternalException {

		// Delegates to the shared cleanup, keyed by the group query file.
		DatabaseObject.cleanDeleted(QUERIES_FILE);

	}

}
