package com.sydalia.infra.login.ldap.core;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.List;
import java.util.Map;

/**
 * The groups of LDAP, loaded the way the configured root method reads them.
 */
public interface LdapGroupsIfc {

	/**
	 * Loads only the groups of the given domain.
	 */
	LdapGroupsIfc loadByDomain(LdapDomain domain) throws PssInternalException;

	/**
	 * Loads the groups of every domain.
	 */
	LdapGroupsIfc loadAll() throws PssInternalException;

	List<LdapGroup> getList();

	/**
	 * @return the groups by their name
	 */
	Map<String, LdapGroup> getMap();
}
