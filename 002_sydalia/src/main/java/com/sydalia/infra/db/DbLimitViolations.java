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
	 * Deletes every limit violation.
	 */
	public static void deleteAll() throws PssInternalException {
		I3DbQuery.runAndCheck("DeleteAllLimitViolations", QUERIES_FILE);
	}
}
