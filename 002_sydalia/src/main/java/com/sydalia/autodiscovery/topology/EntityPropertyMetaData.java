/*
 * Pairs a property's kind, a SET or a SINGLE_VALUE, with a delimiter string; both are set once by
 * the constructor and only read afterwards.
 */
package com.sydalia.autodiscovery.topology;

public class EntityPropertyMetaData
{
	
	private PropertyType m_propertyType;
	private String m_delimiter;

	public static enum PropertyType
	{
		SET, SINGLE_VALUE;
	}
	
	public EntityPropertyMetaData(PropertyType propertyType, String delimiter)
	{
		m_propertyType = propertyType;
		m_delimiter = delimiter;
	}

	public String getDelimiter()
	{
		return m_delimiter;
	}

	public PropertyType getType()
	{
		return m_propertyType;
	}
}
