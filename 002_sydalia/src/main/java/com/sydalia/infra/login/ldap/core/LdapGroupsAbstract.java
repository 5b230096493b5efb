/*
 * Holds the loading logic shared by group sources: subclasses supply fetchGroupsList, which
 * returns raw attribute maps for one domain, and loadByDomain turns each map into an LdapGroup.
 * Results go into a fresh instance obtained from LdapGroupsFactory rather than into this object,
 * so callers must read the returned object. loadAll repeats this for every configured domain and
 * merges the lists; getMap keys the groups by their qualified name.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.infra.login.ldap.LdapLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class LdapGroupsAbstract implements LdapGroupsIfc {
	protected List<LdapGroup> m_ldapGroups = new LinkedList<LdapGroup>();
	
	public LdapGroupsIfc loadByDomain(LdapDomain domain) throws PssInternalException {
		// The factory reads the registry again, so the returned type follows the current
		// domain-root-method setting.
		LdapGroupsIfc groups = LdapGroupsFactory.getGroupsApi();
		try {
			List<Map<String, List<Object>>> groupsList = fetchGroupsList(domain);
			LdapLogger.getLogger().fine(new StringBuffer().append("Groups amount is ").append(groupsList.size()).toString());
			for (Map<String, List<Object>> group : groupsList) {
				LdapGroup ldapGroup = new LdapGroup(group, domain);
				if (! ldapGroup.isMissingIdentifiers()) {
					groups.getList().add(ldapGroup);
				}
				else {
					LdapLogger.getLogger().fine(new StringBuffer().append("Group ").append(group.toString()).append(" - was removed from LDAP groups list since it is missing identification attributes").toString());
				}
			}
			
		}
		catch(Exception e) {
			// Any failure, including one while building a single group, aborts the whole domain
			// and is rethrown wrapped in InfraException.
			LdapLogger.getLogger().finer("Error retriving the Groups list from LDAP", e);
			throw new InfraException(e, "Error retriving the Groups list from LDAP");
		}
		
		return groups;
	}
	
	protected abstract List<Map<String, List<Object>>> fetchGroupsList(LdapDomain domain) throws PssInternalException;
	
	public LdapGroupsIfc loadAll() throws PssInternalException {
		LdapGroupsIfc groups = LdapGroupsFactory.getGroupsApi();
		
		// iterate over the domains
		LdapDomains domains = LdapDomains.loadAll();
		for (LdapDomain domain : domains.getList()) {
			groups.getList().addAll(LdapGroupsFactory.getGroupsApi().loadByDomain(domain).getList());
		}

		return groups;
	}		
	
	public List<LdapGroup> getList() {
		return m_ldapGroups;
	}
	
	/**
	 * Keyed by qualified group name; if two groups share a name, the later one in list order
	 * replaces the earlier.
	 */
	public Map<String, LdapGroup> getMap() {
		Map<String, LdapGroup> groupsMap = new HashMap<String, LdapGroup>();
		for (LdapGroup group : m_ldapGroups) {
			groupsMap.put(group.getGroupName(), group);
		}
		return groupsMap;
	}
	
}
