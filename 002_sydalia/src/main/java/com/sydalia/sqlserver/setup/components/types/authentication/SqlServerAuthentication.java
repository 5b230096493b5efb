package com.sydalia.sqlserver.setup.components.types.authentication;

import com.sydalia.shared.util.collection.Code;

import java.util.LinkedList;

/**
 * Base for authentication kinds: a code plus the ordered list of authentication strings given at
 * construction.
 */
public abstract class SqlServerAuthentication extends Code
{
	LinkedList<String> m_authentication = new LinkedList<String>();
	public SqlServerAuthentication(String type, String... authentications)
	{
		super(type);
		for(String authentication : authentications)
		{
			m_authentication.add(authentication);
		}
	}
	
	/**
	 * Returns the internal list itself, so callers' changes alter this object.
	 */
	public LinkedList<String> getAuthentication()
	{
		return m_authentication;
	}
	
	/**
	 * Return the properties resource Text prefix of the parameter.
	 * 
	 * @return the properties resource Text prefix of the parameter.
	 */
	@Override
	protected String getResourceTextPrefix()
	{
		return "AUTHENTICATION_";
	}

	/**
	 * Callers compare an authentication with the parameter value that holds its code.
	 */
	@Override
	public boolean equals(Object object)
	{
		if (object instanceof String)
		{
			return object.equals(getCode());
		}
		return super.equals(object);
	}

}
