/*
 * Loads application tiers with named queries and then sorts or filters them in memory. Every
 * loader goes through load, which turns each row into a DbAppTier. The environment loaders sort
 * that same result by display order or by name, and the technology loader filters the order-sorted
 * list. getEnvironments works the other way, from a loaded list to its distinct environments.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * A list of application tiers loaded from the queries in in_db_apptiers.xml.
 */
public class DbAppTiers extends LinkedList<DbAppTier> {
	private static final String QUERIES_FILE = "in_db_apptiers.xml";

	private static DbAppTiers load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbAppTiers appTiers = new DbAppTiers();
		// Each row becomes one tier, so the list follows the query's row order until a caller
		// sorts it.
		while (query.skipToNextRow()) {
			appTiers.add(new DbAppTier(query.getCurrentRowValues()));
		}
		return appTiers;
	}

	public static DbAppTiers loadAll() throws PssInternalException {
		return load("GetAllApptiers", new QuickBind());
	}

	public static DbAppTiers loadAllIncludeDeleted() throws PssInternalException {
		return load("GetAllApptiersIncludeDeleted", new QuickBind());
	}

	public static DbAppTiers loadByTechnology(DbTechnology dbTechnology) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(dbTechnology.getTechnologyCode());
		return load("GetApptiersByTechnology", bind);
	}

	private static DbAppTiers loadByEnvironment(DbEnvironment dbEnvironment) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(dbEnvironment);
		return load("GetApptiersByEnvironment", bind);
	}

	/**
	 * @return the tiers of the environment in their display order
	 */
	public static DbAppTiers loadByEnvironmentSortedByOrder(DbEnvironment dbEnvironment) throws PssInternalException {
		DbAppTiers appTiers = loadByEnvironment(dbEnvironment);
		// Collections.sort is stable, so tiers with the same order value keep the query's row
		// order.
		Collections.sort(appTiers, new Comparator<DbAppTier>() {
			public int compare(DbAppTier a, DbAppTier b) {
				try {
					// Negative, zero or positive as a's order is below, equal to or above b's;
					// orders 1 and 3 give -2, which puts a first.
					return a.getOrder() - b.getOrder();
				} catch (PssInternalException e) {
					// compare cannot throw a checked exception, so the failure is wrapped and
					// leaves the sort, and this method, as PssInternalRuntimeException rather than
					// PssInternalException.
					throw new PssInternalRuntimeException(e, "error comparing tiers");
				}
			}
		});
		return appTiers;
	}

	/**
	 * @return the tiers of the environment sorted by name, ignoring case
	 */
	public static DbAppTiers loadByEnvironmentSortedByName(DbEnvironment dbEnvironment) throws PssInternalException {
		DbAppTiers appTiers = loadByEnvironment(dbEnvironment);
		Collections.sort(appTiers, new Comparator<DbAppTier>() {
			public int compare(DbAppTier a, DbAppTier b) {
				try {
					// Case is ignored, so "web" and "Web" compare equal and keep their row order
					// through the stable sort.
					return a.getName().compareToIgnoreCase(b.getName());
				} catch (PssInternalException e) {
					throw new PssInternalRuntimeException(e, "error comparing tiers");
				}
			}
		});
		return appTiers;
	}

	/**
	 * @return the tiers of the environment of that technology, in their display order
	 */
	public static DbAppTiers loadByEnvironmentAndTechnologySorted(DbEnvironment dbEnvironment, TechnologyCode technologyCode) throws PssInternalException {
		DbAppTiers filtered = new DbAppTiers();
		for (DbAppTier appTier : loadByEnvironmentSortedByOrder(dbEnvironment)) {
			// A new list is built and the sorted source is only read, so the display order carries
			// over into the result.
			if (appTier.getTechnologyCode().equals(technologyCode)) {
				filtered.add(appTier);
			}
		}
		return filtered;
	}

	/**
	 * @return the environments of the tiers, each once, in the order of their first tier
	 */
	public DbEnvironments getEnvironments() throws PssInternalException {
		DbEnvironments environments = new DbEnvironments();
		for (DbAppTier appTier : this) {
			// addIfNotExists drops repeats, so two tiers in the same environment add it only once.
			environments.addIfNotExists(appTier.getEnvironment());
		}
		return environments;
	}
}
