package com.sydalia.infra.login.ldap.core;

/**
 * LdapUserGroup is a class which represents/models a group in which a user belongs to by its name. 
 *
 */
public class LdapUserGroup
{

	/**
	 * Plain holder pairing a user login with one group name; the constructor takes the login
	 * first, but toString prints the group first.
	 */
	private String m_groupName;
    private String m_userName;

    public LdapUserGroup(String userLogin, String groupName)
    {
        m_groupName = groupName;
        m_userName = userLogin;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("LdapUserGroup - ").append(m_groupName).append("/").append(m_userName);
        return sb.toString();
    }

    public String getGroupName()
    {
        return m_groupName;
    }

    public void setGroupName(String groupName)
    {
        this.m_groupName = groupName;
    }

    public String getUserName()
    {
        return m_userName;
    }

    public void setUserName(String userName)
    {
        this.m_userName = userName;
    }

}
