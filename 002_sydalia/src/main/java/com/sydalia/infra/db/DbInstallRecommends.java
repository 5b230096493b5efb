/*
 * Loads install recommendations by source instance, by proxy and technology, or by proxy,
 * technology, server name and instance name. Each goes through one named query whose rows become
 * DbInstallRecommend objects in row order.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * Recommendations to install a collector for an instance that was found, loaded from the queries in in_db_install_recommends.xml.
 */
public class DbInstallRecommends extends LinkedList<DbInstallRecommend> {
	private static final String QUERIES_FILE = "in_db_install_recommends.xml";

	private static DbInstallRecommends load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbInstallRecommends list = new DbInstallRecommends();
		// A query without rows gives an empty list, so there is no null result to check.
		while (query.skipToNextRow()) {
			list.add(new DbInstallRecommend(query.getCurrentRowValues(), ""));
		}
		return list;
	}

	public static DbInstallRecommends loadBySourceInstance(DbInstance sourceInstance) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(sourceInstance);
		return load("GetRecommendsBySourceInstance", bind);
	}

	public static DbInstallRecommends loadByProxyAndTechnology(DbProxy dbProxy, TechnologyCode technologyCode) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(dbProxy);
		// The proxy is bound before the technology code, the same order the longer finder below
		// starts with.
		bind.add(technologyCode);
		return load("GetRecommendsByProxyAndTechnology", bind);
	}

	public static DbInstallRecommends loadByProxyTechnologyServerAndName(DbProxy dbProxy, TechnologyCode technologyCode, String serverName, String instanceName) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(dbProxy);
		bind.add(technologyCode);
		// Server name and instance name follow proxy and technology as plain strings; swapping
		// these two calls would bind each value in the other's place.
		bind.add(serverName);
		bind.add(instanceName);
		return load("GetRecommendsByProxyTechnologyServerAndName", bind);
	}
}
