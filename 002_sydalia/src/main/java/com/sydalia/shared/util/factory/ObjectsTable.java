/*
 * Maps string codes to shared objects, which are returned as they are rather than created again,
 * with an optional default object. addType keys an object by its own getCode, and
 * addTypeForAnotherCode adds an alias. get scans every key, matching exactly or ignoring case, and
 * otherwise returns the default, null, or throws an error that lists the valid codes.
 */
package com.sydalia.shared.util.factory;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

public class ObjectsTable <MyType extends Code>
{
	private HashMap<String, MyType> m_types = new HashMap<String, MyType>();
	private MyType m_default = null;

	public void addTypeForAnotherCode(String code, MyType myType) throws PssInternalException
	{
		m_types.put(code, myType);
	}

	public void addType(MyType code) throws PssInternalException
	{
		m_types.put(code.getCode(), code);
	}

	public void addTypeDefault(MyType object) throws PssInternalException
	{
		m_default = object;
	}

	public MyType get(String code) throws PssInternalException
	{
		// Ignores case and is mandatory, so it returns the default or throws when there is no
		// match.
		return get(code, false, true);
	}

	public MyType get(String code, boolean caseSensitive, boolean mandatory) throws PssInternalException
	{
		for (String existing : m_types.keySet())
		{
			// A null code matches no key under either comparison, so it reaches the default or the
			// error with "value (null)".
			if (caseSensitive ? existing.equals(code) : existing.equalsIgnoreCase(code))
			{
				MyType type = m_types.get(existing);
				return type;
			}
		}

		// A default makes the mandatory flag irrelevant, because it is returned for every miss.
		if (m_default != null)
		{
			return m_default;
		}

		if (!mandatory)
		{
			return null;
		}

		String message = "value (" + code + ") is invalid. Specify one of: "
				+ new EnhancedSet(m_types.keySet()).toNiceString();

		throw new InfraException(null, message);
	}

	public Collection<MyType> getAll()
	{
		LinkedList<MyType> list = new LinkedList<MyType>();
		// Returns a new list, and an object stored under an alias appears once per code; the
		// default object is not included.
		list.addAll(m_types.values());
		return list;
	}
}
