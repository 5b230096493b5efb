/*
 * Loads links between instances and tiers by tier, by instance or by environment, or all of them
 * with or without deleted ones, and deletes the links of a tier. From a loaded list, getApptiers
 * collects the distinct tiers and getFirstAppTier takes the tier of the first link.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * A list of instance to tier links loaded from the queries in in_db_instance_apptiers.xml.
 */
public class DbInstanceAppTiers extends LinkedList<DbInstanceAppTier> {
	private static final String QUERIES_FILE = "in_db_instance_apptiers.xml";

	private static DbInstanceAppTiers load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbInstanceAppTiers links = new DbInstanceAppTiers();
		while (query.skipToNextRow()) {
			// Each row becomes one link, so the list keeps the query's row order, which decides
			// what getFirstAppTier returns.
			links.add(new DbInstanceAppTier(query.getCurrentRowValues()));
		}
		return links;
	}

	public static DbInstanceAppTiers loadAll() throws PssInternalException {
		return load("GetAllInstanceApptiers", new QuickBind());
	}

	public static DbInstanceAppTiers loadAllIncludeDeleted() throws PssInternalException {
		return load("GetAllInstanceApptiersIncludeDeleted", new QuickBind());
	}

	public static DbInstanceAppTiers loadByAppTier(DbAppTier appTier) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(appTier);
		return load("GetInstanceApptiersByApptier", bind);
	}

	public static DbInstanceAppTiers loadByInstance(DbInstance instance) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(instance);
		return load("GetInstanceApptiersByInstance", bind);
	}

	public static DbInstanceAppTiers loadByEnvironment(DbEnvironment environment) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(environment);
		return load("GetInstanceApptiersByEnvironment", bind);
	}

	/**
	 * Deletes every link of the tier.
	 */
	public static void deleteAllByApptier(DbAppTier appTier) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(appTier);
		// The delete runs through runAndCheck with the tier as its only bound value and reads no
		// rows.
		I3DbQuery.runAndCheck("DeleteInstanceApptiersByApptier", QUERIES_FILE, bind.getVariables());
	}

	/**
	 * @return the tiers of the links, each once, in the order of their first link
	 */
	public DbAppTiers getApptiers() throws PssInternalException {
		DbAppTiers appTiers = new DbAppTiers();
		for (DbInstanceAppTier link : this) {
			// contains compares by DbAppTier's equals and scans the list built so far, so the work
			// grows with the square of the number of links; two links to the same tier give one
			// entry.
			if (!appTiers.contains(link.getAppTier())) {
				appTiers.add(link.getAppTier());
			}
		}
		return appTiers;
	}

	/**
	 * @return the tier of the first link, or null when there is none
	 */
	public DbAppTier getFirstAppTier() throws PssInternalException {
		// The isEmpty check avoids the NoSuchElementException that LinkedList.getFirst throws on
		// an empty list.
		return isEmpty() ? null : getFirst().getAppTier();
	}
}
