/*
 * Rejects header values containing a quote, ampersand or semicolon. Also maps between user names
 * and application names by rewriting '.' and '@' to '_'. Lookups load every database user and
 * compare these rewritten forms.
 */
package com.sydalia.infra.thin.core.server.security;

import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class ThinIdentifiers {

	/**
	 * A null value throws NullPointerException at the first contains call.
	 */
	public static void validate(String name, String value) throws PssInternalException {
		if (value.contains("'")) {
			throw new InfraException(null, "invalid value for header "+name+" value ("+value+")");
		} else if (value.contains("&")) {
			throw new InfraException(null, "invalid value for header "+name+" value ("+value+")");
		} else if (value.contains(";")) {
			throw new InfraException(null, "invalid value for header "+name+" value ("+value+")");
		}
	}

	public static String getApplicationName(String userName) {
		return getSecured(userName);
	}

	/**
	 * Returns the stored name of the first database user whose rewritten name equals the rewritten
	 * application name. Throws if none match.
	 */
	public static String getUserName(String applicationName) throws PssInternalException {
		for (DbUser dbUser : DbUsers.loadAll()) {
			if (isSimilar(applicationName, dbUser.getName())) {
				return dbUser.getName();
			}
		}
		throw new InfraException(null, "unable to find user for application " + applicationName);
	}

	/**
	 * Fails with code 23041 and a "name" parameter when any existing user has the same rewritten
	 * form.
	 */
	public static void validateNotExist(String userName) throws PssInternalException {
		for (DbUser dbUser : DbUsers.loadAll()) {
			if (isSimilar(userName, dbUser.getName())) {
				InfraException e = new InfraException(23041, "already exists");
				e.setParameter("name", userName);
				throw e;
			}
		}

	}

	private static boolean isSimilar(String name1, String name2) throws PssInternalException {
		String secure1 = getSecured(name1);
		String secure2 = getSecured(name2);
		if (secure1.equals(secure2)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Two names count as similar exactly when these rewritten strings are equal.
	 */
	private static String getSecured(String sourceString) {
		String secured = sourceString;

		secured = new EnhancedString(secured).replaceAll(".", "_");
		secured = new EnhancedString(secured).replaceAll("@", "_");

		return secured;
	}

}
