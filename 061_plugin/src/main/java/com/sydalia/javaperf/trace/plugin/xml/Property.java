package com.sydalia.javaperf.trace.plugin.xml;

/**
 * Class Property: a name and a value of a handler or formatter configuration, filled by Castor
 * from a "property" element.
 */
public class Property implements java.io.Serializable
{
	/**
	 * Field _name.
	 */
	private String _name;

	/**
	 * Field _value.
	 */
	private String _value;

	/**
	 * Name and value stay null until set.
	 */
	public String getName()
	{
		return _name;
	}

	public String getValue()
	{
		return _value;
	}

	public void setName(final String name)
	{
		_name = name;
	}

	public void setValue(final String value)
	{
		_value = value;
	}
}
