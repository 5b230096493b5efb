package com.sydalia.infra.cli.drivers.externals;

/**
 * Which proxies an external driver's request is sent to: the local one, all, or the proxy of the
 * server, proxy or environment that one of the driver's arguments names.
 */
public class ProxyIdentifier
{
	/**
	 * Shared identifiers; since equality goes by type, any identifier of type "local" equals this
	 * one.
	 */
	public static final ProxyIdentifier PROXY_IDENTIFIER_LOCAL = new ProxyIdentifier("local");
	public static final ProxyIdentifier PROXY_IDENTIFIER_ALL = new ProxyIdentifier("all");

	private String m_type;
	private String m_parameterName;

	public ProxyIdentifier(String type)
	{
		this(type, null);
	}

	/**
	 * @param parameterName the argument whose value names the server, proxy or environment
	 */
	public ProxyIdentifier(String type, String parameterName)
	{
		m_type = type;
		m_parameterName = parameterName;
	}

	public String getType()
	{
		return m_type;
	}

	public String getParameterName()
	{
		return m_parameterName;
	}

	/**
	 * Two identifiers are equal when they have the same type.
	 */
	public boolean equals(Object other)
	{
		// The parameter name is ignored, so identifiers of one type with different arguments are
		// equal; a null type throws here.
		return other instanceof ProxyIdentifier && m_type.equals(((ProxyIdentifier) other).m_type);
	}

	/**
	 * Hashes the type alone, to agree with equals.
	 */
	public int hashCode()
	{
		return m_type.hashCode();
	}
}
