package com.sydalia.pw.common;

import org.jdom.Element;

/**
 * The left side of a predicate of a retriever query: a column, or a value. Only the first setter
 * called takes effect.
 */
public class FirstArgument
{
	// Used to set argument type to be a column of the table
	public static final String COLUMN = "COLUMN";

	// Used to set argument type to be a single value
	public static final String VALUE = "VALUE";

	protected String type = null;
	protected boolean m_setValue = false;
	protected Element dataElement = null;

	public void setColumn(String p_column)
	{
		// Once either setter has run, later calls to both are ignored.
		if (!m_setValue)
		{
			// <column name="PWII_TIMESTAMP"/>
			type = COLUMN;
			dataElement = new Element("column").setAttribute("name", p_column);
			m_setValue = true;
		}
	}

	public void setValue(String p_value)
	{
		if (!m_setValue)
		{
			// <data>2017-01-17 00:00:00</data>
			type = VALUE;
			dataElement = new Element("data").setText(p_value);
			m_setValue = true;
		}
	}

	public Element toElement()
	{
		// Before any setter, type and dataElement are still null. Each call adds the same
		// dataElement to a new parent, and JDOM refuses an element that already has one, so call
		// this once.
		return new Element("first-arg").setAttribute("arg-type", type).addContent(dataElement);
	}
}
