/*
 * Collects groups for a domain configured by root groups. Each root-group entry is read and must
 * be of the group object class. Its direct members are then read one by one, and only those that
 * are themselves groups are kept, each as a small attribute map for LdapGroupsAbstract. An empty
 * root group is only logged, while a root of the wrong class aborts the whole fetch.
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
 *
 * The LdapGroupsSingleRoot is used when 
 * single root level is defined 
 * 
 *
 */
public class LdapGroupsSingleRoot extends LdapGroupsAbstract
{

	protected List<Map<String, List<Object>>> fetchGroupsList(LdapDomain domain) throws PssInternalException
    {
        List<Map<String, List<Object>>> groupsList = new ArrayList<>();

        // Several root groups may be listed; the groups found under each are appended in order.
        for (String rootDn : domain.getDomainRootGroup())
        {
            Map<String, List<Object>> rootGroup = LDAPServices.getAttributesMap(rootDn);
            List<Object> objectClassList = LDAPServices.getListAtttribute(rootGroup, "objectClass", true);

            // The root entry must carry the group object class; otherwise the else branch logs and
            // throws, and groups already collected from earlier roots are discarded.
            if (objectClassList.contains(LDAPServices.getLdapGroupsObjectClass()))
            {

                List<Object> members = LDAPServices.getListAtttribute(rootGroup, LDAPServices.getLdapGroupsMembersAttribute(), false);
                if (null != members && members.size() > 0)
                {
                    for (Object member : members)
                    {
                        // Member values are used as DN strings, and each one costs a separate
                        // attribute lookup.
                        String memberDN = (String) member;
                        Map<String, List<Object>> memberAttributes = LDAPServices.getAttributesMap(memberDN);

                        List<Object> entityObjectClassList = LDAPServices.getListAtttribute(memberAttributes, "objectClass", true);
                        // Only direct members of the group class are kept; users and other member
                        // entries are skipped, and nested groups are not descended into. For
                        // example, a root whose members are two groups and one user adds two maps.
                        if (entityObjectClassList.contains(LDAPServices.getLdapGroupsObjectClass()))
                        {

                            // The map repeats the name and member attributes under the same keys
                            // the multiple-root search requests, plus objectClass.
                            Map<String, List<Object>> group = new HashMap<String, List<Object>>();
                            group.put(LDAPServices.getLdapGroupsNameAttribute(), memberAttributes.get(LDAPServices.getLdapGroupsNameAttribute()));
                            group.put(LDAPServices.getLdapGroupsMembersAttribute(), memberAttributes.get(LDAPServices.getLdapGroupsMembersAttribute()));
                            group.put(LDAPServices.getLdapGroupsObjectClass(), memberAttributes.get(LDAPServices.getLdapGroupsObjectClass()));
                            group.put("objectClass", memberAttributes.get("objectClass"));

                            groupsList.add(group);
                        }
                    }

                }
                else
                {
                    // A null or empty member list is not an error: the root group is reported at
                    // config level and the loop moves on to the next root.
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

        return groupsList;
    }

}
