/*
 * Holds one configured LDAP domain: its name and its lists of users-root, groups-root and
 * root-group values, filled either directly or from the children of a registry element. The group
 * and user loaders read these lists through getters that throw when a list is null or empty, so a
 * missing setting surfaces when it is used rather than at construction. getNameWithDomainName
 * builds the qualified names used as I3 role and user names, prefixing the domain unless
 * setUseDomainInLogin(false) was called.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Hold LDAP domain information
 *
 */
public class LdapDomain {
	/**
	 * Separator between the domain and the name: a single backslash, escaped in the Java literal.
	 */
	public final static String DOMAIN_SEPERATOR = "\\";
	
	private String m_domainName;
	private List<String> m_domainUsersRoot;
	private List<String> m_domainGroupsRoot;
	private List<String> m_domainRootGroup;
	/**
	 * Defaults to true; LdapDomains.loadAll overrides it only when exactly one domain is
	 * configured.
	 */
	private boolean m_useDomainInLogin = true;
	

	public LdapDomain(String name, List<String> usersRoot, List<String> groupsRoot, List<String> rootGroup) {
		m_domainName = name;
		m_domainUsersRoot = usersRoot;
		m_domainGroupsRoot = groupsRoot;
		m_domainRootGroup = rootGroup;
	}

	/**
	 * initlize Domain from registry Element
	 * 
	 * @param domain
	 */
	public LdapDomain(Element domain) {
		// getChildText gives null when there is no domain-name child, so the name can be null.
		m_domainName = domain.getChildText("domain-name");
		m_domainUsersRoot = getChildrenTexts(domain, "users-root");
		m_domainGroupsRoot = getChildrenTexts(domain, "groups-root");
		m_domainRootGroup = getChildrenTexts(domain, "root-group");		
	}

	/**
	 * Copies the text of each matching child, in order, into a list created here.
	 */
	private static List<String> getChildrenTexts(Element domain, String elementName) {
		List<String> roots = new ArrayList<String>();
		for (Element child : XmlUtility.getChildren(domain, elementName)) {
			roots.add(child.getText());
		}
		return roots;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Domain name - ").append(m_domainName);
		
		// The users and groups roots are printed only when the root-group list is null, which the
		// element constructor never produces.
		if (m_domainRootGroup == null) {
			sb.append(" Users root - ").append(m_domainUsersRoot);
			sb.append(" Groups root - ").append(m_domainGroupsRoot);
		} else {
			sb.append(" Root group - ").append(m_domainRootGroup);
		}
		return sb.toString();
	}
	
	public String getDomainName() {
		return m_domainName;
	}
	
	/**
	 * Example: domain CORP and name jsmith give CORP\jsmith; with domain-in-login off, jsmith is
	 * returned unchanged.
	 */
	public String getNameWithDomainName(String name) {
		if (isUseDomainInLogin()) {
			return new StringBuffer().append(m_domainName).append(DOMAIN_SEPERATOR).append(name).toString();
		} else {
			return name;
		}
	}
	

	/**
	 * Null and empty are both treated as not configured and raise InfraException naming the
	 * domain; the two getters below follow the same rule.
	 */
	public List<String> getDomainUsersRoot() throws PssInternalException {
		if (m_domainUsersRoot == null || m_domainUsersRoot.size() == 0) {
			throw new InfraException(null, new StringBuffer().append("users-root for domain '").append(getDomainName()).append("' was not configured").toString());
		}
		
		return m_domainUsersRoot;
	}

	public List<String> getDomainGroupsRoot() throws PssInternalException {
		if (m_domainGroupsRoot == null || m_domainGroupsRoot.size() == 0) {
			throw new InfraException(null, new StringBuffer().append("groups-root for domain '").append(getDomainName()).append("' was not configured").toString());
		}
		
		return m_domainGroupsRoot;
	}

	public List<String> getDomainRootGroup() throws PssInternalException {
		if (m_domainRootGroup == null || m_domainRootGroup.size() == 0) {
			throw new InfraException(null, new StringBuffer().append("root-group for domain '").append(getDomainName()).append("' was not configured").toString());
		}
		return m_domainRootGroup;
	}
	
	public boolean isUseDomainInLogin() {
		return m_useDomainInLogin;
	}

	public void setUseDomainInLogin(boolean domainInLogin) {
		m_useDomainInLogin = domainInLogin;
	}
}
