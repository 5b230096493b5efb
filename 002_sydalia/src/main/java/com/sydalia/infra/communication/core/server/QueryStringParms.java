package com.sydalia.infra.communication.core.server;

import java.util.HashMap;

/**
 * The parameters of a message's query string, "NAME=value" pairs joined by '&'. A parameter that
 * is missing, empty or the text "null" (an alias that was not set) counts as not given.
 */
public class QueryStringParms
{
	private HashMap<String, String> m_parms = new HashMap<String, String>();

	public QueryStringParms(String queryString)
	{
		if (queryString == null)
		{
			return;
		}
		// For example, "MSGCODE=PING&TIMEOUT=&X=null&=v" keeps only MSGCODE. A name given twice
		// keeps its later value.
		for (String pair : queryString.split("&"))
		{
			int equals = pair.indexOf('=');
			// equals > 0 skips pairs with no '=' and pairs with an empty name.
			if (equals > 0)
			{
				// The value is kept as sent, with no URL decoding, and may itself contain '='.
				String value = pair.substring(equals + 1);
				if ((value.length() > 0) && !value.equals("null"))
				{
					m_parms.put(pair.substring(0, equals), value);
				}
			}
		}
	}

	public String getMsgCode()
	{
		return m_parms.get("MSGCODE");
	}

	public String getTargetServer()
	{
		return m_parms.get("TARGET");
	}

	public String getVersion()
	{
		return m_parms.get("VERSION");
	}

	public String getCryptId()
	{
		return m_parms.get("CRYPT_ID");
	}

	public boolean isEncryptionOn()
	{
		// Only "true", in any case, turns encryption on; a missing value means off.
		return Boolean.valueOf(m_parms.get("CRYPT")).booleanValue();
	}

	/**
	 * The length of the XML at the start of the request, 0 when none is sent.
	 */
	public int getXmlLen()
	{
		return getInt("XMLLEN");
	}

	/**
	 * The client's timeout in milliseconds, 0 when it gave none.
	 */
	public int getTimeout()
	{
		return getInt("TIMEOUT");
	}

	public String getClientHost()
	{
		return m_parms.get("CLIENT_IP");
	}

	public String getClientProduct()
	{
		return m_parms.get("CLIENT_PRODUCT");
	}

	public String getClientProcess()
	{
		return m_parms.get("CLIENT_PROCESS");
	}

	private int getInt(String name)
	{
		String value = m_parms.get(name);
		// A value that is not a number throws NumberFormatException.
		return (value == null) ? 0 : Integer.parseInt(value);
	}
}
