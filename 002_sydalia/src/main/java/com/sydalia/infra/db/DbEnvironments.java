/*
 * Holds a list of environments built from query rows. Static loaders run a named query from their
 * own query file, make one DbEnvironment per row, and free the result set in a finally block.
 * Instance methods add without duplicates or find an element by id or translated id through a
 * linear scan.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.LinkedList;

/**
 *
 * Handle environments table
 *
 */
public class DbEnvironments extends LinkedList<DbEnvironment> {

	/**
	 * Separate from the single-environment query file.
	 */
	private static final String QUERIES_FILE			= "in_db_environments.xml";



	public static DbEnvironments loadAll() throws PssInternalException {

		// Skips rows whose deleted flag is set.
		return loadAll(false);
	}


	/**
	 * Keeps deleted rows as well.
	 */
	public static DbEnvironments loadAllIncludeDeleted() throws PssInternalException {

		return loadAll(true);
	}


	/**
	 * contains uses DbEnvironment's equals, so what counts as a duplicate depends on that method.
	 * Returns false when nothing is added.
	 */
	public boolean addIfNotExists(final DbEnvironment dbEnvironment) {

		// already exists
		if (this.contains(dbEnvironment)) {
			return false;
		}

		// add the environment
		this.add(dbEnvironment);
		return true;
	}


	/**
	 * Adds each environment of the given list through addIfNotExists, so later duplicates are
	 * skipped; the first occurrence stays.
	 */
	public void addIfNotExist(final DbEnvironments dbEnvironments) {

		// add the environments
		for (final DbEnvironment dbEnvironment : dbEnvironments) {
			addIfNotExists(dbEnvironment);
		}
	}



	/**
	 * The same query runs in both cases; deleted rows are filtered here rather than in SQL.
	 */
	private static DbEnvironments loadAll(final boolean includeDeleted) throws PssInternalException {

		final DbEnvironments environments = new DbEnvironments();

			// load all the environment rows
			final I3DbResultSetQuery query =
				new I3DbResultSetQuery("GetAllEnvironmentsIncludeDeleted", QUERIES_FILE);

			HashMap<String, String> row;
			try {
				while ((row = query.getNext()) != null) {

					final DbEnvironment environment = new DbEnvironment(row);

					// getIsDeleted calls load() on each row-built object before reading the flag.
					if (!includeDeleted && environment.getIsDeleted()) {
						continue;
					}

					environments.add(environment);
				}
			}
			finally {
				// Frees the result set even when building or filtering a row throws.
				query.free();
			}

			return environments;
	}


	/**
	 * Parameters are bound by name, keyed by DbEnvironment column constants; the last constructor
	 * argument is null.
	 */
	private static DbEnvironments loadByQuery(final String queryName, final Parameters parameters) throws PssInternalException {
		final DbEnvironments environments = new DbEnvironments();

		// load the environment rows
		final I3DbResultSetQuery query =
			new I3DbResultSetQuery(queryName, QUERIES_FILE, parameters, null);

		HashMap<String, String> row;
		try {
			while ((row = query.getNext()) != null) {

				final DbEnvironment environment = new DbEnvironment(row);
				environments.add(environment);
			}
		}
		finally {
			query.free();
		}

		return environments;
	}


	public static DbEnvironments loadByProxy(final DbProxy dbProxy) throws PssInternalException {
		final Parameters parameters = new Parameters();
		parameters.setParameter(DbEnvironment.PROXY, dbProxy.getId());
		return loadByQuery("GetEnvironmentsByProxy", parameters);
	}


	public static DbEnvironments loadByType(final DbApplicationType type) throws PssInternalException {
		final Parameters parameters = new Parameters();
		parameters.setParameter(DbEnvironment.TYPE, type.getId());
		return loadByQuery("GetEnvironmentsByType", parameters);
	}


	public DbEnvironment getById(final int environmentId) throws PssInternalException {

		for (final DbEnvironment dbEnvironment : this) {
			// Linear scan that returns the first match.
			if (dbEnvironment.getId() == environmentId) {
				return dbEnvironment;
			}
		}

		// Throws instead of returning null, so callers can rely on a non-null result.
		throw new InfraException(null, "environment not found " + environmentId);
	}


	public DbEnvironment getByTrandlatedId(final int environmentIdOnProxy) throws PssInternalException {
		for (final DbEnvironment dbEnvironment : this) {
			// getTranslatedId calls load() on each element checked.
			if (dbEnvironment.getTranslatedId() == environmentIdOnProxy) {
				return dbEnvironment;
			}
		}

		throw new InfraException(null, "environment not found " + environmentIdOnProxy);
	}
}
