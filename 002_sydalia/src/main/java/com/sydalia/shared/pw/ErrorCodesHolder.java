package com.sydalia.shared.pw;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells what a vendor error code of a DBMS ("oracle", "mssql", "udb" or "hsql") means, by named lists of
 * codes: an object that exists or is missing, a duplicate key, a missing parent key, a full
 * tablespace or transaction log, and the like. When the DBMS is not given, it is the type of the
 * connection pool.
 */
public class ErrorCodesHolder {
	public static final String OBJECT_EXISTS = "object-exists";
	public static final String OBJECT_NOT_EXISTS = "object-not-exists";
	public static final String TABLE_EXISTS = "table-exists";
	public static final String TABLE_NOT_EXISTS = "table-not-exists";
	public static final String NULL_TO_NULL = "null-to-null";
	public static final String UNIQUE_INDEX = "unique-index";
	public static final String FOREIGN_KEY = "foreign-key";
	public static final String NOT_ENOUGH_SPACE = "not-enough-space";
	public static final String TRANSACTION_LOG_FULL = "transaction-log-full";
	public static final String INVALID_OPTION = "invalid-option";
	public static final String PARTITION_NOT_EXISTS = "partition-not-exists";

	/** The code of an error met by a query or a load, and that of a connection pool error. */
	public static final int QUERY_ERROR_CODE = 8200;
	public static final int POOL_ERROR_CODE = 9200;

	/**
	 * Built once at class load. The lists are filled only in the constructor and only read
	 * afterwards.
	 */
	private static final ErrorCodesHolder INSTANCE = new ErrorCodesHolder();

	/**
	 * Keyed "dbms:list", such as "oracle:table-exists", with the dbms part in lower case; lookups
	 * lowercase their dbms to match.
	 */
	private HashMap<String, Set<Integer>> m_lists = new HashMap<String, Set<Integer>>();

	private ErrorCodesHolder() {
		// udb and hsql codes are negative. A code may sit in several lists: oracle 942 is in both
		// table-not-exists and object-not-exists.
		add("oracle", OBJECT_EXISTS, 955, 1430, 1408, 2260, 2261, 2275, 1920, 1921);
		add("mssql", OBJECT_EXISTS, 2714, 1913, 2705, 1779, 15023, 15025);
		add("udb", OBJECT_EXISTS, -601, -612, -624);
		add("hsql", OBJECT_EXISTS, -5504);
		// Each table-exists code is also an object-exists code of the same DBMS. hsql has no
		// table-exists list, so its table checks always answer false.
		add("oracle", TABLE_EXISTS, 955);
		add("mssql", TABLE_EXISTS, 2714);
		add("udb", TABLE_EXISTS, -601);
		add("oracle", TABLE_NOT_EXISTS, 942);
		add("mssql", TABLE_NOT_EXISTS, 208);
		add("udb", TABLE_NOT_EXISTS, -204);
		add("oracle", OBJECT_NOT_EXISTS, 942, 4043, 1418, 2289, 2443, 1434, 1918, 904);
		add("mssql", OBJECT_NOT_EXISTS, 3701, 208, 4902, 3703, 15151, 207);
		add("udb", OBJECT_NOT_EXISTS, -204, -205);
		add("hsql", OBJECT_NOT_EXISTS, -5501);
		add("oracle", NULL_TO_NULL, 1442, 1451);
		add("oracle", UNIQUE_INDEX, 1);
		add("mssql", UNIQUE_INDEX, 2627, 2601);
		add("udb", UNIQUE_INDEX, -803);
		add("oracle", FOREIGN_KEY, 2291, 2292);
		add("mssql", FOREIGN_KEY, 547);
		add("udb", FOREIGN_KEY, -530, -532);
		add("oracle", NOT_ENOUGH_SPACE, 1652, 1653, 1654, 1658, 1688, 1536);
		add("mssql", NOT_ENOUGH_SPACE, 1105, 1101);
		add("udb", NOT_ENOUGH_SPACE, -289);
		add("oracle", TRANSACTION_LOG_FULL, 1562, 30036);
		add("mssql", TRANSACTION_LOG_FULL, 9002);
		add("udb", TRANSACTION_LOG_FULL, -964);
		add("oracle", INVALID_OPTION, 922, 2143);
		add("mssql", INVALID_OPTION, 155, 195);
		add("udb", INVALID_OPTION, -104);
		add("oracle", PARTITION_NOT_EXISTS, 2149, 14400);
	}

