package com.sydalia.infra.db;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * A list of proxies loaded from the queries in in_db_proxies.xml, in the order of the query.
 */
public class DbProxies extends LinkedList<DbProxy> {
	private static final String QUERIES_FILE = "in_db_proxies.xml";

	/**
	 * Takes a query that is already built, so the backup-file form and the bound-variable form
	 * share this loop. No rows give an empty list.
	 */
	private static DbProxies load(I3DbQuery query) throws PssInternalException {
		DbProxies proxies = new DbProxies();
		while (query.skipToNextRow()) {
			proxies.add(new DbProxy(query.getCurrentRowValues(), ""));
		}
		return proxies;
	}

	/**
	 * Only the query name differs between enabled-only proxies and all proxies.
	 */
	private static String getAllQuery(boolean onlyEnabled) {
		return onlyEnabled ? "GetAllEnabledProxies" : "GetAllProxies";
	}

	public static DbProxies loadAll(boolean onlyEnabled) throws PssInternalException {
		return load(new I3DbQuery(getAllQuery(onlyEnabled), QUERIES_FILE));
	}

	/**
	 * Loads all proxies; when the database cannot be read the rows come from the given backup
	 * file, which the query keeps up to date on every successful read.
	 */
	public static DbProxies loadAll(boolean onlyEnabled, String backupFile) throws PssInternalException {
		return load(new I3DbQuery(getAllQuery(onlyEnabled), QUERIES_FILE, backupFile));
	}

	/**
	 * @return the proxies that hold an installation of the product
	 */
	public static DbProxies loadByProduct(ProductCode productCode, boolean includeUnmonitored) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(productCode);
		// Negated: true asks for monitored proxies only.
		bind.add(!includeUnmonitored);
		return load(new I3DbQuery("GetProxiesByProduct", QUERIES_FILE, bind.getVariables()));
	}

	/**
	 * @return the proxies that hold an instance of the technology
	 */
	public static DbProxies loadByTechnology(TechnologyCode technologyCode) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(technologyCode);
		return load(new I3DbQuery("GetProxiesByTechnology", QUERIES_FILE, bind.getVariables()));
	}

	/**
	 * @return false, leaving the list unchanged, when the proxy is already in it
	 */
	public boolean addIfNotExists(DbProxy dbProxy) {
		// contains scans the whole list and matches through DbProxy.equals, so each call is linear
		// in the list size.
		if (contains(dbProxy)) {
			return false;
		}
		add(dbProxy);
		return true;
	}

	/**
	 * @throws InfraException when no proxy of the list has that id
	 */
	public DbProxy getById(int id) throws PssInternalException {
		// This is a linear scan. With duplicate ids, the first one in list order wins.
		for (DbProxy proxy : this) {
			if (proxy.getId() == id) {
				return proxy;
			}
		}
		// This method never returns null.
		throw new InfraException(null, "proxy id (" + id + ") not found");
	}
}
