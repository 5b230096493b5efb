package com.sydalia.shared.dbms.utils;

import java.util.Locale;

/**
 * Tells the statements that only a database administrator may run: those that manage
 * tablespaces, users, logins, roles and grants, and those that change the database or the
 * system.
 */
public class SqlTypes {
	private static final String[] ORACLE_DBA = { "CREATE TABLESPACE", "ALTER TABLESPACE", "DROP TABLESPACE", "CREATE USER", "ALTER USER",
			"DROP USER", "CREATE ROLE", "DROP ROLE", "GRANT", "REVOKE", "ALTER SYSTEM", "ALTER DATABASE", "CREATE DATABASE" };
	private static final String[] MSSQL_DBA = { "CREATE DATABASE", "ALTER DATABASE", "DROP DATABASE", "CREATE LOGIN", "ALTER LOGIN",
			"DROP LOGIN", "CREATE USER", "DROP USER", "GRANT", "REVOKE", "SP_ADDLOGIN", "SP_DROPLOGIN", "SP_GRANTDBACCESS", "SP_ADDUSER",
			"SP_ADDROLEMEMBER", "EXEC SP_ADDLOGIN", "EXEC SP_DROPLOGIN", "EXEC SP_GRANTDBACCESS", "EXEC SP_ADDUSER", "EXEC SP_ADDROLEMEMBER" };
	private static final String[] UDB_DBA = { "CREATE TABLESPACE", "ALTER TABLESPACE", "DROP TABLESPACE", "CREATE BUFFERPOOL",
			"DROP BUFFERPOOL", "GRANT", "REVOKE", "CREATE DATABASE", "UPDATE DATABASE CONFIGURATION" };

	/**
	 * @return whether the statement, by its leading words, needs administrator rights
	 * @throws InvalidDbmsTypeException when the DBMS is not oracle, mssql or udb
	 */
	public static boolean requiresDba(String dbms, String version, String statement) throws InvalidDbmsTypeException {
		String[] starts;
		if (dbms.equalsIgnoreCase("oracle")) {
			starts = ORACLE_DBA;
		} else if (dbms.equalsIgnoreCase("mssql")) {
			starts = MSSQL_DBA;
		} else if (dbms.equalsIgnoreCase("udb")) {
			starts = UDB_DBA;
		} else {
			throw new InvalidDbmsTypeException("invalid dbms type " + dbms);
		}
		// Whitespace is collapsed and case is folded. " grant\n  select on t" becomes "GRANT
		// SELECT ON T" and matches "GRANT". Locale.ENGLISH keeps the folding the same under every
		// default locale.
		String text = statement.trim().replaceAll("\\s+", " ").toUpperCase(Locale.ENGLISH);
		for (String start : starts) {
			// A plain prefix match: any statement text that begins with one of the entries counts,
			// whatever follows. The version does not change the answer.
			if (text.startsWith(start)) {
				return true;
			}
		}
		return false;
	}
}
