/*
 * Loads links between instances and the installations that serve them, by instance or by
 * installation, leaving out unmonitored links unless asked for. It then works on a loaded list in
 * memory: it lists the installations or instances of the links, or keeps the links whose
 * installation has a given product and installation type. load rebuilds each link from the ids in
 * one row.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * A list of links between instances and the installations that serve them, loaded from the queries in in_db_instance_installations.xml. The bound monitored flag means "monitored only".
 */
public class DbInstanceInstallations extends LinkedList<DbInstanceInstallation> {
	private static final String QUERIES_FILE = "in_db_instance_installations.xml";

	private static DbInstanceInstallations load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbInstanceInstallations list = new DbInstanceInstallations();
		while (query.skipToNextRow()) {
			java.util.HashMap<String, String> row = query.getCurrentRowValues();
			// Five columns are read: instance and installation ids, the two T-prefixed values
			// passed on as plain ints, and the proxy id; a missing or non-numeric value makes
			// Integer.parseInt throw NumberFormatException.
			list.add(new DbInstanceInstallation(new DbInstance(Integer.parseInt(row.get(DbInstanceInstallation.INSTANCE)), false),
					new DbInstallation(Integer.parseInt(row.get(DbInstanceInstallation.INSTALLATION)), false),
					Integer.parseInt(row.get(DbInstanceInstallation.TINSTANCE)), Integer.parseInt(row.get(DbInstanceInstallation.TINSTALLATION)),
					new DbProxy(Integer.parseInt(row.get(DbInstanceInstallation.PROXY)), false), false));
		}
		return list;
	}

	public static DbInstanceInstallations loadByInstance(DbInstance instance, boolean includeUnmonitored) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(instance);
		// includeUnmonitored true binds false, so the query is not limited to monitored links,
		// while false binds true; loadByInstallation binds the flag the same way.
		bind.add(!includeUnmonitored);
		return load("GetConnectionsByInstance", bind);
	}

	public static DbInstanceInstallations loadByInstallation(DbInstallation installation, boolean includeUnmonitored) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(installation);
		bind.add(!includeUnmonitored);
		return load("GetConnectionsByInstallation", bind);
	}

	public DbInstallations getInstallations() throws PssInternalException {
		DbInstallations installations = new DbInstallations();
		for (DbInstanceInstallation link : this) {
			// There is one installation per link and repeats are kept, so an installation serving
			// two instances appears twice.
			installations.add(link.getInstallation());
		}
		return installations;
	}

	public DbInstances getInstances() throws PssInternalException {
		DbInstances instances = new DbInstances();
		for (DbInstanceInstallation link : this) {
			instances.add(link.getInstance());
		}
		return instances;
	}

	public DbInstanceInstallations filterByProductAndInstallationType(ProductCode productCode, InstallationCode installationCode) throws PssInternalException {
		DbInstanceInstallations filtered = new DbInstanceInstallations();
		for (DbInstanceInstallation link : this) {
			DbInstallation installation = link.getInstallation();
			// Both the product code and the installation code must match; either one alone is not
			// enough.
			if (installation.getProduct().getProductCode().equals(productCode) && installation.getType().getInstallationCode().equals(installationCode)) {
				filtered.add(link);
			}
		}
		return filtered;
	}

	public DbInstanceInstallations filterByComponentType(ComponentInstallationType type) throws PssInternalException {
		// Takes both codes from the component type, so it keeps exactly the links that
		// filterByProductAndInstallationType keeps for those codes.
		return filterByProductAndInstallationType(type.getProductCode(), type.getInstallationCode());
	}
}
