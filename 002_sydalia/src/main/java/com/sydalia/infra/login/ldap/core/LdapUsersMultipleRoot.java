/*
 * Lists user entries for a domain by searching each of its user root DNs for the configured user
 * object class. It requests only the DN, login and name attributes and concatenates the hits from
 * all roots without de-duplication.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The LdapUsersMultipleRoot is used when 
 * mutiple root is defined 
 *
 */
public class LdapUsersMultipleRoot extends LdapUsersAbstract
{

	   protected List<Map<String, List<Object>>> fetchUsersList(LdapDomain domain) throws PssInternalException
	    {
	        List<Map<String, List<Object>>> usersList = new ArrayList<>();

	        for (String rootDn : domain.getDomainUsersRoot())
	            usersList.addAll(LDAPServices.listObjects(rootDn, new String[]{LDAPServices.getLdapUsersDnAttribute(), LDAPServices.getLdapUserLoginAttribute(),
	            		LDAPServices.getLdapUsersNameAttribute()}, "objectClass", LDAPServices.getLdapUsersObjectClass()));

	        return usersList;
	    }
	
}
