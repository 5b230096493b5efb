/*
 * Loads dependencies between a major and a minor instance, either all of them or by one side, and
 * derives results from a loaded list in memory. From such a list it can take the major or minor
 * instances, or keep the dependencies whose major or minor instance has a given technology. load
 * builds each dependency from the ids in one row.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.QuickBind;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * A list of dependencies between a major and a minor instance, loaded from the queries in in_db_instance_dependencies.xml.
 */
public class DbInstanceDependencies extends LinkedList<DbInstanceDependency> {
	private static final String QUERIES_FILE = "in_db_instance_dependencies.xml";

	private static DbInstanceDependencies load(String queryName, QuickBind bind) throws PssInternalException {
		I3DbQuery query = new I3DbQuery(queryName, QUERIES_FILE, bind.getVariables());
		DbInstanceDependencies list = new DbInstanceDependencies();
		while (query.skipToNextRow()) {
			java.util.HashMap<String, String> row = query.getCurrentRowValues();
			// Five columns are read: the major and minor instance ids, the two TID values passed
			// on as plain ints, and the proxy id; any missing or non-numeric one makes
			// Integer.parseInt throw NumberFormatException and ends the load.
			list.add(new DbInstanceDependency(new DbInstance(Integer.parseInt(row.get(DbInstanceDependency.MAJOR)), false),
					new DbInstance(Integer.parseInt(row.get(DbInstanceDependency.MINOR)), false),
					Integer.parseInt(row.get(DbInstanceDependency.MAJOR_TID)), Integer.parseInt(row.get(DbInstanceDependency.MINOR_TID)),
					new DbProxy(Integer.parseInt(row.get(DbInstanceDependency.PROXY)), false), false));
		}
		return list;
	}

	public static DbInstanceDependencies loadAll() throws PssInternalException {
		return load("GetAllDependencies", new QuickBind());
	}

	public static DbInstanceDependencies loadByMajorInstance(DbInstance major) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(major);
		return load("GetDependenciesByMajorInstance", bind);
	}

	public static DbInstanceDependencies loadByMinorInstance(DbInstance minor) throws PssInternalException {
		QuickBind bind = new QuickBind();
		bind.add(minor);
		return load("GetDependenciesByMinorInstance", bind);
	}

	public DbInstances getMajorInstances() throws PssInternalException {
		DbInstances instances = new DbInstances();
		for (DbInstanceDependency dependency : this) {
			// One instance per dependency with no check for repeats, so a major instance in three
			// dependencies appears three times, in list order.
			instances.add(dependency.getMajorInstance());
		}
		return instances;
	}

	public DbInstances getMinorInstances() throws PssInternalException {
		DbInstances instances = new DbInstances();
		for (DbInstanceDependency dependency : this) {
			// As with the major side, there is one entry per dependency and repeats are kept.
			instances.add(dependency.getMinorInstance());
		}
		return instances;
	}

	public DbInstanceDependencies filterByMajorTechnology(TechnologyCode technologyCode) throws PssInternalException {
		DbInstanceDependencies filtered = new DbInstanceDependencies();
		for (DbInstanceDependency dependency : this) {
			// A new list is built and this one is left unchanged; matching dependencies keep their
			// order.
			if (dependency.getMajorInstance().getTechnologyCode().equals(technologyCode)) {
				filtered.add(dependency);
			}
		}
		return filtered;
	}

	public DbInstanceDependencies filterByMinorTechnology(TechnologyCode technologyCode) throws PssInternalException {
		DbInstanceDependencies filtered = new DbInstanceDependencies();
		for (DbInstanceDependency dependency : this) {
			// The same test on the minor side; applying both filters in turn keeps only
			// dependencies between the two given technologies.
			if (dependency.getMinorInstance().getTechnologyCode().equals(technologyCode)) {
				filtered.add(dependency);
			}
		}
		return filtered;
	}
}
