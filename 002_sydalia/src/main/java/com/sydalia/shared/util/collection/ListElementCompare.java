/*
 * A Comparator that orders elements by one or more fields read through an
 * EnhancedListFieldInterface, either as case-insensitive text or as long integers, ascending or
 * descending.
 */
package com.sydalia.shared.util.collection;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;

import java.util.Comparator;
import java.util.Objects;

public class ListElementCompare<MyType> implements Comparator<MyType>
{
	private EnhancedListFieldInterface m_fieldGetter; 
	private String m_columnName; 
	private boolean m_ascending;
	private boolean m_numeric;

	public ListElementCompare(EnhancedListFieldInterface fieldGetter,String columnName,boolean ascending,boolean numeric)
	{
		m_fieldGetter = fieldGetter;
		m_ascending = ascending;
		m_columnName = columnName;
		m_numeric = numeric;
	}
	public int compare(MyType objA, MyType objB)
	{
		String fieldA = "";
		String fieldB = "";
		try
		{
			// Several columns may be named with commas, and their values are concatenated with
			// nulls as empty, so columns "last,first" holding Smith and Ann compare as "SmithAnn".
			String[] columns = m_columnName.split(",");
			if (columns.length > 0)
			{
				for (String columnName : columns)
				{
					fieldA = fieldA + Objects.toString(m_fieldGetter.getFieldValue(objA, columnName), "");
					fieldB = fieldB + Objects.toString(m_fieldGetter.getFieldValue(objB, columnName), "");
				}
			}
			else
			{
				fieldA = m_fieldGetter.getFieldValue(objA, m_columnName);
				fieldB = m_fieldGetter.getFieldValue(objB, m_columnName);
			}
		}
		catch(PssInternalException e)
		{
			// compare cannot throw a checked exception, so getter failures are rethrown unchecked.
			throw new  PssInternalRuntimeException(e,"get field value error");
		}
		
		if(m_numeric == false)
		{
			return this.compare(fieldA,fieldB);
		}
		
		
		// In numeric mode an empty or missing value counts as 0, and any other non-digit text
		// makes the Long parse throw NumberFormatException.
		if(fieldA == null || fieldA.equals(""))
			fieldA = "0";
		
		if(fieldB == null || fieldB.equals(""))
			fieldB = "0";
						
		Long longA = new Long(fieldA);
		Long longB = new Long(fieldB);
		
		return this.compare(longA,longB);
	}
	
	
	/**
	 * Descending order is produced by swapping the operands rather than negating the result.
	 */
	private  int compare(Long fieldA,Long fieldB )
	{
		if(m_ascending)
			return fieldA.compareTo(fieldB);
		else
			return fieldB.compareTo(fieldA);
	}
	
	private  int compare(String fieldA,String fieldB )
	{
		if(fieldA == null)
			fieldA = "";
		
		if(fieldB == null)
			fieldB = "";
		
		if(m_ascending)
			return fieldA.compareToIgnoreCase(fieldB);
		else
			return fieldB.compareToIgnoreCase(fieldA);
	}
}
