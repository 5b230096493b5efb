package com.sydalia.shared.dbms.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The errors that an install statement may meet without failing the install: granting or
 * revoking what is already so, and users, logins and roles that already exist or are already
 * gone.
 */
public class ErrorTypes {
	private static final HashMap<String, Set<Integer>> ACCEPTABLE = new HashMap<String, Set<Integer>>();

	static {
		// Codes as the JDBC driver reports them. The udb ones are negative SQLCODEs.
		ACCEPTABLE.put("oracle", new HashSet<Integer>(Arrays.asList(1917, 1919, 1927, 1952)));
		ACCEPTABLE.put("mssql", new HashSet<Integer>(Arrays.asList(15023, 15025, 15063, 15151)));
		ACCEPTABLE.put("udb", new HashSet<Integer>(Arrays.asList(-554, -556)));
	}

	/**
	 * @param statement the statement that met the error
	 * @return whether the error of the DBMS is acceptable while installing
	 */
	public static boolean isInstallAcceptable(String dbms, String version, String statement, int errorCode) {
		// The dbms must not be null and is matched ignoring case. A DBMS not in the map has no
		// acceptable codes, so every error fails the install. The version and statement do not
		// change the answer.
		Set<Integer> codes = ACCEPTABLE.get(dbms.toLowerCase());
		return codes != null && codes.contains(Integer.valueOf(errorCode));
	}
}