	private void add(String dbms, String list, Integer... codes) {
		// A second add for the same DBMS and list replaces the earlier set instead of merging with
		// it.
		m_lists.put(dbms + ":" + list, new HashSet<Integer>(Arrays.asList(codes)));
	}

	public static ErrorCodesHolder getInstance() {
		return INSTANCE;
	}

	/**
	 * @param dbms the DBMS type, or null to take the type of the pool
	 * @return whether the code is in the named list of the DBMS; never for a DBMS that has no
	 * such list
	 */
	public boolean isInListSqlCode(String dbms, String poolName, int sqlCode, String listName) throws PssInternalException {
		// The pool is asked only when dbms is null; otherwise poolName is not read.
		if (dbms == null) {
			dbms = ConnectionManager.getInstance().getPoolType(poolName);
		}
		// "Oracle" and "ORACLE" find the same lists. A DBMS without the list gets null here and so
		// false below, as for ("asa", unique-index).
		Set<Integer> codes = m_lists.get(dbms.toLowerCase() + ":" + listName);
		return codes != null && codes.contains(Integer.valueOf(sqlCode));
	}

	public boolean isObjectExistsSqlCode(String dbms, String poolName, int sqlCode) throws PssInternalException {
		return isInListSqlCode(dbms, poolName, sqlCode, OBJECT_EXISTS);
	}

	public boolean isTableExistsSqlCode(String dbms, String poolName, int sqlCode) throws PssInternalException {
		return isInListSqlCode(dbms, poolName, sqlCode, TABLE_EXISTS);
	}

	public boolean isTableNotExistsSqlCode(String dbms, String poolName, int sqlCode) throws PssInternalException {
		return isInListSqlCode(dbms, poolName, sqlCode, TABLE_NOT_EXISTS);
	}

	/**
	 * Callers ask this while handling a driver's error, where no checked exception is expected:
	 * a code list that cannot be read is reported unchecked.
	 */
	public boolean isObjectNotExistsSqlCode(String dbms, String poolName, int sqlCode) {
		try {
			return isInListSqlCode(dbms, poolName, sqlCode, OBJECT_NOT_EXISTS);
		} catch (PssInternalException e) {
			throw new PssInternalRuntimeException(e, "error codes of " + dbms);
		}
	}

	/**
	 * @return whether the code tells that a column already has the nullability asked for
	 */
	public boolean isNullToNull(String dbms, String poolName, int sqlCode) throws PssInternalException {
		return isInListSqlCode(dbms, poolName, sqlCode, NULL_TO_NULL);
	}

	public boolean isUniqueIndexSqlCode(String dbms, String poolName, int sqlCode) throws PssInternalException {
		return isInListSqlCode(dbms, poolName, sqlCode, UNIQUE_INDEX);
	}

	public boolean isForeignKeySqlCode(String dbms, String poolName, int sqlCode) throws PssInternalException {
		return isInListSqlCode(dbms, poolName, sqlCode, FOREIGN_KEY);
	}

	public boolean isNotEnoughSpaceSqlCode(String dbms, String poolName, int sqlCode) throws PssInternalException {
		return isInListSqlCode(dbms, poolName, sqlCode, NOT_ENOUGH_SPACE);
	}

	public boolean isTransactionLogFullSqlCode(String dbms, String poolName, int sqlCode) throws PssInternalException {
		return isInListSqlCode(dbms, poolName, sqlCode, TRANSACTION_LOG_FULL);
	}

	public boolean isInvalidOptionSqlCode(String dbms, String poolName, int sqlCode) throws PssInternalException {
		return isInListSqlCode(dbms, poolName, sqlCode, INVALID_OPTION);
	}

	/**
	 * @param module 1 for a connection pool error, 0 for an error of a query or a load
	 * @return the product's error code for the vendor code: the code of its module, the vendor code
	 * itself travelling as the external code
	 */
	public int returnCodeForSqlError(int module, String poolName, String dbms, int sqlCode) {
		// Only module 1 gives 9200; every other value, not just 0, gives 8200. poolName, dbms and
		// sqlCode do not change the result.
		return module == 1 ? POOL_ERROR_CODE : QUERY_ERROR_CODE;
	}

	/**
	 * @return the exception that an error answer of the given code and descriptions stands for
	 */
	public static PssInternalException rebuildException(int code, String description, Integer externalCode, String externalDescription) {
		PssInternalException exception = new PssInternalException(code, description);
		// Each external value is set only when given, so a null one is absent from the exception's
		// parameters.
		if (externalCode != null) {
			exception.setParameter("external-code", externalCode.intValue());
		}
		if (externalDescription != null) {
			exception.setParameter("external-description", externalDescription);
		}
		return exception;
	}
}
