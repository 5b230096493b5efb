/*
 * Reads all limit violations into a list, or deletes them all, each through a named statement of
 * its XML query file.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * The limit violations kept in the infra DB.
 */
public class DbLimitViolations extends LinkedList<DbLimitViolation> {
	private static final String QUERIES_FILE = "in_db_limit_violations.xml";

	/**
	 * @return every limit violation
	 */
	public static DbLimitViolations loadAll() throws PssInternalException {
		// No bind variables are passed; an empty result yields an empty list.
		I3DbQuery query = new I3DbQuery("GetAllLimitViolations", QUERIES_FILE);
		DbLimitViolations violations = new DbLimitViolations();
		while (query.skipToNextRow()) {
			violations.add(new DbLimitViolation(query.getCurrentRowValues(), ""));
		}
		return violations;
	}

	/**
	 * Deletes every limit violation.
	 */
	public static void deleteAll() throws PssInternalException {
		// Only the stored rows change; lists loaded earlier by loadAll keep their entries.
		I3DbQuery.runAndCheck("DeleteAllLimitViolations", QUERIES_FILE);
	}
}
