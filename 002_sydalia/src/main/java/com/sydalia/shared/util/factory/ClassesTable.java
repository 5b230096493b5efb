/*
 * Registry that maps string codes to implementation classes, with an optional default class.
 * Lookups match the code exactly or ignoring case and fall back to the default class. A miss then
 * either returns null or throws InfraException 17569 with the value and the sorted list of codes.
 * Instances are created fresh on each request through the no-argument constructor. getInstanceCode
 * does the reverse lookup, and getAllHandlers builds one instance per distinct class.
 */
package com.sydalia.shared.util.factory;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;

public class ClassesTable<MyType>
{
	/**
	 * Hashtable rejects null keys and values, so a null code or class in addClassHandler throws
	 * NullPointerException.
	 */
	private Hashtable<String, Class<?extends MyType>> m_classes = new Hashtable<String, Class<?extends MyType>>();
	private Class<?extends MyType> m_defaultHandler = null;

	public void addClassHandler(String code, Class<?extends MyType> handlerClass)
	{
		m_classes.put(code, handlerClass);
	}

	public void addDefaultHandler(Class<?extends MyType> handlerClass)
	{
		m_defaultHandler = handlerClass;
	}

	public MyType getClassInstance(String classCode, boolean mandatory) throws PssInternalException
	{
		// Lookup through this overload ignores case.
		return getClassInstance(classCode, mandatory, false);
	}

	public Class<?extends MyType> locateClass(String classCode, boolean caseSensitive) throws PssInternalException
	{
		if (caseSensitive)
		{
			return m_classes.get(classCode);
		}

		for (String code : m_classes.keySet())
		{
			// If two codes differ only in case, the one returned depends on Hashtable iteration
			// order.
			if (code.equalsIgnoreCase(classCode))
			{
				return m_classes.get(code);
			}
		}

		return null;
	}

	public Class<?extends MyType> getRequiredClass(String classCode, boolean mandatory, boolean caseSensitive) throws PssInternalException
	{
		Class<?extends MyType> requiredClass = locateClass(classCode, caseSensitive);

		// Whenever a default is set it is returned for any unknown code, so the mandatory error
		// below can only happen without a default.
		if (requiredClass == null && m_defaultHandler != null)
		{
			requiredClass = m_defaultHandler;
		}

		if (requiredClass == null)
		{
			if (mandatory)
			{
				InfraException e = new InfraException(null, "invalid value");
				e.setErrorNumber(17569);

				if (classCode == null)
				{
					classCode = "(null)";
				}

				e.setParameter("value", classCode);
				// Example: codes "B" and "A" with an unknown "x" give value "x" and list "A | B".
				e.setParameter("list", getAllClassesCodes());
				throw e;
			}
			return null;
		}

		return requiredClass;
	}

	public MyType getClassInstance(String classCode, boolean mandatory, boolean caseSensitive) throws PssInternalException
	{
		Class<?extends MyType> requiredClass = getRequiredClass(classCode, mandatory, caseSensitive);

		if (requiredClass == null)
		{
			return null;
		}
		else
		{
			return createNewInstance(requiredClass);
		}
	}

	private MyType createNewInstance(Class<?extends MyType> requiredClass) throws PssInternalException
	{
		try
		{
			// Needs an accessible no-argument constructor; any Throwable, including errors, is
			// wrapped in InfraException naming the class.
			MyType object = requiredClass.newInstance();
			return object;
		}
		catch (Throwable e)
		{
			throw new InfraException(e, "failed creating new instance for (" + requiredClass.getName() + ")");
		}
	}

	private String getAllClassesCodes()
	{
		boolean first = true;
		String allCodes = "";
		LinkedList<String> codes = new LinkedList<String>();
		codes.addAll(m_classes.keySet());
		Collections.sort(codes);

		for (String code : codes)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				allCodes += " | ";
			}

			allCodes += code;
		}

		return allCodes;
	}

	public String getInstanceCode(Object object, boolean mandatory) throws PssInternalException
	{
		for (String key : m_classes.keySet())
		{
			Class<?extends MyType> checkedClass = m_classes.get(key);

			// Exact class equality, so an instance of a subclass does not match, and the default
			// handler is never found by this search.
			if (object.getClass().equals(checkedClass))
			{
				return key;
			}
		}

		if (mandatory)
		{
			throw new InfraException(null, "key for object not found " + object);
		}

		return null;
	}

	public LinkedList<MyType> getAllHandlers() throws PssInternalException
	{
		// The set drops a class registered under several codes or also set as default; the
		// resulting order is not defined.
		HashSet<Class<?extends MyType>> classes = new HashSet<Class<?extends MyType>>();

		for (Class<?extends MyType> includedClass : m_classes.values())
		{
			classes.add(includedClass);
		}

		if (m_defaultHandler != null)
		{
			classes.add(m_defaultHandler);
		}

		LinkedList<MyType> objects = new LinkedList<MyType>();

		for (Class<?extends MyType> addedClass : classes)
		{
			objects.add(createNewInstance(addedClass));
		}
		return objects;
	}

}
