package com.sydalia.fs.repgen.udr;

import com.sydalia.fs.repgen.RepGenException;

/**
 * A user-defined report could not be built or run. The resource id names the message that the
 * user sees; the parameter names and values fill its text.
 */
public class UDRException extends RepGenException
{
	/**
	 * The parameter arrays may be null and are returned as they are held.
	 */
	private String m_resourceId;
	private String[] m_paramName;
	private String[] m_paramValue;

	public UDRException(String resourceId, String message)
	{
		this(resourceId, message, null, null);
	}

	public UDRException(String resourceId, String message, String[] paramName, String[] paramValue)
	{
		super(message);
		m_resourceId = resourceId;
		m_paramName = paramName;
		m_paramValue = paramValue;
	}

	public String getResourceId()
	{
		return m_resourceId;
	}

	public String[] getParamName()
	{
		return m_paramName;
	}

	public String[] getParamValue()
	{
		return m_paramValue;
	}
}
