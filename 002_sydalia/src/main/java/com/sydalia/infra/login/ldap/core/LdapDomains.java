/*
 * Loads the LDAP domains from the registry's domains tree, one LdapDomain per child element, then
 * applies the use-domain-in-login flag and rejects duplicate names. The sync service iterates
 * getList() to load groups and users for each domain, and getDomain finds one by exact name.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;

import org.jdom.Element;

public class LdapDomains {
	
	private LinkedList<LdapDomain> m_ldapDomains = new LinkedList<LdapDomain>();
	
	/**
	 * Load All domains from registry configuration
	 * @throws PssInternalException
	 */
	public static LdapDomains loadAll() throws PssInternalException {
		
		LdapDomains domains = new LdapDomains();
		
		// load domains (if exists - if not null will be returned)
		Element domainsElm = QuickRegistry.getTree("/registry/products/infrastructure/login/ldap/domains");
		for(Element domain : XmlUtility.getChildren(domainsElm)) {
			LdapDomain ldapDomain = new LdapDomain(domain);
			domains.m_ldapDomains.add(ldapDomain);
		}
		
		// The registry flag takes effect only with exactly one domain; with several, each keeps
		// the default of true and all names stay prefixed with their domain.
		boolean useDomainInLogin = QuickRegistry.getValueBoolean("/registry/products/infrastructure/login/ldap/use-domain-in-login");
		if (domains.m_ldapDomains.size() == 1 ) {
			domains.m_ldapDomains.getFirst().setUseDomainInLogin(useDomainInLogin);
		}
		
		verifyDomains(domains.m_ldapDomains);
		
		return domains;
	}

	/**
	 * verify that all domains are unique
	 * @param domains
	 * @throws PssInternalException
	 */
	private static void verifyDomains(LinkedList<LdapDomain> domains) throws PssInternalException {
		// Compares every pair; each domain matches itself once, so a second match is a duplicate.
		// Example: [A, B, A] fails while checking the first A. The comparison is case-sensitive,
		// and a domain with no name throws NullPointerException here.
		for (LdapDomain domain : domains) {
			int count = 0;
			for (LdapDomain domainTest : domains) {
				if (domain.getDomainName().equals(domainTest.getDomainName())) {
					if (++count > 1) {
						throw new InfraException(null, new StringBuffer().append("LDAP confiuration has duplicate domain names - ").append(domain.getDomainName()).toString());						
					}
				}
			}
			
		}
	}

	public LinkedList<LdapDomain> getList() {
		return m_ldapDomains;
	}
	
	/**
	 * Exact, case-sensitive match; returns null when no domain has that name.
	 */
	public LdapDomain getDomain(String domainName) {
		for(LdapDomain domain : m_ldapDomains) {
			if(domain.getDomainName().equals(domainName)) {
				return domain;
			}
		}
		return null;
	}

	
	
	
}
