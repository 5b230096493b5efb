/*
 * Collects users for a domain defined by root groups. Each root-group entry is read and must be of
 * the group object class. Its direct members are then read one by one, and those of the user
 * object class are kept. Each kept member becomes a map holding DN, login and name for
 * LdapUsersAbstract to wrap. A root group without members is only logged, while a root of the
 * wrong class aborts the fetch.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.login.ldap.LdapLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The LdapUsersSingleRoot is used when 
 * single root level is defined 
 * 
 *
 */
public class LdapUsersSingleRoot extends LdapUsersAbstract
{

	protected List<Map<String, List<Object>>> fetchUsersList(LdapDomain domain) throws PssInternalException
    {
        List<Map<String, List<Object>>> usersList = new ArrayList<>();

        // Roots come from the root-group setting, the same source the single-root group loader
        // reads, so users and groups are drawn from the same root groups.
        for (String rootDn : domain.getDomainRootGroup())
        {
            Map<String, List<Object>> rootGroup = LDAPServices.getAttributesMap(rootDn);
            List<Object> objectClassList = LDAPServices.getListAtttribute(rootGroup, "objectClass", true);

            // The root itself is tested against the group class, not the user class; if that
            // fails, the else branch logs and throws, and users gathered from earlier roots are
            // discarded.
            if (objectClassList.contains(LDAPServices.getLdapGroupsObjectClass()))
            {
                List<Object> members = LDAPServices.getListAtttribute(rootGroup, LDAPServices.getLdapGroupsMembersAttribute(), false);

                if (null != members && members.size() > 0)
                {
                    for (Object member : members)
                    {
                        String memberDN = (String) member;
                        Map<String, List<Object>> memberAttributes = LDAPServices.getAttributesMap(memberDN);
                        List<Object> entityObjectClassList = LDAPServices.getListAtttribute(memberAttributes, "objectClass", true);
                        // Members that are groups, or of any other non-user class, are skipped, so
                        // users inside nested groups are not reached. For example, a root with one
                        // user and one subgroup holding three users yields one map.
                        if (entityObjectClassList.contains(LDAPServices.getLdapUsersObjectClass()))
                        {
                            // The DN comes from the member reference itself, wrapped in a
                            // one-element list to match the List<Object> type of the other
                            // attribute values.
                            List<Object> memberDnList = new ArrayList<>();
                            memberDnList.add(memberDN);

                            Map<String, List<Object>> user = new HashMap<String, List<Object>>();

                            user.put(LDAPServices.getLdapUsersDnAttribute(), memberDnList);
                            user.put(LDAPServices.getLdapUserLoginAttribute(), memberAttributes.get(LDAPServices.getLdapUserLoginAttribute()));
                            user.put(LDAPServices.getLdapUsersNameAttribute(), memberAttributes.get(LDAPServices.getLdapUsersNameAttribute()));
                            user.put(LDAPServices.getLdapUsersObjectClass(), memberAttributes.get(LDAPServices.getLdapUsersObjectClass()));

                            usersList.add(user);
                        }
                    }
                }
                else
                {
                    // A null or empty member list is reported at config level, and the next root
                    // is processed.
                    String groupName = LDAPServices.getStringAtttribute(rootGroup, LDAPServices.getLdapGroupsNameAttribute(), false);
                    LdapLogger.getLogger().config("-1",
                            new StringBuffer().append("root-group '").append(groupName).append("' specified has no members").toString(), new Object[]{});
                }
            }
            else
            {
                LdapLogger.getLogger().config("-1",
                        new StringBuffer().append("root-group specified is of wrong object class, expected '").append(LDAPServices.getLdapGroupsObjectClass())
                                .append("' but found '").append(LDAPServices.getStringAtttribute(rootGroup, "objectClass")).append("'").toString(),
                        new Object[]{});

                throw new InfraException(null, new StringBuffer().append("root-group specified is of wrong object class, expected '")
                        .append(LDAPServices.getLdapGroupsObjectClass()).append("' but found '").append(LDAPServices.getStringAtttribute(rootGroup, "objectClass"))
                        .append("'").toString());
            }

        }

        return usersList;
    }

}
