package com.sydalia.infra.db;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * A list of installations loaded from the queries in in_db_installations.xml, in the order of
 * the query. The bound monitored flag means "monitored only", hence the negated
 * includeUnmonitored.
 */
public class DbInstallations extends LinkedList<DbInstallation> {
	private static final String QUERIES_FILE = "in_db_installations.xml";

	private static DbInstallations load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbInstallations installations = new DbInstallations();
		while (query.skipToNextRow()) {
			installations.add(new DbInstallation(query.getCurrentRowValues(), ""));
		}
		return installations;
	}

	public static DbInstallations loadAll(boolean includeUnmonitored) throws PssInternalException {
		QuickBind bind = new QuickBind();
		// Negated: includeUnmonitored false binds true, limiting the query to monitored
		// installations.
		bind.add(!includeUnmonitored);
		return load("GetAllInstallations", bind);
	}

	public static DbInstallations loadByProxy(DbProxy dbProxy, boolean includeUnmonitored) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(dbProxy);
		// The proxy is bound before the flag.
		bind.add(!includeUnmonitored);
		return load("GetInstallationsByProxy", bind);
	}

	public static DbInstallations loadByServer(DbServer dbServer, boolean includeUnmonitored) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(dbServer);
		bind.add(!includeUnmonitored);
		return load("GetInstallationsByServer", bind);
	}

	public static DbInstallations loadByEnvironment(DbEnvironment dbEnvironment, boolean includeUnmonitored) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(dbEnvironment);
		bind.add(!includeUnmonitored);
		return load("GetInstallationsByEnvironment", bind);
	}

	public static DbInstallations loadByProxyAndType(DbProxy dbProxy, InstallationCode installationCode, boolean includeUnmonitored) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(dbProxy);
		// The proxy, then the installation type, then the flag.
		bind.add(installationCode);
		bind.add(!includeUnmonitored);
		return load("GetInstallationsByProxyAndType", bind);
	}

	public static DbInstallations loadByProxyAndProduct(DbProxy dbProxy, ProductCode productCode, boolean includeUnmonitored) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(dbProxy);
		bind.add(productCode);
		bind.add(!includeUnmonitored);
		return load("GetInstallationsByProxyAndProduct", bind);
	}

	public static DbInstallations loadByTypeGlobal(InstallationCode installationCode, boolean includeUnmonitored) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(installationCode);
		bind.add(!includeUnmonitored);
		return load("GetInstallationsByType", bind);
	}

	/**
	 * @return the installations, on every proxy, of the product and installation type of the component
	 */
	public static DbInstallations loadByComponentInstallationTypeGlobal(ComponentInstallationType type, boolean includeUnmonitored) throws PssInternalException {
		// The product is filtered in memory after the query, so every installation of the type on
		// every proxy is loaded first.
		return loadByTypeGlobal(type.getInstallationCode(), includeUnmonitored).filterByProduct(type.getProductCode());
	}

	/**
	 * @return a new list with the installations of that installation type; this one is left unchanged
	 */
	public DbInstallations filterByInstallationType(InstallationCode installationCode) throws PssInternalException {
		DbInstallations filtered = new DbInstallations();
		for (DbInstallation installation : this) {
			// A null installationCode matches nothing, giving an empty list.
			if (installation.getType().getInstallationCode().equals(installationCode)) {
				filtered.add(installation);
			}
		}
		return filtered;
	}

	/**
	 * @return a new list with the installations of that product; this one is left unchanged
	 */
	public DbInstallations filterByProduct(ProductCode productCode) throws PssInternalException {
		DbInstallations filtered = new DbInstallations();
		for (DbInstallation installation : this) {
			// A null productCode matches nothing, giving an empty list.
			if (installation.getProduct().getProductCode().equals(productCode)) {
				filtered.add(installation);
			}
		}
		return filtered;
	}

	/**
	 * @return the servers of the installations, each once, in the order of their first installation
	 */
	public DbServers getServers() throws PssInternalException {
		DbServers servers = new DbServers();
		for (DbInstallation installation : this) {
			// addIfNotExists drops servers already added, so each server appears once.
			servers.addIfNotExists(installation.getServer());
		}
		return servers;
	}
}
