package com.sydalia.infra.login.ldap.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

/**
 * The LdapUsersFactory is responsible for getting 
 * Users according to supported domain-root-method 
 * supported: 
 * 
 * single root 
 * multiple root 
 * 
 * The factory checks the configuration root level 
 * and creates the proper object for manipulating users 
 * 
 * 
 *
 */
public class LdapUsersFactory
{
	
	/**
	 * getMethod according the decalred 
	 * root level
	 * @return
	 * @throws PssInternalException
	 */
 	public static LdapUsersIfc getUsersApi() throws PssInternalException
    {
        LdapUsersIfc users;

        // The registry value is compared case-insensitively; a missing or unknown value raises
        // InfraException rather than defaulting.
        String domainRootMethod = QuickRegistry.getValue("/registry/products/infrastructure/login/ldap/domain-root-method");

        if ("single".equalsIgnoreCase(domainRootMethod))
            users = new LdapUsersSingleRoot();
        else if ("multiple".equalsIgnoreCase(domainRootMethod))
            users = new LdapUsersMultipleRoot();
        else
            throw new InfraException(null, new StringBuffer().append("invalid domain-root-method '").append(domainRootMethod).append("'").toString());

        return users;
    }
	

}
