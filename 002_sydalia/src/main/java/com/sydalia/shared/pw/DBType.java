package com.sydalia.shared.pw;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;

/**
 * The DBMS type of the warehouse, as its connection pool names it, such as "oracle" or "mssql".
 */
public class DBType {
	public static final String PW_POOL = "pw";

	public static String getPWDBType() throws ConnectionPoolException {
		return ConnectionManager.getInstance().getPoolType(PW_POOL);
	}
}
