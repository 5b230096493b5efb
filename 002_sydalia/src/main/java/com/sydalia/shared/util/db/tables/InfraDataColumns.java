/*
 * Maps column names to their positions in a row, and identifies a column set by its names.
 * Equality and hash code both come from toString, which lists only the names. Two sets with the
 * same names therefore compare equal whatever their indexes, which lets them act as Hashtable keys
 * in InfraTables.
 */
package com.sydalia.shared.util.db.tables;

import com.sydalia.shared.util.string.EnhancedString;

import java.util.Hashtable;

public class InfraDataColumns {
	
	private Hashtable<String, Integer> m_columns;

	public InfraDataColumns()
	{
		m_columns = new Hashtable<String, Integer>();
	}
	
	/**
	 * Putting an existing name again replaces its index without changing size.
	 */
	public void setColumn(String columnName, Integer columnIndex)
	{
		m_columns.put(columnName, columnIndex);
	}
	
	public Integer getColumnIndex(String columnName)
	{
		return m_columns.get(columnName);
	}
	
	public int size()
	{
		return m_columns.size();
	}
	
	/**
	 * Returns true only when every given name is present; with no arguments it returns true.
	 */
	public boolean containsColumns(String... columnName)
	{
		for(String column : columnName)
		{
			if(!m_columns.containsKey(column))
			{
				return false;
			}
		}
		return true;
	}
	
	public boolean equals(Object obj) 
	{
		if(!(obj instanceof InfraDataColumns))
			return false;
		return this.toString().equals(obj.toString());
	}
	
	public int hashCode()
	{
		return this.toString().hashCode();
	}
	
	public String toString()
	{
		String stringRepresentation = "( ";
		for(String column : m_columns.keySet())
		{
			stringRepresentation+= column + ",";
		}
		stringRepresentation += " )";
		// Names a and b build "( a,b, )"; the replace targets the ", )" left by the last name's
		// trailing comma.
		return new EnhancedString(stringRepresentation).replaceAll(", )", " )");
	}
}
