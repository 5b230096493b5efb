/*
 * Collects group entries for a domain that names several group roots. Each root DN is searched for
 * entries of the configured group object class, and the name and member attributes of every hit
 * are appended to one list that is handed back to LdapGroupsAbstract.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.login.ldap.LdapLogger;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The LdapGroupsMultipleRoot is used when 
 * mutiple root is defined 
 * 
 *
 */
public class LdapGroupsMultipleRoot extends LdapGroupsAbstract
{

	/**
	 * Fetch groups list by root dn list attribute
	 * @param domain
	 * @return
	 * @throws PssInternalException
	 */
	protected List<Map<String, List<Object>>> fetchGroupsList(LdapDomain domain) throws PssInternalException
    {
        List<Map<String, List<Object>>> groupsList = new ArrayList<>();

        for (String rootDn : domain.getDomainGroupsRoot())
        {
            LdapLogger.getLogger().finer(new StringBuffer().append("Fetching  ").append(domain.getDomainName()).append(" root ").append(rootDn).toString());

            // Results from all roots are concatenated with no de-duplication, so a group found
            // under two roots appears twice; a domain with no roots yields an empty list.
            groupsList.addAll(LDAPServices.listObjects(rootDn, new String[]{LDAPServices.getLdapGroupsNameAttribute(), LDAPServices.getLdapGroupsMembersAttribute()},
                    "objectClass", LDAPServices.getLdapGroupsObjectClass()));
        }
        return groupsList;
    }

}
