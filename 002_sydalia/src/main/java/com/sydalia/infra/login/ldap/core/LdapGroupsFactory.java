/*
 * Chooses the group loading implementation from the registry's domain-root-method setting each
 * time it is called, so each call returns a new instance.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

/**
 * return the groups API of either one domain or multiple domains supported configuration
 * 
 */
public class LdapGroupsFactory {
	public static LdapGroupsIfc getGroupsApi() throws PssInternalException {
		String domainRootMethod = QuickRegistry.getValue("/registry/products/infrastructure/login/ldap/domain-root-method");
		// The match ignores case, so SINGLE or Multiple also work; any other value, including a
		// missing one, raises InfraException quoting the value.
		if ("single".equalsIgnoreCase(domainRootMethod)) {
			return new LdapGroupsSingleRoot();
		} else if ("multiple".equalsIgnoreCase(domainRootMethod)) {
			return new LdapGroupsMultipleRoot();
		} else {
			throw new InfraException(null, new StringBuffer().append("invalid domain-root-method '").append(domainRootMethod).append("'").toString());
		}
	}
}
