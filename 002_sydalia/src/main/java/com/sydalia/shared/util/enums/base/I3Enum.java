package com.sydalia.shared.util.enums.base;

import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;

import java.util.Collection;
import java.util.Hashtable;

/**
  Base class for string valued enumerations.
  
  Each created value is registered under its enumeration class, so that a subclass
  can look a value up by its string with getEnumByValue.
  Values created with an ordinal can be compared with compareTo.
 */
public abstract class I3Enum
{

	/**
	 * Compares to another enumeration of the same class by value.
	 * Throws PssInternalRuntimeException if the enumerations are of different classes.
	 */
	public boolean equals( I3Enum aEnum )
	{
		// A null argument throws NullPointerException here instead of returning false.
		if( !getClass().equals( aEnum.getClass() ) )
			throw new PssInternalRuntimeException(null,"Attempted a comparison between different enumeration types ( "+getClass().getName()+" and "+aEnum.getClass().getName()+" )" );

		// Equality is by string value only; two values of one class with equal strings but
		// different ordinals are equal.
		return toString().equals( aEnum.toString() );
	}
	
	public int hashCode()
	{ return toString().hashCode();	}
	

	public boolean equals( String aStr ) throws PssInternalException
	{
		return m_value.equals( aStr );
	}

	public boolean equals( Object aObject )
	{
		// Null, non-I3Enum objects and enumerations of another class are not equal.
		if( aObject == null || aObject.getClass() != getClass() )
			return false;
		return equals((I3Enum)aObject);
	}

	public String toString()
	{ return m_value; }
	

// begin ordered enums  ---------------------------------------------------

	/**
	 *  In case of ordered enumaration returns an integer that compares them (same as C strcmp)
	 *  An exception is thown if object or this are not ordered enumerations
	 */
	public int compareTo( I3Enum aEnum ) throws PssInternalException
	{
		if( !getClass().equals( aEnum.getClass() ) )
			throw new InfraException(null,"Attempted a comparison between different enumeration types ( "+getClass()+" and "+aEnum.getClass()+" )" );

		if( !m_IsOrdered )
			throw new InfraException(null,"Enum "+m_value+" ( of "+getClass()+" ) is used in a comparasion although it was not constructed with an ordinal." );

		if( !aEnum.m_IsOrdered )
			throw new InfraException(null,"Enum "+aEnum.m_value+" ( of "+aEnum.getClass()+" ) is used in a comparasion although it was not constructed with an ordinal." );

		// Ordinals are subtracted, so only the sign has meaning; ordinals far apart, like
		// Integer.MIN_VALUE and 1, can overflow.
		return m_ordinal - aEnum.m_ordinal;
	}
	
// end ordered enums  --------------------------------------------------




// begin implementation  --------------------------------------------------------
	
	/**
	  Return a hashtable of all the values for a defined class of i3 enum.
	  For each enumeration class there is a single common hashtable,
	  created on first use. Each value that was created is inserted into it.
	 */
	private static Hashtable<String, Hashtable<String, I3Enum>> m_enumerations = new Hashtable<String, Hashtable<String, I3Enum>>();
	/**
	 * The table is keyed by Class.toString, and the check and put are not one step, so two threads
	 * on first use may each make a table and one may be lost.
	 */
	private	static Hashtable<String, I3Enum> getMyEnumaration( Class<?> aMyClass )
	{
		Hashtable<String, I3Enum> aResult = m_enumerations.get( aMyClass.toString() );
		if( aResult == null )
		{
			aResult = new Hashtable<String, I3Enum>();
			m_enumerations.put( aMyClass.toString(), aResult );
		}
		return aResult;
	}
	

// begin members  -------------------------------------------------

	private final String m_value;
	private final boolean m_IsOrdered; 
	private final int m_ordinal; 

// end members  -------------------------------------------------
	
	/**
	  Creates an unordered value and registers it under the given enumeration class.
	 */
	protected I3Enum( Class<?> aMyClass, String aMyValue )
	{
		m_value = aMyValue;
		m_IsOrdered = false;
		m_ordinal = 0;
		Hashtable<String, I3Enum> enumeration = getMyEnumaration( aMyClass );
		// A second value with the same string replaces the first in the lookup; getEnumByValue
		// then returns the later object.
		enumeration.put( aMyValue, this );
	}

	/**
	  use this constructor for ordered enums.
	  * aOrdinal is an int that determines the order used by compareTo
	 */
	protected I3Enum( Class<?> aMyClass, String aMyValue, int aOrdinal )
	{
		m_value = aMyValue;
		m_IsOrdered = true;
		m_ordinal = aOrdinal;
		Hashtable<String, I3Enum> enumeration = getMyEnumaration( aMyClass );
		enumeration.put( aMyValue, this );
	}

	/**
	 * Only values whose constructors have already run can be found; a subclass that is not yet
	 * loaded gives an empty table and every lookup throws.
	 */
	protected static I3Enum getEnumByValue( Class<?> aMyClass, String aMyValue ) throws PssInternalException
	{
		Hashtable<String, I3Enum> aMyEnumeration = getMyEnumaration( aMyClass );
		I3Enum anEnumContainer = aMyEnumeration.get( aMyValue );
		if( anEnumContainer == null )
			throw new InfraException(null,"value '"+aMyValue+"' is not valid. It should be one of "+new EnhancedSet(aMyEnumeration.keySet()).toNiceString() );

		return anEnumContainer;
	}

	/**
	  Return the values registered for the given enumeration class
	 */
	public static Collection<String> getValidCodes( Class<?> aMyClass )
	{
		Hashtable<String, I3Enum> aMyEnumeration = getMyEnumaration( aMyClass );
		// The key set is live, so values created later appear in it, and removing from it removes
		// the registered value.
		return aMyEnumeration.keySet();
	}
	
// end implementation  --------------------------------------------------------

}
