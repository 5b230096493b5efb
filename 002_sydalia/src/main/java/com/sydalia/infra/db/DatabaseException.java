/*
 * Database exception whose message ends with the current connection pool name.
 */
package com.sydalia.infra.db;

import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;

public class DatabaseException extends PssInternalException {

	public DatabaseException(final Throwable t, final String msg) {
		// Example: the message "Insert failed" becomes "Insert failed. Pool is " followed by the
		// pool name.
		super(t, msg + ". Pool is " + I3DbQuery.getPoolName());
	}
}
