/*
 * Builds one LDAP group from its raw attribute map: the domain-qualified group name, its object
 * class, and a user-group pair for each member whose entry has a login attribute. Members arrive
 * as DNs, and each one is resolved by a further LDAP attribute lookup to read its login. A group
 * whose name or members attribute is missing reports isMissingIdentifiers, and LdapGroupsAbstract
 * uses that to drop it.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.login.ldap.LdapLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LdapGroup {
	private String m_groupName;
	private String m_groupClass;
	private List<LdapUserGroup> m_userGroups;
	
	public LdapGroup (Map<String,List<Object>> group, LdapDomain domain) throws PssInternalException {
		// Example: name attribute Admins in domain CORP becomes CORP\Admins when the domain uses
		// its name in login; this qualified name becomes the getMap key and the I3 role name.
		m_groupName = domain.getNameWithDomainName(LDAPServices.getStringAtttribute(group, LDAPServices.getLdapGroupsNameAttribute(), false));
		m_groupClass = LDAPServices.getStringAtttribute(group, LDAPServices.getLdapGroupsObjectClass(), false);
		List<Object> members = LDAPServices.getListAtttribute(group, LDAPServices.getLdapGroupsMembersAttribute(), false);
		if (members != null) {
			LdapLogger.getLogger().finer(new StringBuffer().append("Number of members for Group - ").append(m_groupName).append(" is ").append(members.size()).toString());
		}
		loadMembers(members, domain);
	}	
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("LdapGroup - ").append(m_groupName).append(" (").append(m_userGroups).append(")");
		return sb.toString();
	}
	
	/**
	 * retrieve all members of group (only 'user' members and not 'group' member)
	 * @param members
	 * @throws PssInternalException
	 */
	private void loadMembers(List<Object> members, LdapDomain domain) throws PssInternalException {
		// A missing members attribute leaves the list null rather than empty, which marks the
		// group as missing identifiers; an attribute with zero values gives an empty list, and the
		// group is kept.
		if (members == null) {
			m_userGroups = null;
			return;
		}
		
		m_userGroups = new LinkedList<LdapUserGroup>();
		for (Object memberDNO : members ) {
			String memberDN = (String) memberDNO;
			LdapLogger.getLogger().finer(new StringBuffer().append("Loading member ").append(memberDN).toString());
			try {
				// One LDAP lookup per member DN; a member whose entry has no login attribute is
				// skipped without an error.
				String userLogin = LDAPServices.getStringAtttribute(LDAPServices.getAttributesMap(memberDN), LDAPServices.getLdapUserLoginAttribute(), false);
				if (userLogin != null) {
					// Example: JSmith in domain CORP becomes CORP\jsmith; with case sensitivity
					// on, it stays CORP\JSmith. The group name itself is not lowercased.
					if (!LDAPServices.isUseCaseSensitive()) {
						userLogin = EnhancedString.lower(userLogin);
					}
					LdapUserGroup userGroup = new LdapUserGroup(domain.getNameWithDomainName(userLogin), m_groupName);
					m_userGroups.add(userGroup);
					LdapLogger.getLogger().finer(new StringBuffer().append("Adding user group ").append(userGroup).toString());
				}
			}
			catch(Exception e) {
				// A failure in one member's lookup is logged and only that member is skipped, so
				// the group keeps its other members.
				LdapLogger.getLogger().fine(new StringBuffer().append("Error loading member - ").append(memberDN).append(" of group ").append(m_groupName).toString());
				continue;
			}
		}
		
		
	}
	
	public String getGroupName() {
		return m_groupName;
	}
	public void setGroupName(String groupName) {
		m_groupName = groupName;
	}
	public String getGroupClass() {
		return m_groupClass;
	}
	public void setGroupClass(String groupClass) {
		m_groupClass = groupClass;
	}
	public List<LdapUserGroup> getUserGroups() {
		return m_userGroups;
	}
	public void setUserGroups(List<LdapUserGroup> userGroups) {
		m_userGroups = userGroups;
	}

	/**
	 * True when either the name or the members list is null; an empty members list does not count
	 * as missing.
	 */
	public boolean isMissingIdentifiers() {
		if (m_groupName == null || m_userGroups == null) {
			return true;
		}
		return false;
	}

	
	
	
}
