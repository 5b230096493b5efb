/*
 * Builds the local folder paths and the registry paths for one server's security data, all keyed
 * by the alias given at construction. For alias "srv1", the crypt folder is
 * "./products/i3fp/security/servers/srv1/crypt" and the password path ends in
 * "/servers/srv1/password".
 */
package com.sydalia.infra.security.core;

public class I3fpSecurityPath
{
	private String m_serverAlias;


	public I3fpSecurityPath(String i_serverAlias)
	{
		m_serverAlias = i_serverAlias;
	}

	public String getServersFolder()
	{
		return "./products/i3fp/security/servers/" + m_serverAlias;
	}

	public String getServersCryptFolder()
	{
		return "./products/i3fp/security/servers/" + m_serverAlias + "/crypt";
	}

	public String getPasswordRegistryPath()
	{
		return "/registry/products/infrastructure/security/servers/" + m_serverAlias + "/password";
	}

	public String getServerRegistryPath()
	{
		return "/registry/products/infrastructure/security/servers/" + m_serverAlias;
	}
}
