package com.sydalia.infra.login.ldap.core;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;
import java.util.Map;

/**
 * The users of LDAP, loaded the way the configured root method reads them.
 */
public interface LdapUsersIfc {

	/**
	 * Loads only the users of the given domain.
	 */
	LdapUsersIfc loadByDomain(LdapDomain domain) throws PssInternalException;

	/**
	 * Loads the users of every domain.
	 */
	LdapUsersIfc loadAll() throws PssInternalException;

	List<LdapUser> getList();

	/**
	 * @return the users by their login id
	 */
	Map<String, LdapUser> getMap();
}
