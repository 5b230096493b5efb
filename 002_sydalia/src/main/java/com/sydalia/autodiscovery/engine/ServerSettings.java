package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.shared.session.ConnectionProperties;

import java.io.Serializable;

/**
 * Some basic server settings that are passed into discovery tests.
 *
 */
public class ServerSettings implements Serializable, Comparable, Cloneable
{
	private static final long serialVersionUID = -4626550202729683382l;

	/** Host name */
	private String m_hostName;
	/** OS type */
	private String m_osType;
	/** User account */
	private String m_user;
	/** Password */
	private String m_password;
		
	/** Ctor to init all memebers. */
	public ServerSettings(String hostName, String osType, String user, String password)
	{
		m_hostName = hostName;
		m_osType = osType;
		m_user = user;
		m_password = password;
	}
	
	/** The host lname */
	public String getHostName()
	{
		return m_hostName;
	}
	
	/** The server OS type */
	public String getOsType()
	{
		return m_osType;
	}
	
	/** The password */
	public String getPassword()
	{
		return m_password;
	}
	
	/** The user account */
	public String getUser()
	{
		return m_user;
	}
	
	/** Getter that returns the relevant members of the ServerSettings in couple with a ConnectionProperties object */
	public ConnectionProperties getConnectionProperties()
	{
		return new ConnectionProperties(
			 null
			 , m_hostName
			 , m_osType
			 , m_user
			 , m_password
		 );
	}
	
	/** Set the host name */
	public void setHostName(String hostName)
	{
		m_hostName = hostName;
	}
	
	/** Sets the OS type */
	public void setOsType(String osType)
	{
		m_osType = osType;
	}
	
	/** Sets the password */
	public void setPassword(String password)
	{
		m_password = password;
	}
	
	/** Sets the user account */
	public void setUser(String user)
	{
		m_user = user;
	}
	
	/** toString override */
	public String toString() 
	{
		// The password is left out so the text can be logged.
		return
			// Prefix the text "Server name:".
			  "Server name:" + m_hostName + "\n"
			// Prefix the text "Server OS type:".
			+ "Server OS type:" + m_osType + "\n"
			// Prefix the text "User:".
			+ "User:" + m_user
		;
	}
	
	// Compare the host name, OS type, user and password.
	public boolean equals(Object obj)
	{		
		boolean rc = false;
		if (obj instanceof ServerSettings)
		{
			ServerSettings newServer = (ServerSettings) obj;
			// m_hostName must not be null here or equals throws NullPointerException; the other
			// fields compare null-safely.
			rc = m_hostName.equals(newServer.getHostName()); 
			if (rc)
			{
				rc = (m_osType == null ? newServer.getOsType() == null : m_osType.equals(newServer.getOsType()));
			}
			if (rc)
			{
				rc = (m_user == null ? newServer.getUser() == null : m_user.equals(newServer.getUser()));
			}
			if (rc)
			{
				rc = (m_password == null ? newServer.getPassword() == null : m_password.equals(newServer.getPassword()));
			}		
		}
		return rc;
	}
	
	// Return a hashcode, based on the hostname.
	public int hashCode()
	{
		// Uses only the host name, which equals also checks, so equal objects share a hash; throws
		// on a null host name.
		return m_hostName.hashCode();
	}
	
	// Compare two ServerSettings objects by the hostname.
	public int compareTo(ServerSettings o)
	{
		// Orders by host name alone, so objects that differ only in user or password compare as 0
		// yet are not equal.
		return m_hostName.compareTo(o.getHostName());
	}
	
	// Clone the object.
	public Object clone() throws CloneNotSupportedException
	{
		// Shallow copy; the fields are all Strings.
		return super.clone();
	}

	// Comparable implementation, delegates to the typed comparison.
	public int compareTo(Object x0)
	{
		// Throws ClassCastException when the argument is not a ServerSettings.
		return compareTo((ServerSettings) x0);
	}

}
