package com.sydalia.infra.login.ldap.core;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.List;
import java.util.Map;

/**
 * One LDAP user: its domain-qualified login, built the way LdapGroup names its members, and the
 * DN it authenticates with. A user without either is missing its identifiers.
 */
public class LdapUser {
	private String m_userLoginId;
	private String m_userDN;

	public LdapUser(Map<String, List<Object>> user, LdapDomain domain) throws PssInternalException {
		String login = LDAPServices.getStringAtttribute(user, LDAPServices.getLdapUserLoginAttribute(), false);
		if (login != null) {
			// Unless case sensitive, logins are lowercased so the same user matches whatever case
			// LDAP returns.
			if (!LDAPServices.isUseCaseSensitive()) {
				login = EnhancedString.lower(login);
			}
			m_userLoginId = domain.getNameWithDomainName(login);
		}
		// The DN is read as is, never lowercased, and may be null.
		m_userDN = LDAPServices.getStringAtttribute(user, LDAPServices.getLdapUsersDnAttribute(), false);
	}

	public boolean isMissingIdentifiers() {
		// Either attribute may be absent from the LDAP entry.
		return m_userLoginId == null || m_userDN == null;
	}

	public String getUserLoginId() {
		return m_userLoginId;
	}

	public String getUserDN() {
		return m_userDN;
	}

	public String toString() {
		return "LdapUser - " + m_userLoginId + " (" + m_userDN + ")";
	}
}
