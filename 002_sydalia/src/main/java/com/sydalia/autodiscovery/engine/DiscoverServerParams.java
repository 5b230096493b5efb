/*
 * Holds the settings for one server discovery run: target host, OS type, credentials, message
 * codes to execute, an IP range with a network-check flag, and lsof options. The constructor sets
 * every value once, and the getters only read them back; no method changes them afterwards.
 */
package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.shared.util.StringUtils;

public class DiscoverServerParams
{
	private String m_server;
	private String m_osType;
	private String m_username;
	private String m_password;
	private String[] m_msgCodes;
	private String m_startIPRange;
	private String m_endIPRange;
	private boolean m_checkNetwork;
	private boolean m_useInstanceConnections;
	private boolean m_useExistingLsof;
	private String m_lsofLocation;
	
	/**
	 * Argument order differs from field order: checkNetwork comes before the two IP range strings.
	 * Runs of same-typed arguments (four strings at the start, two booleans near the end) can be
	 * swapped by a caller without a compile error.
	 */
	public DiscoverServerParams(String hostname, String osType, String username, String password,
			String[] msgCode, boolean checkNetwork, String startIPRange, String endIPRange, boolean useInstanceConnections,
			boolean useExistingLsof, String lsofLocation)
	{
		m_server = hostname;
		m_osType = osType;
		m_username = username;
		m_password = password;
		m_msgCodes = msgCode;
		m_startIPRange = startIPRange;
		m_endIPRange = endIPRange;
		m_checkNetwork = checkNetwork;
		m_useInstanceConnections = useInstanceConnections;
		m_useExistingLsof = useExistingLsof;
		m_lsofLocation = lsofLocation;
	}
	
	/**
	 * @return Returns the hostName.
	 */
	public String getHostName()
	{
		return m_server;
	}
	
	/**
	 * @return Returns the msgCodes.
	 */
	public String[] getMsgCodes()
	{
		// Returns the stored array itself, not a copy, so any change a caller makes to its
		// elements is seen by every other holder of this object.
		return m_msgCodes;
	}
	
	/**
	 * @return Returns the password.
	 */
	public String getPassword()
	{
		return m_password;
	}
	
	/**
	 * @return Returns the userName.
	 */
	public String getUserName()
	{
		return m_username;
	}
	
	/**
	 * @return Returns the osType.
	 */
	public String getOSType()
	{
		return m_osType;
	}
	
	/**
	 * @return Returns the checkNetwork.
	 */
	public boolean getCheckNetwork()
	{
		return m_checkNetwork;
	}
	/**
	 * @return Returns the endIPRange.
	 */
	public String getEndIPRange()
	{
		return m_endIPRange;
	}
	/**
	 * @return Returns the startIPRange.
	 */
	public String getStartIPRange()
	{
		return m_startIPRange;
	}
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Leaves out the password, the lsof settings and the instance-connection flag, and puts
		// the comma-joined message codes on a second line.
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(" Server: ");
		strBuf.append(m_server).append(" User: ").append(m_username).append(" OsType: ").append(m_osType);
		strBuf.append(" Check Network: ").append(m_checkNetwork); 
		strBuf.append(" IP Range Start: ").append(m_startIPRange).append(" IP Range end: ").append(m_endIPRange);
		strBuf.append("\nMsgCodes to Execute: ");
		strBuf.append(StringUtils.getConcatenatedString(m_msgCodes, ","));
		return strBuf.toString();
	}
	
	/**
	 * @return Returns the useInstanceConnections.
	 */
	public boolean useInstanceConnections()
	{
		return m_useInstanceConnections;
	}
	
	/**
	 * @return Returns the lsofLocation.
	 */
	public String getlsofLocation()
	{
		return m_lsofLocation;
	}
	
	/**
	 * @return Returns the useExistingLsof.
	 */
	public boolean isUseExistingLsof()
	{
		return m_useExistingLsof;
	}
}
