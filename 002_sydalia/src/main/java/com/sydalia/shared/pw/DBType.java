package com.sydalia.shared.pw;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;

/**
 * The DBMS type of the warehouse, as its connection pool names it, such as "oracle" or "mssql".
 */
public class DBType {
	public static final String PW_POOL = "pw";

	public static String getPWDBType() {
		try {
			return ConnectionManager.getInstance().getPoolType(PW_POOL);
		} catch (ConnectionPoolException e) {
			// Reported unchecked so callers need no throws clause; a missing warehouse pool is
			// treated as an internal error.
			throw new PssInternalRuntimeException(e, "the warehouse connection pool is not available");
		}
	}
}
