/*
 * Turns raw LDAP user entries into LdapUser objects. A subclass supplies fetchUsersList for one
 * domain, loadByDomain wraps each entry with its domain and drops entries missing identifiers, and
 * loadAll repeats this for every known domain. Results land in the m_ldapUsers list of a fresh
 * instance, not of the object the load was called on.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.infra.login.ldap.LdapLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The LdapUsersAbstract is a skeleton implementation 
 * of the LdapUsersIfc reponsible to load a list of LdapUser, the abstract 
 * class builds the Users List which the implementing class should fetch from ldap
 * by means of the protected abstract method fetchUsersList
 * 
 *
 */
public abstract class LdapUsersAbstract implements LdapUsersIfc
{

	
	//users object list
	protected List<LdapUser> m_ldapUsers = new LinkedList<>();

    public LdapUsersIfc loadByDomain(LdapDomain domain) throws PssInternalException
    {
        // The factory's configured implementation, not this instance, receives the users, so
        // callers must use the returned object.
        LdapUsersIfc users = LdapUsersFactory.getUsersApi();

        try
        {
            List<Map<String, List<Object>>> usersList = fetchUsersList(domain);

            for (Map<String, List<Object>> user : usersList)
            {
                LdapUser ldapUser = new LdapUser(user, domain);

                // Entries without identifiers are logged at fine level and left out rather than
                // failing the load.
                if (ldapUser.isMissingIdentifiers())
                    LdapLogger.getLogger().fine(new StringBuffer().append("User ").append(user.toString())
                            .append(" - was removed from LDAP users list since it is missing identification attributes").toString());
                else
                {
                    users.getList().add(ldapUser);
                }
            }

        }
        catch (Exception e)
        {
            // Any failure, including a PssInternalException from the subclass fetch, is rewrapped
            // with the original as its cause.
            throw new InfraException(e, "Error retriving the Users list from LDAP");
        }

        return users;
    }

    abstract protected List<Map<String, List<Object>>> fetchUsersList(LdapDomain domain) throws PssInternalException;

    public LdapUsersIfc loadAll() throws PssInternalException
    {
        // The accumulator is a multiple-root instance whatever the configuration and only holds
        // the list; each domain is still loaded through the factory's configured implementation.
        LdapUsersAbstract users = new LdapUsersMultipleRoot();
        for (LdapDomain domain : LdapDomains.loadAll().getList())
        {
            users.getList().addAll(LdapUsersFactory.getUsersApi().loadByDomain(domain).getList());
        }

        return users;
    }

    public List<LdapUser> getList()
    {
        return m_ldapUsers;
    }

    public Map<String, LdapUser> getMap()
    {
        Map<String, LdapUser> usersMap = new HashMap<String, LdapUser>();

        for (LdapUser user : m_ldapUsers)
        {
            // Users are keyed by login id; if two users share one, the later in the list replaces
            // the earlier.
            usersMap.put(user.getUserLoginId(), user);
        }
        return usersMap;
    }

}
