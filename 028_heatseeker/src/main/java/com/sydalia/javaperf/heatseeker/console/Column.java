/*
 * Describes one table column: a header name, the Java type of its values, and the value ID used to
 * read data objects. The two-argument constructor types the column as String through a lazily
 * cached class lookup.
 */
package com.sydalia.javaperf.heatseeker.console;

class Column
{
	private String name;
	private Class type;
	private int dataColumn;
	
	Column(String name, int dataColumn)
	{
		this.name = name;
		this.type = (stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
		this.dataColumn = dataColumn;
	}
	
	protected Column(String name, Class type, int dataColumn)
	{
		this.name = name;
		this.type = type;
		this.dataColumn = dataColumn;
	}
	
	public String getColumnName()
	{
		return this.name;
	}
	
	public Class getColumnClass()
	{
		return this.type;
	}
	
	public int getValueID()
	{
		return this.dataColumn;
	}
	
	// cached lookup of java.lang.String
	static Class stringClass;
	
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// A missing class is rethrown as NoClassDefFoundError, with the ClassNotFoundException
			// as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
