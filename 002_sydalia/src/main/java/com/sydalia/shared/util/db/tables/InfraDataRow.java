/*
 * Holds a fixed-size row of string cells addressed by index. Equality and hash use the text of all
 * cells, so rows with the same values merge in a HashSet.
 */
package com.sydalia.shared.util.db.tables;

import com.sydalia.shared.util.string.EnhancedString;

public class InfraDataRow {
	
	private String[] m_data;
	
	public InfraDataRow(int rowSize)
	{
		// The size is fixed here; an index outside 0..rowSize-1 throws from the array.
		m_data = new String[rowSize];
	}
	
	public void setData(int index, String data)
	{
		m_data[index] = data;
	}
	
	/**
	 * Stores an int as its decimal text, so 5 and "5" make equal rows.
	 */
	public void setData(int index, int data)
	{
		setData(index,Integer.toString(data));
	}
	
	public String getData(int index)
	{
		return m_data[index];
	}
	
	public boolean equals(Object obj) 
	{
		if(!(obj instanceof InfraDataRow))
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
		for(String column : m_data)
		{
			// A cell that was never set prints as null, e.g. "( 7,null, )" before the replace.
			stringRepresentation+= column + ",";
		}
		stringRepresentation += " )";
		return new EnhancedString(stringRepresentation).replaceAll(", )", " )");
	}
}
