/*
 * Holds what is needed to reach one host: server id, host name, OS type, user, password, port,
 * three timeouts and a secured-session flag, with -1 marking a port or timeout that was never set.
 * Instances stay mutable through setters, and clone makes a shallow copy. equals and hashCode use
 * only server id, host name, user, password and port, so OS type, timeouts and the secured flag
 * never affect equality. toString leaves out the password, the server id, the secured flag and any
 * unset value.
 */
package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.util.logger.Level;

/**
 * This class contains the data required for connection with a host  
 */
public class ConnectionProperties implements Cloneable {
	/**
	 * User name 
	 */
	private String m_user;
	
	/**
	 * User password
	 */
	private String m_password;
	
	/**
	 * Target server name or its IP address
	 */
	private String m_hostName;
	
	/**
	 * Target server's OS type
	 */
	private String m_hostOSType;

	/**
	 * Port to connect to
	 */
	private int m_hostPort = -1;
	
	/**
	 * timeout value in mills, waiting for a reply from the remote host
	 */ 
	private long m_sessionTimeout = -1;

	/**
	 * connection timeout in mills
	 */
	private long m_connectionTimeout = -1;
	
	/**
	 * socket timeout 
	 */
	private long m_soTimeout=-1;	

	/**
	 * the id of the server connected to
	 */
	private Integer m_serverId;

	/**
	 * whether a secured session is enforced
	 */
	private boolean m_enforceSecuredSession;	

	/**
	 * Port and all three timeouts keep their -1 defaults here; callers set them afterwards through
	 * the setters.
	 */
	public ConnectionProperties(Integer serverId, String hostname, String hostOSType, String userName, String password, boolean enforceSecuredSession) {
		m_serverId=serverId;
		m_hostName=hostname;
		m_user=userName;
		m_hostOSType=hostOSType;
		m_password=password;
		m_enforceSecuredSession=enforceSecuredSession;		
	}
	
	/**
	 * Same as the full constructor with the secured-session flag defaulting to false.
	 */
	public ConnectionProperties(Integer serverId, String hostname, String hostOSType, String userName, String password) {
		this(serverId,hostname, hostOSType, userName, password, false);
	}	

	public Object clone(){
		try {
			// super.clone copies every field, so the copy shares the same String and Integer
			// objects with this instance.
			ConnectionProperties obj =  (ConnectionProperties)super.clone();
			return obj;
		} catch(CloneNotSupportedException cloneException) {
			// On failure the warning is logged and this same instance is returned, so the caller
			// then holds a shared object instead of a copy.
			ADLogger.sharedlogger.log(Level.WARNING, "1005012", new Object[]{this}, cloneException);
			return this;
		}
	}
	
	public String getHostOSType() {
		return m_hostOSType;
	}
	
	public void setHostOSType(String os){
		m_hostOSType = os;
	}
	
	public String getUser() {
		return m_user;
	}
	
	public void setUser(String userName){
		m_user = userName;
	}	
	
	public String getPassword() {
		return m_password;
	}	
	
	public void setPassword(String password) {
		m_password = password;
	}
	
	public String getHostName() {
		return m_hostName;
	}
	
	public void setHostName(String hostName){
		m_hostName = hostName;
	}

	public long getSessionTimeout() {
		return m_sessionTimeout;
	}
	
	public void setSessionTimeout(long timeout){
		m_sessionTimeout = timeout;		
	}
	
	public long getConnectionTimeout() {
		return m_connectionTimeout;
	}
	
	public void setConnectionTimeout(long timeout){
		m_connectionTimeout = timeout;		
	}	
	
	public int getHostPort() {
		return m_hostPort;
	}	
	
	public void setHostPort(int port) {
		m_hostPort = port;
	}
	
	public boolean equals(Object obj){

		if (this == obj) return true;
		if ((obj == null) || (obj.getClass() != this.getClass())) return false;
		
		ConnectionProperties conProp = (ConnectionProperties)obj;
		
		// Each object field matches when both references are identical, which covers both being
		// null, or when equals holds; port is compared by value.
		return	((this.m_serverId == conProp.m_serverId || (this.m_serverId != null && this.m_serverId.equals(conProp.m_serverId)))
				&&	(this.m_hostName == conProp.m_hostName || (this.m_hostName != null && this.m_hostName.equals(conProp.m_hostName)))
				&&	(this.m_user == conProp.m_user || (this.m_user != null && this.m_user.equals(conProp.m_user)))
				&&	(this.m_password == conProp.m_password || (this.m_password != null && this.m_password.equals(conProp.m_password)))
				&&	(this.m_hostPort == conProp.m_hostPort)
				);
	}

	public int hashCode() {
		   int hash = 7;
		   hash = 31 * hash + m_hostPort;
		   // The four object hashes are summed rather than chained, so swapping values between two
		   // of those fields gives the same hash; for port 22 the step above yields 7*31+22 = 239,
		   // and this line adds the summed hashes to 239*31 = 7409.
		   hash = 31 * hash + (null == m_serverId ? 0 : m_serverId.hashCode()) +
		     (null == m_hostName ? 0 : m_hostName.hashCode()) +
		     (null == m_user ? 0 : m_user.hashCode()) +
		     (null == m_password ? 0 : m_password.hashCode());
		   return hash;
	}
	
	public String toString()
	{
		StringBuffer reply = new StringBuffer("\n  Connection Properties:");

		if (m_user != null)
		{
			reply.append(new StringBuffer("||User:").append(m_user).toString());			
		}
		if (m_hostName != null)
		{

			reply.append(new StringBuffer("||Host Name:").append(m_hostName).toString());
		}
		if (m_hostOSType != null)
		{
			reply.append(new StringBuffer("||Host OS Type:").append(m_hostOSType).toString());
		}
		// Any port of 0 or above is printed; the -1 default counts as unset.
		if (m_hostPort >= 0)
		{
			reply.append(new StringBuffer("||Host Port:").append(m_hostPort).toString());
		}
		// Only the exact -1 default is hidden, so other negative timeouts still appear in the
		// text.
		if (m_sessionTimeout != -1)
		{
			reply.append(new StringBuffer("||Session Timeout:").append(m_sessionTimeout).toString());
		}
		if (m_connectionTimeout != -1)
		{
			reply.append(new StringBuffer("||Connection Timeout:").append(m_connectionTimeout).toString());
		}		
		if (m_soTimeout != -1)
		{
			reply.append(new StringBuffer("||Socket Timeout:").append(m_soTimeout).toString());
		}		
		
		return reply.toString();
	}

	
	public long getSoTimeout() {
		return m_soTimeout;
	}

	
	public void setSoTimeout(long timeout) {
		m_soTimeout = timeout;
	}

	public boolean getEnforceSecuredSession() {
		return m_enforceSecuredSession;
	}

	public Integer getServerId() {
		return this.m_serverId;
	}
}
